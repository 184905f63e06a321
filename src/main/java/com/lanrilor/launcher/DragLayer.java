package com.lanrilor.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root view of the launcher; it hands the touch events of a drag to the drag controller.
 */
public class DragLayer extends FrameLayout {

    private PackageEvent dragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setDragController(PackageEvent controller) {
        dragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (dragController != null && dragController.onInterceptTouchEvent(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (dragController != null && dragController.onTouchEvent(ev)) || super.onTouchEvent(ev);
    }
}
