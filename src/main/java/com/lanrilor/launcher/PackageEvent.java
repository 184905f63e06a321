package com.lanrilor.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The drag controller of the launcher. A drag moves the dragged view with the finger; on release
 * the item goes to the drop target under the finger, else to the move target.
 */
class PackageEvent {

    /**
     * A view that takes dropped items.
     */
    interface DropTarget {

        /**
         * @param x the drop point, in screen coordinates
         * @param y the drop point, in screen coordinates
         * @return whether the item was taken
         */
        boolean onDrop(DragSource source, int x, int y, Object dragInfo);
    }

    private final List<DragSource> dragSources = new ArrayList<DragSource>();
    private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private final List<DragScroller> dragScrollers = new ArrayList<DragScroller>();
    private View scrollView;
    private View moveTarget;

    private boolean dragging;
    private View dragView;
    private DragSource dragSource;
    private Object dragInfo;
    private float downX;
    private float downY;

    /**
     * @param context the launcher the drags happen in
     */
    PackageEvent(Context context) {
    }

    void addDragSource(DragSource source) {
        dragSources.add(source);
    }

    void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    /**
     * The view that delivers the touch events of a drag.
     */
    void setScrollView(View view) {
        scrollView = view;
    }

    /**
     * The target of drops that land on no registered drop target.
     */
    void setMoveTarget(View view) {
        moveTarget = view;
    }

    void addDragScroller(DragScroller scroller) {
        dragScrollers.add(scroller);
    }

    void removeDragScroller(DragScroller scroller) {
        dragScrollers.remove(scroller);
    }

    /**
     * Starts dragging the view; the drag follows the touch that is in progress.
     */
    void startDrag(View view, DragSource source, Object info) {
        if (dragging || !dragSources.contains(source)) {
            return;
        }
        dragging = true;
        dragView = view;
        dragSource = source;
        dragInfo = info;
        downX = Float.NaN;
        view.setAlpha(0.6f);
        view.bringToFront();
        for (DragScroller scroller : new ArrayList<DragScroller>(dragScrollers)) {
            scroller.onDragStart(source, info);
        }
    }

    /**
     * Ends a drag without a drop; the item stays where it was.
     */
    void cancelDrag() {
        if (dragging) {
            endDrag(null, false);
        }
    }

    /**
     * Takes over the touch stream while dragging. A release that arrives here is handled at once,
     * since the intercepting view does not see it again.
     */
    boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            onTouchEvent(ev);
        }
        return true;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (Float.isNaN(downX)) {
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                }
                dragView.setTranslationX(ev.getRawX() - downX);
                dragView.setTranslationY(ev.getRawY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                drop((int) ev.getRawX(), (int) ev.getRawY());
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void drop(int x, int y) {
        Rect hit = new Rect();
        int[] location = new int[2];
        for (DropTarget target : dropTargets) {
            View view = (View) target;
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            view.getLocationOnScreen(location);
            hit.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            if (hit.contains(x, y)) {
                endDrag(view, target.onDrop(dragSource, x, y, dragInfo));
                return;
            }
        }
        if (moveTarget instanceof DropTarget) {
            endDrag(moveTarget, ((DropTarget) moveTarget).onDrop(dragSource, x, y, dragInfo));
        } else {
            endDrag(null, false);
        }
    }

    private void endDrag(View target, boolean success) {
        dragging = false;
        dragView.setTranslationX(0);
        dragView.setTranslationY(0);
        dragView.setAlpha(1f);
        DragSource source = dragSource;
        dragView = null;
        dragSource = null;
        dragInfo = null;
        source.onDropCompleted(target, success);
        for (DragScroller scroller : new ArrayList<DragScroller>(dragScrollers)) {
            scroller.onDragEnd();
        }
        if (scrollView != null) {
            scrollView.invalidate();
        }
    }
}
