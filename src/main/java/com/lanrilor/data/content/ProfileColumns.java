/*
 * Declares nothing beyond the BaseColumns _ID and _COUNT it extends.
 */
package com.lanrilor.data.content;

import android.provider.BaseColumns;

public interface ProfileColumns extends BaseColumns {
}
