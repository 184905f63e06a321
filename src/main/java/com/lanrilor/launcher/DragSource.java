package com.lanrilor.launcher;

import android.view.View;

/**
 * A view whose items can be dragged.
 */
interface DragSource {

    /**
     * Tells the source where its dragged item went.
     *
     * @param target the drop target that took the item, or null
     * @param success whether the target took the item
     */
    void onDropCompleted(View target, boolean success);
}
