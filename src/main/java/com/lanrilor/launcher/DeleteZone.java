package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shown at the top left while a screen item is dragged; an item dropped on it is removed from the
 * launcher; an app dragged from All Apps is offered for uninstall.
 */
public class DeleteZone extends TextView implements PackageEvent.DropTarget, DragScroller {

    private Launcher launcher;

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete, 0, 0, 0);
        setBackgroundColor(0x80000000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.width = getResources().getDisplayMetrics().widthPixels / 2;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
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
        if (dragInfo instanceof AppEntry) {
            // An app dragged from All Apps is offered for uninstall; its entry goes once the
            // package is removed.
            if (((AppEntry) dragInfo).componentName != null) {
                launcher.uninstallApp((AppEntry) dragInfo);
            }
            return false;
        } else if (dragInfo instanceof FolderInfo) {
            LauncherModel.deleteFolder(launcher, (FolderInfo) dragInfo);
            launcher.removeFromFolders((FolderInfo) dragInfo);
        } else if (dragInfo instanceof LauncherAppWidgetInfo) {
            LauncherAppWidgetInfo widget = (LauncherAppWidgetInfo) dragInfo;
            launcher.removeWidget(widget);
            launcher.getWidgetHost().deleteAppWidgetId(widget.appWidgetId);
            LauncherModel.deleteItem(launcher, widget);
        } else if (dragInfo instanceof ItemInfo) {
            LauncherModel.deleteItem(launcher, (ItemInfo) dragInfo);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onDragStart(DragSource source, Object dragInfo) {
        if (dragInfo instanceof ItemInfo) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void onDragEnd() {
        setVisibility(GONE);
    }
}
