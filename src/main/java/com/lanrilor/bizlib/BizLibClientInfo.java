/*
 * Describes the content authority and target client package a library instance works with; DEFAULT
 * supplies fixed values and builds a new target object on every getTarget call.
 */
package com.lanrilor.bizlib;

public interface BizLibClientInfo {
  interface ClientTarget {
    String getPackageName();
    boolean isOpen();
    int getMinVersion();
  }

  BizLibClientInfo DEFAULT = new BizLibClientInfo() {
    public String getAuthority() {
      return "com.lanrilor.biztest";
    }
    public ClientTarget getTarget() {
      return new ClientTarget() {
        public String getPackageName() {
          return "com.lanrilor.biztest.open";
        }
        public boolean isOpen() {
          return true;
        }
        public int getMinVersion() {
          return 26;
        }
      };
    }
  };

  String getAuthority();
  ClientTarget getTarget();
}
