/*
 * Holds one process-wide content URI for pinning hosts. It is null until setUri is called.
 */
package com.lanrilor.storage.schema;

import android.net.Uri;

public class PinningHostContract implements PinningHostColumns {
    public static Uri uri;

    public static void setUri(Uri uri){
        PinningHostContract.uri = uri;
    }
}
