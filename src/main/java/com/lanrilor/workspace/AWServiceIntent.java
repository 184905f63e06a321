/*
 * Intent builder: each with-method sets a boolean extra and returns this for chaining, and start
 * passes the intent to AWService.startWithIntent.
 */
package com.lanrilor.workspace;

import android.content.Intent;

public class AWServiceIntent extends Intent {
    public AWServiceIntent withBeacon() {
        putExtra("sendBeacon", true);
        return this;
    }

    public AWServiceIntent withStopService() {
        putExtra("stop_service_custom", true);
        return this;
    }

    public void start() {
        AWService.startWithIntent(this);
    }
}
