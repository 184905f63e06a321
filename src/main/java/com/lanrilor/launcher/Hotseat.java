package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lanrilor.workspace.R;

/**
 * The row of apps at the bottom of every screen; its items have the hotseat container (-101).
 */
public class Hotseat extends FrameLayout {

    private final CellLayout layout;

    public Hotseat(Context context, AttributeSet attrs) {
        super(context, attrs);
        layout = new CellLayout(context, getResources().getInteger(R.integer.hotseat_count_x), 1);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    CellLayout getLayout() {
        return layout;
    }

    /**
     * Long presses on the hotseat cells go to the launcher.
     */
    void setup(Launcher launcher) {
        layout.setOnLongClickListener(launcher);
    }

    /**
     * Empties the hotseat before the items are bound again.
     */
    void resetLayout() {
        layout.removeAllViewsInLayout();
    }
}
