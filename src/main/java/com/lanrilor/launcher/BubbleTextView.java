package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The view of an item on a screen: its icon above its title.
 */
public class BubbleTextView extends TextView {

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setMaxLines(2);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
        setFocusable(true);
    }
}
