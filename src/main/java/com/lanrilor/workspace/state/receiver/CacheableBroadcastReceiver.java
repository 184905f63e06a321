/*
 * Defers broadcasts while the application state manager reports locked. When locked, subclasses
 * first get onLockedReceive. Device-action intents are then persisted on the task queue, while any
 * other intent is kept in a single slot and this receiver joins the expiry queue. onLock removes
 * the receiver from that queue and replays the kept intent through handleIntent, using the
 * application as context. When not locked, broadcasts go straight to handleIntent.
 */
package com.lanrilor.workspace.state.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.intent.AwIntent;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.ObjectExpiryQueue;
import com.lanrilor.workspace.state.callback.ExpirableItem;
import com.lanrilor.workspace.utility.PersistedIntentUtils;

/**
 * Caches the intents it receives in the locked state and handles them once unlocked.
 */

public abstract class CacheableBroadcastReceiver extends BroadcastReceiver implements ExpirableItem {

    /**
     * Holds at most one intent: a later locked, non-device broadcast replaces an earlier one.
     */
    private Intent pendingIntent;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Logger.debug("CacheableBroadcastReceiver", "onReceive  "+ intent.toString());

        if (ApplicationStateManager.getInstance().isLocked()) {
            Logger.debug("CacheableBroadcastReceiver", "is locked so registering  ");
            onLockedReceive(context, intent);

            final AwIntent awIntent = AwIntent.fromIntent(intent);
            if (awIntent.isDeviceAction()) {
                // Persisted intents are not stored in pendingIntent, so onLock never replays them.
                TaskQueueManager.getInstance().submit("IntentProcessor", new Runnable() {
                    @Override
                    public void run() {
                        PersistedIntentUtils.persistIntent(intent, context, awIntent);
                    }
                });
            } else {
                pendingIntent = intent;
                ObjectExpiryQueue.getInstance().addItem(this);
            }
        }
        else {
            Logger.debug("CacheableBroadcastReceiver", "is not locked so proceeding  ");
            handleIntent(context, intent);
        }
    }

    protected abstract void handleIntent(Context context, Intent intent);

    /**
     * Default is a no-op hook that runs before the intent is persisted or cached.
     */
    protected void onLockedReceive(Context context, Intent intent) {
    }

    @Override
    public void onExpire() {
    }

    @Override
    public void onLock() {
        Logger.debug("CacheableBroadcastReceiver", "CacheableBroadcastReceiver Unlock ");
        // The receiver leaves the expiry queue whether or not an intent is pending.
        ObjectExpiryQueue.getInstance().removeItem(this);
        if (pendingIntent != null)
            handleIntent(WorkspaceApp.getInstance(), pendingIntent);
    }
}
