/*
 * Loads one branding image on a background task queue and returns the bitmap paired with an etag.
 * A cached file is decoded unless a refresh is forced. Otherwise the URL is fetched with the
 * previously stored etag, and a decoded download is written back as the new cache file. If the
 * file is missing and the URL is empty, the result is a null bitmap with an empty etag.
 */
package com.lanrilor.login.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.lanrilor.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

class BrandingImageTask implements Callable {

    private boolean forceRefresh;
    private String filePath;
    private String url;
    private String etag;

    public BrandingImageTask(String source, String destination, String eTag, boolean refresh) {
        forceRefresh = refresh;
        filePath = destination;
        url = source;
        etag = eTag;
    }

    /**
     * A cache hit always returns an empty etag, because the local `etag` shadows the field and is
     * never reassigned on that path.
     */
    public Pair<Bitmap, String> loadImage() throws Exception {

        Bitmap image = null;
        String etag = "";
        Pair<Bitmap, String> input = Pair.create(image, etag);

        File file = new File(filePath);
        if (file.exists() && !forceRefresh) {
            image = BitmapFactory.decodeFile(file.getPath());
            input = Pair.create(image, etag);
        } else if (!TextUtils.isEmpty(url)) {
            ImageDownloadMessage message = new ImageDownloadMessage(url, this.etag);
            // Exceptions from the download propagate out of `call()` to the task queue.
            message.send();
            input = message.getResult();
            image = input.first;
            if (image != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality argument of 100 does not change the written
                    // file.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                } finally {
                    StreamUtils.closeQuietly(fileOutputStream);
                }
            }
        }

        return input;
    }

    @Override
    public Object call() throws Exception {
        return loadImage();
    }
}
