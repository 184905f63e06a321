/*
 * Receives a decoded branding image once its background load succeeds.
 */
package com.lanrilor.login.branding;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onImageLoaded(Bitmap bitmap);
}
