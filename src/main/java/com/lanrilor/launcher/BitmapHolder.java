package com.lanrilor.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable that shows an icon bitmap at its own size.
 */
class BitmapHolder extends BitmapDrawable
{
    BitmapHolder(Bitmap bitmap)
    {
        super(WorkspaceApp.getAppContext().getResources(), bitmap);
    }
}
