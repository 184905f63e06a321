/*
 * An empty BaseColumns extension shared by the profile-group table classes.
 */
package com.lanrilor.data.content;

import android.provider.BaseColumns;

public interface ProfileGroupColumns extends BaseColumns
{
}
