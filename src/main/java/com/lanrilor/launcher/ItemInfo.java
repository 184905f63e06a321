package com.lanrilor.launcher;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an item in a container (e.g. favorites list, folder).
 */
class ItemInfo {

    ItemInfo() {}

    /**
     * Copies position, span, screen, type and container only. skipLayout is not copied and keeps
     * its default of false.
     */
    ItemInfo(ItemInfo info) {
        id = info.id;
        cellX = info.cellX;
        cellY = info.cellY;
        spanX = info.spanX;
        spanY = info.spanY;
        screen = info.screen;
        itemType = info.itemType;
        container = info.container;
    }

    /**
     * A unique ID for each item in the container.
     */
    long id = -1;

    /**
     * The type of the item.
     */
    int itemType;

    /**
     * The ID of the container that holds this item.
     */
    long container = -1;

    /**
     * Whether this item should skip layout when being saved.
     */
    boolean skipLayout = false;

    /**
     * The screen where this item is located.
     */
    int screen = -1;

    /**
     * The position in the container specified by the container id.
     */
    int cellX = -1;
    int cellY = -1;

    /**
     * The number of cells the item spans horizontally and vertically.
     */
    int spanX = 1;
    int spanY = 1;

    void recycle() {
    }

    /**
     * Write the fields of this item to the DB
     *
     * @param values the values to fill
     */
    void toContentValues(ContentValues values) {
        values.put("itemType", itemType);
        // With skipLayout set, only itemType is written. The container, screen, cell and span
        // columns are left out of the values.
        if (!skipLayout) {
            values.put("container", container);
            values.put("screen", screen);
            values.put("cellX", cellX);
            values.put("cellY", cellY);
            values.put("spanX", spanX);
            values.put("spanY", spanY);
        }
    }

    /**
     * A null icon writes no icon column at all, rather than a null value.
     */
    static void putIcon(ContentValues values, Bitmap icon) {
        if (icon != null) {
            values.put("icon", bitmapToBytes(icon));
        }
    }

    static byte[] bitmapToBytes(Bitmap bitmap) {
        // The buffer starts at the raw size of 4 bytes per pixel; e.g. 48x48 gives 9216 bytes. PNG
        // ignores the quality argument.
        final int size = bitmap.getWidth() * bitmap.getHeight() * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            byte[] iconData = out.toByteArray();
            return iconData;
        } catch (IOException e) {
            Log.w("Favorite", "Could not write icon");
            return null;
        }
    }

    @Override
    public String toString() {
        return "Item(id=" + this.id + " type=" + this.itemType + ")";
    }
}
