package com.lanrilor.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.Context;

/**
 * The view of a widget on a launcher screen.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {

    public LauncherAppWidgetHostView(Context context) {
        super(context);
    }
}
