/*
 * Holds the home screens as child CellLayouts, shows only the current one, and places, finds,
 * removes and moves item views on them and on the launcher's hotseat layout. Touches pass through
 * a gesture detector that turns mostly horizontal flings into screen changes. For a drag,
 * startDrag hands the touched cell's view to the PackageEvent controller, which later calls onDrop
 * here and then onDropCompleted; dragView carries the view between those calls. allowLongPress is
 * false from onDragStart to onDragEnd. setLauncher and setDragController must be called before
 * shortcuts are added or items dragged, since those paths use the fields.
 */
package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.lanrilor.workspace.R;
import com.lanrilor.workspace.notification.InboxActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home screens: five {@link CellLayout} screens of which one shows at a time. A horizontal
 * fling moves to the next or previous screen. Items with the hotseat container go to the hotseat.
 */
public class Workspace extends FrameLayout implements DragSource, DragScroller, PackageEvent.DropTarget {

    private static final int SCREEN_COUNT = 5;
    /**
     * Container values compared with the container argument and written to the model; any value
     * other than the hotseat one places the item on a screen.
     */
    private static final long CONTAINER_DESKTOP = -100L;
    private static final long CONTAINER_HOTSEAT = -101L;

    private final int defaultScreen;
    private int currentScreen;
    private Launcher launcher;
    private PackageEvent dragController;
    private OnLongClickListener longClickListener;
    private boolean allowLongPress = true;
    private View dragView;
    private final GestureDetector gestureDetector;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        int countX = res.getInteger(R.integer.cell_count_x);
        int countY = res.getInteger(R.integer.cell_count_y);
        // The bottom of each screen is left free for the hotseat row.
        int hotseatHeight = res.getDisplayMetrics().widthPixels / res.getInteger(R.integer.hotseat_count_x);
        // The default screen is fixed at construction; the current screen starts there, and only
        // it is VISIBLE while the others are GONE.
        defaultScreen = Launcher.getScreenIndex();
        currentScreen = defaultScreen;
        for (int i = 0; i < SCREEN_COUNT; i++) {
            CellLayout screen = new CellLayout(context, countX, countY);
            screen.setPadding(0, 0, 0, hotseatHeight);
            screen.setVisibility(i == currentScreen ? VISIBLE : GONE);
            addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored while allowLongPress is false, as during a drag, and when the
                // vertical speed exceeds the horizontal; equal speeds count as horizontal.
                if (!allowLongPress || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // A negative velocityX means the finger moved left, which shows the next screen; a
                // rightward fling shows the previous one.
                if (velocityX < 0) {
                    scrollRight();
                } else {
                    scrollLeft();
                }
                return true;
            }
        });
    }

    void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    void setDragController(PackageEvent dragController) {
        this.dragController = dragController;
    }

    /**
     * Long presses are taken by the screens and their items, not by the workspace itself.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener is kept so that items added later get it in addItemInScreen; super is not
        // called, so the workspace view itself gets no long-click listener.
        longClickListener = l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnLongClickListener(l);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new touch sequence turns long presses and flings back on, so a false set by
        // setAllowLongPress lasts only until the next ACTION_DOWN.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            allowLongPress = true;
        }
        // The detector sees every event before the children and its result is ignored, so a fling
        // changes screens while the children still receive the same events.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    boolean allowLongPress() {
        return allowLongPress;
    }

    void setAllowLongPress(boolean allowLongPress) {
        this.allowLongPress = allowLongPress;
    }

    int getCurrentScreen() {
        return currentScreen;
    }

    void setCurrentScreen(int screen) {
        // Clamped to the child range: with five screens, 7 becomes 4 and -2 becomes 0.
        currentScreen = Math.max(0, Math.min(getChildCount() - 1, screen));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == currentScreen ? VISIBLE : GONE);
        }
    }

    boolean isDefaultScreenShowing() {
        return currentScreen == defaultScreen;
    }

    void moveToDefaultScreen(boolean animate) {
        setCurrentScreen(defaultScreen);
        if (animate) {
            // The fade-in runs on the default screen only when asked, after that screen has been
            // made visible.
            getChildAt(currentScreen).startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
    }

    void scrollLeft() {
        // At the first or last screen nothing changes; there is no wrap-around.
        if (currentScreen > 0) {
            setCurrentScreen(currentScreen - 1);
        }
    }

    void scrollRight() {
        if (currentScreen < getChildCount() - 1) {
            setCurrentScreen(currentScreen + 1);
        }
    }

    void addInScreen(View child, long container, int screen, int x, int y, int spanX, int spanY) {
        addItemInScreen(child, container, screen, x, y, spanX, spanY, false);
    }

    void addInCurrentScreen(View child, long container, int x, int y, int spanX, int spanY, boolean insert) {
        addItemInScreen(child, container, currentScreen, x, y, spanX, spanY, insert);
    }

    /**
     * Adds the view at the given cells of a screen, or of the hotseat for the hotseat container.
     * With insert set, the view goes first in the screen's child order.
     */
    void addItemInScreen(View child, long container, int screen, int x, int y, int spanX, int spanY, boolean insert) {
        CellLayout layout;
        // For the hotseat container the screen argument is ignored; with no launcher or hotseat,
        // or a screen outside 0 to child count minus one, layout stays null and the view is not
        // added, with no error.
        if (container == CONTAINER_HOTSEAT) {
            layout = launcher != null && launcher.getHotseat() != null ? launcher.getHotseat().getLayout() : null;
        } else {
            layout = screen >= 0 && screen < getChildCount() ? (CellLayout) getChildAt(screen) : null;
        }
        if (layout == null) {
            return;
        }
        layout.addViewToCell(child, insert, x, y, spanX, spanY);
        // Folders get no long-click listener here; every other item gets the one last passed to
        // setOnLongClickListener, which may be null.
        if (!(child instanceof Folder)) {
            child.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Adds a shortcut view for the item at the cell and stores the item there.
     */
    void addApplicationShortcut(ShortcutInfo info, CellLayout.CellInfo cell, boolean insert) {
        // The shortcut is always 1x1 in the desktop container, and the model call stores it at the
        // same screen and cell as the view.
        View view = launcher.createShortcutView(info);
        addItemInScreen(view, CONTAINER_DESKTOP, cell.screen, cell.cellX, cell.cellY, 1, 1, insert);
        LauncherModel.addOrMoveItem(launcher, info, CONTAINER_DESKTOP, cell.screen, cell.cellX, cell.cellY);
    }

    /**
     * Places shortcuts for the apps in free cells of the current screen.
     */
    void addItems(List<AppEntry> apps) {
        for (AppEntry app : apps) {
            // The vacant cells of the current screen are asked for again for each app, after the
            // previous app's shortcut has been added.
            CellLayout.CellInfo cell = findAllVacantCells(null);
            int[] xy = new int[2];
            // When no 1x1 cell is free, a toast is shown and the remaining apps are not placed;
            // those placed before stay.
            if (!cell.findCellForSpan(xy, 1, 1)) {
                launcher.showToastForOutOfSpace(false);
                return;
            }
            cell.cellX = xy[0];
            cell.cellY = xy[1];
            ShortcutInfo info = new ShortcutInfo(app);
            info.container = -1;
            addApplicationShortcut(info, cell, false);
        }
    }

    /**
     * Removes the shortcut views of the removed apps' packages from the screens and the hotseat.
     * Catalog placeholders are skipped: their shortcut stays and opens the app once installed.
     */
    void removeItems(List<AppEntry> apps) {
        // Apps with no component name add no package; a shortcut matches when its intent's
        // component is in one of the packages, so every shortcut of a package goes, whichever
        // activity it names.
        Set<String> packages = new HashSet<String>();
        for (AppEntry app : apps) {
            if (app.componentName != null) {
                packages.add(app.componentName.getPackageName());
            }
        }
        for (CellLayout layout : getLayouts()) {
            // Children are walked from the end because removeViewAt shifts later children down one
            // index.
            for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                Object tag = layout.getChildAt(i).getTag();
                if (tag instanceof ShortcutInfo && ((ShortcutInfo) tag).intent != null) {
                    ComponentName component = ((ShortcutInfo) tag).intent.getComponent();
                    if (component != null && packages.contains(component.getPackageName())) {
                        layout.removeViewAt(i);
                    }
                }
            }
        }
    }

    /**
     * Removes the old messages shortcut, which opened the inbox, from the screens and the database.
     */
    void removeWorkspaceMessageIcon() {
        for (CellLayout layout : getLayouts()) {
            // Also walked backwards for removal; unlike removeItems, each match is deleted from
            // the database too, and matching is by the inbox activity's class name alone.
            for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                Object tag = layout.getChildAt(i).getTag();
                if (tag instanceof ShortcutInfo && ((ShortcutInfo) tag).intent != null && ((ShortcutInfo) tag).intent.getComponent() != null
                        && InboxActivity.class.getName().equals(((ShortcutInfo) tag).intent.getComponent().getClassName())) {
                    layout.removeViewAt(i);
                    LauncherModel.deleteItem(launcher, (ShortcutInfo) tag);
                }
            }
        }
    }

    CellLayout.CellInfo findAllVacantCells(boolean[] occupied) {
        // Searches only the current screen, not the other screens or the hotseat.
        return ((CellLayout) getChildAt(currentScreen)).findAllVacantCells(occupied);
    }

    List<Folder> getOpenFolders() {
        List<Folder> folders = new ArrayList<Folder>();
        // Only the screens are scanned, not the hotseat, and a folder counts only when it is a
        // direct child of a screen.
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup screen = (ViewGroup) getChildAt(i);
            for (int j = 0; j < screen.getChildCount(); j++) {
                if (screen.getChildAt(j) instanceof Folder) {
                    folders.add((Folder) screen.getChildAt(j));
                }
            }
        }
        return folders;
    }

    /**
     * The folder open on the current screen, or null.
     */
    Folder getOpenFolder() {
        ViewGroup screen = (ViewGroup) getChildAt(currentScreen);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Folder) {
                return (Folder) screen.getChildAt(i);
            }
        }
        return null;
    }

    Folder getFolderForTag(Object tag) {
        for (Folder folder : getOpenFolders()) {
            // Matches by identity, not equals, so the tag must be the same info object the folder
            // holds.
            if (folder.getInfo() == tag) {
                return folder;
            }
        }
        return null;
    }

    /**
     * The index of the screen holding the view, or -1.
     */
    int getScreenForView(View v) {
        View view = v;
        // Walks up the parents until it reaches a view whose parent is this workspace, that is a
        // screen, and returns that screen's index; a screen itself gives its own index, and a null
        // view or a chain that ends elsewhere gives -1.
        while (view != null && view.getParent() instanceof View) {
            if (view.getParent() == this) {
                return indexOfChild(view);
            }
            view = (View) view.getParent();
        }
        return -1;
    }

    View getViewForTag(Object tag) {
        for (CellLayout layout : getLayouts()) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Screens are searched in order, then the hotseat; the first child whose tag is
                // the same object wins.
                if (layout.getChildAt(i).getTag() == tag) {
                    return layout.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Drags the item in the touched cell.
     */
    void startDrag(CellLayout.CellInfo cellInfo) {
        View child = cellInfo.cell;
        // A touch on an empty cell, or no drag controller, starts nothing.
        if (child == null || dragController == null) {
            return;
        }
        dragView = child;
        // The controller starts the drag only if this workspace was registered with addDragSource
        // and no other drag is running; the view's tag becomes the drag info that onDrop needs to
        // be an ItemInfo.
        dragController.startDrag(child, this, child.getTag());
    }

    @Override
    public void onDragStart(DragSource source, Object dragInfo) {
        // Clearing the flag stops flings during the drag and makes allowLongPress() report false
        // until onDragEnd.
        allowLongPress = false;
    }

    @Override
    public void onDragEnd() {
        allowLongPress = true;
    }

    /**
     * Moves the dragged item to the free cell under the drop point, on the current screen or in
     * the hotseat.
     */
    @Override
    public boolean onDrop(DragSource source, int x, int y, Object dragInfo) {
        // Only drags this workspace started are taken; the controller treats false as a refused
        // drop.
        if (source != this || dragView == null || !(dragInfo instanceof ItemInfo)) {
            return false;
        }
        ItemInfo item = (ItemInfo) dragInfo;
        CellLayout layout = (CellLayout) getChildAt(currentScreen);
        long container = CONTAINER_DESKTOP;
        CellLayout hotseatLayout = launcher.getHotseat() != null ? launcher.getHotseat().getLayout() : null;
        int[] location = new int[2];
        // The hotseat is hit-tested first, in the same screen coordinates as x and y; a drop
        // inside its bounds goes to the hotseat, anywhere else to the current screen.
        if (hotseatLayout != null) {
            hotseatLayout.getLocationOnScreen(location);
            if (x >= location[0] && x < location[0] + hotseatLayout.getWidth() && y >= location[1] && y < location[1] + hotseatLayout.getHeight()) {
                layout = hotseatLayout;
                container = CONTAINER_HOTSEAT;
            }
        }
        layout.getLocationOnScreen(location);
        // The drop point is made relative to the target layout before pointToCell maps it to a
        // cell.
        int[] cell = layout.pointToCell(x - location[0], y - location[1]);
        // The item's span must fit from that cell: a 2-wide item at column 3 of a 4-column layout
        // gives 3 + 2 > 4 and is refused.
        if (cell[0] + item.spanX > layout.getCountX() || cell[1] + item.spanY > layout.getCountY()) {
            return false;
        }
        ViewGroup oldParent = (ViewGroup) dragView.getParent();
        // The view leaves its old parent before the occupancy is read; if any target cell is taken
        // it is added back to that parent and the drop fails.
        oldParent.removeView(dragView);
        boolean[] occupied = layout.getOccupiedCells();
        for (int cx = cell[0]; cx < cell[0] + item.spanX; cx++) {
            for (int cy = cell[1]; cy < cell[1] + item.spanY; cy++) {
                // occupied is row-major: cell (1, 2) in a 4-column layout is index 2 * 4 + 1 = 9.
                if (occupied[cy * layout.getCountX() + cx]) {
                    oldParent.addView(dragView);
                    return false;
                }
            }
        }
        // Hotseat items are stored with screen 0, desktop items with the current screen.
        int screen = container == CONTAINER_HOTSEAT ? 0 : currentScreen;
        layout.addViewToCell(dragView, false, cell[0], cell[1], item.spanX, item.spanY);
        LauncherModel.moveItemInDatabase(launcher, item, container, screen, cell[0], cell[1]);
        return true;
    }

    /**
     * An item taken by another target, such as the delete zone, leaves its screen.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        // After a drop taken by another target the view is removed from its layout; when this
        // workspace took it, onDrop already placed it. dragView is cleared on every outcome, a
        // cancel included.
        if (success && target != this && dragView != null && dragView.getParent() != null) {
            ((ViewGroup) dragView.getParent()).removeView(dragView);
        }
        dragView = null;
    }

    private List<CellLayout> getLayouts() {
        List<CellLayout> layouts = new ArrayList<CellLayout>();
        for (int i = 0; i < getChildCount(); i++) {
            layouts.add((CellLayout) getChildAt(i));
        }
        // The hotseat layout, when present, comes last, after the screens in index order.
        if (launcher != null && launcher.getHotseat() != null) {
            layouts.add(launcher.getHotseat().getLayout());
        }
        return layouts;
    }
}
