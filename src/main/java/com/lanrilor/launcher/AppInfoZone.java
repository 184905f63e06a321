package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shown at the top right while a screen item is dragged; dropping an app on it opens the app's
 * system settings page, and the item stays where it was.
 */
public class AppInfoZone extends TextView implements PackageEvent.DropTarget, DragScroller {

    private Launcher launcher;

    public AppInfoZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_info_details, 0);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setBackgroundColor(0x80000000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = getResources().getDisplayMetrics().widthPixels / 2;
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
    }

    void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * The launcher registers the zone with the controller itself; nothing is kept here.
     */
    void setDragController(PackageEvent dragController) {
    }

    @Override
    public boolean onDrop(DragSource source, int x, int y, Object dragInfo) {
        ComponentName component = getComponent(dragInfo);
        if (component != null) {
            launcher.openAppSettings(component);
        }
        return false;
    }

    @Override
    public void onDragStart(DragSource source, Object dragInfo) {
        if (getComponent(dragInfo) != null) {
            setVisibility(VISIBLE);
        }
    }

    private static ComponentName getComponent(Object dragInfo) {
        if (dragInfo instanceof AppEntry) {
            return ((AppEntry) dragInfo).componentName;
        }
        if (dragInfo instanceof ShortcutInfo && ((ShortcutInfo) dragInfo).intent != null) {
            return ((ShortcutInfo) dragInfo).intent.getComponent();
        }
        return null;
    }

    @Override
    public void onDragEnd() {
        setVisibility(GONE);
    }
}
