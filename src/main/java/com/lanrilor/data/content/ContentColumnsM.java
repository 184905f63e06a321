/*
 * An empty extension of BaseColumns, inheriting only _ID and _COUNT.
 */
package com.lanrilor.data.content;

import android.provider.BaseColumns;

public interface ContentColumnsM extends BaseColumns
{
}
