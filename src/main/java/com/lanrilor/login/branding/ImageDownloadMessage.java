/*
 * Fetches an image URL with an HTTP GET, made conditional when an etag is known. The decoded
 * bitmap and the response etag are kept for getResult after the message is sent.
 */
package com.lanrilor.login.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageDownloadMessage extends HttpGetMessage {

    private Bitmap bitmap;
    private String url;
    private String etag;

    public ImageDownloadMessage(String url, String eTag) {
        // The request address comes from getServerAddress, not from this constructor argument.
        super("");
        ArgumentChecks.checkNotNull(url);
        this.url = url;
        this.etag = eTag;
    }

    /**
     * Before a response is translated, this returns a null bitmap with the etag passed to the
     * constructor.
     */
    public Pair<Bitmap, String> getResult() {
        return Pair.create(bitmap, etag);
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders() {
        Map<String, String> headers;
        // A non-empty etag adds If-None-Match; otherwise the parent class's headers are used
        // unchanged.
        if (!TextUtils.isEmpty(etag)) {
            headers = new HashMap<String, String>(1);
            headers.put("If-None-Match", etag);
        } else {
            headers = super.getCustomHttpHeaders();
        }
        return headers;
    }

    @Override
    public ServerAddress getServerAddress() {
        return ServerAddress.create(url, false);
    }

    @Override
    protected void translateServerResponse(InputStream inputStream) throws IOException {
        bitmap = BitmapFactory.decodeStream(inputStream);
        List<String> eTags = getHeaderValue("Etag");
        // A response without an Etag header stores an empty etag, and a body that cannot be
        // decoded leaves the bitmap null.
        etag = eTags.size() > 0 ? eTags.get(0) : "";
    }
}
