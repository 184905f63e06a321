/*
 * Reacts to the offline timeout ordered broadcast by opening the SSO login activity with
 * dialog_type 12, unless an earlier receiver has aborted the broadcast.
 */
package com.lanrilor.workspace.sso;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

public class OfflineTimeoutReceiver extends CacheableBroadcastReceiver {

    @Override
    public void handleIntent(Context context, Intent intent) {
        boolean abort = this.getAbortBroadcast();
        if (!abort) {
            Logger.info("Received OrderedBroadcast for expiration of Offline timeout. Launch the Activity to show the message.");
            Intent intentAction = new Intent("com.lanrilor.workspace.sso.ui.SSOLoginActivity.action.DISPLAY_SSO_LOGIN_ACTIVITY");
            intentAction.putExtra("dialog_type", 12);
            // Needed because the activity is started from a receiver context rather than from an
            // Activity.
            intentAction.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentAction);
        }
    }
}
