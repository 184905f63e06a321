package com.lanrilor.launcher;

import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;

/**
 * Represents a widget in the launcher.
 */
class LauncherAppWidgetInfo extends ItemInfo {

    /**
     * Identifier for this widget when talking with {@link android.appwidget.AppWidgetManager} for updates.
     */
    int appWidgetId;

    AppWidgetHostView hostView = null;

    LauncherAppWidgetInfo(int appWidgetId) {
        // itemType 4 marks widgets. The widget id is stored beside the layout columns.
        itemType = 4;
        this.appWidgetId = appWidgetId;
    }

    @Override
    void toContentValues(ContentValues values) {
        super.toContentValues(values);
        values.put("appWidgetId", appWidgetId);
    }

    @Override
    public String toString() {
        return "AppWidget(id=" + Integer.toString(appWidgetId) + ")";
    }

    @Override
    void recycle() {
        super.recycle();
        // Drops the view reference so this item no longer holds it after recycling.
        hostView = null;
    }
}
