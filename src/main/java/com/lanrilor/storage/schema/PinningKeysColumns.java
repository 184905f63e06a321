/*
 * Marker interface that gives pinning key contracts the _ID and _COUNT names from BaseColumns.
 */
package com.lanrilor.storage.schema;

import android.provider.BaseColumns;

public interface PinningKeysColumns extends BaseColumns {

}
