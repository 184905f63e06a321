/*
 * Names the registered_apps_table table and its package id, unique id and HMAC key columns, next
 * to the inherited BaseColumns names.
 */
package com.lanrilor.data.content;

import android.provider.BaseColumns;

public interface RegisteredAppColumns extends BaseColumns {
  public static final String TABLE_NAME = "registered_apps_table";
  public static final String PACKAGE_ID = "package_id";
  public static final String APP_UNIQUE_ID = "app_unique_id";
  public static final String APP_HMAC_KEY = "app_hmac_key";
}
