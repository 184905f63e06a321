/*
 * Holds the profileGroup content URI and the CREATE TABLE statement for that table, whose target
 * column defaults to the integer value of ProfileTarget.NONE.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

import com.lanrilor.bizlib.model.profiletarget.ProfileTarget;

public class ProfileGroupTable extends BaseTable implements ProfileGroupColumns {
  protected ProfileGroupTable() {
    super(null);
  }

  @Override
  public ContentValues toContentValues() {
    return null;
  }

  public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("profileGroup").build();
  /**
   * The default is concatenated when the class loads, so a change to ProfileTarget.NONE's value
   * affects only tables created afterwards.
   */
  public static final String CREATE_TABLE_SQL =
      ("CREATE TABLE profileGroup (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, lastInstallDate INT, target INT DEFAULT " + ProfileTarget.NONE
          .getValue()) + ", profileId INT " + ");";
}
