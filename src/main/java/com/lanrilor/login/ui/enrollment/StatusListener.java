/*
 * Host contract adding an integer status-change callback to ActiveStateChecker.
 */
package com.lanrilor.login.ui.enrollment;

import com.lanrilor.login.ui.activity.ActiveStateChecker;

public interface StatusListener extends ActiveStateChecker
{
    void onStatusChanged(int status);
}
