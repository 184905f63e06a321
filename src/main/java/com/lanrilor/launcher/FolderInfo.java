package com.lanrilor.launcher;

import java.util.ArrayList;

/**
 * A user folder (itemType 2) and the shortcuts stored with the folder's id as their container.
 */
class FolderInfo extends BaseItem {

    final ArrayList<ShortcutInfo> contents = new ArrayList<ShortcutInfo>();

    FolderInfo() {
        itemType = 2;
    }

    void addContent(ShortcutInfo item) {
        contents.add(item);
    }
}
