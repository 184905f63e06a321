/*
 * Routes broadcasts: on device shutdown it clears the SSO session through BootCompletedHandler,
 * and every other intent goes to BroadcastIntentService.handleBroadcast.
 */
package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.intent.download.BootCompletedHandler;
import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

public class WorkspaceReceiver extends CacheableBroadcastReceiver {
    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.debug("Receiver.onReceive: start; " + intent + "; tid=" + Thread.currentThread().getId());
        // Calling equals on the constant keeps a null action from throwing, and such an intent
        // goes to the else branch.
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            BootCompletedHandler bootCompletedHandler = new BootCompletedHandler();
            bootCompletedHandler.clearSsoSession();
        } else {
            BroadcastIntentService.handleBroadcast(context, intent);
        }
    }
}
