package com.lanrilor.launcher;

/**
 * Follows the drags of a {@link PackageEvent} controller.
 */
interface DragScroller {

    void onDragStart(DragSource source, Object dragInfo);

    void onDragEnd();
}
