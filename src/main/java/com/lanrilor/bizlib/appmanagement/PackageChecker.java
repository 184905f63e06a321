/*
 * Reports whether a package is installed by asking the package manager for its info, treating a
 * blank name or any exception as not installed.
 */
package com.lanrilor.bizlib.appmanagement;

import android.content.Context;

public class PackageChecker {
  private final Context context;

  public PackageChecker(Context context) {
    this.context = context;
  }

  public boolean isInstalled(String packageName) {
    if ((packageName == null) || (packageName.trim().length() == 0)) {
      return false;
    }
    try {
      this.context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
