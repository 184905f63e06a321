/*
 * An Application subclass that keeps process-wide static state: the client info set by whichever
 * constructor ran last (BizLibClientInfo.DEFAULT until then), and the application context captured
 * in onCreate. The static getters read that shared state, so getContext2 returns null until
 * onCreate has run.
 */
package com.lanrilor.bizlib;

import android.app.Application;
import android.content.Context;

public class AWApp extends Application {

  private static Context appContext;
  private static BizLibClientInfo clientInfo = BizLibClientInfo.DEFAULT;

  /**
   * Wraps a bare authority in client info whose target is null, which makes getTargetPackage
   * return null.
   */
  public AWApp(final String authority) {
    this(new BizLibClientInfo() {
      @Override
      public String getAuthority() {
        return authority;
      }

      @Override
      public ClientTarget getTarget() {
        return null;
      }
    });
  }

  public AWApp(BizLibClientInfo iBizLibClientInfo) {
    clientInfo = iBizLibClientInfo;
  }

  public static String getAuthority() {
    return clientInfo.getAuthority();
  }

  public static String getTargetPackage() {
    BizLibClientInfo.ClientTarget target = clientInfo.getTarget();
    return target == null ? null : target.getPackageName();
  }

  public static BizLibClientInfo getClientInfo() {
    return clientInfo;
  }

  @Override
  public void onCreate() {
    // Captured before super.onCreate so the context is already set during the rest of startup.
    appContext = this;
    super.onCreate();
  }

  public static Context getContext2() {
    return appContext;
  }
}
