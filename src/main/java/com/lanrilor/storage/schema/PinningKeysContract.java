/*
 * Holds one process-wide content URI for pinning keys, stored by setUri and read from the static
 * field.
 */
package com.lanrilor.storage.schema;

import android.net.Uri;

public class PinningKeysContract implements PinningKeysColumns {
    public static Uri uri ;

    public static void setUri(Uri uri){
        PinningKeysContract.uri = uri;       
    }
               
}
