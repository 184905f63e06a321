package com.lanrilor.launcher;

import android.content.ContentValues;

/**
 * A titled item that can be opened on the workspace, such as a folder.
 */
class BaseItem extends ItemInfo {

    /**
     * The title shown under the item and stored in the title column.
     */
    CharSequence title;

    /**
     * Whether the item is currently open on a screen.
     */
    boolean opened;

    @Override
    void toContentValues(ContentValues values) {
        super.toContentValues(values);
        values.put("title", title != null ? title.toString() : null);
    }
}
