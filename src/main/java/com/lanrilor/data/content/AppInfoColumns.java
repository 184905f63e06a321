/*
 * Declares no members of its own; it only inherits the BaseColumns _ID and _COUNT names.
 */
package com.lanrilor.data.content;

import android.provider.BaseColumns;

public interface AppInfoColumns extends BaseColumns
{
}
