/*
 * Lists application statuses with integer codes, Unknown being 0.
 */
package com.lanrilor.bizlib.appmanagement;

public enum ApplicationStatus
{
  Downloaded(1), InProgress(2), Removed(3), Installed(4), Cancelled(5), Unknown(0);

  public final int code;

  private ApplicationStatus(int state) { this.code = state; }

}
