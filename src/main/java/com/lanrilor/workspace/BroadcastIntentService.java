package com.lanrilor.workspace;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.intent.IntentDelegator;

/**
 * Hands the broadcasts that the workspace receiver gets to their intent processors.
 */
final class BroadcastIntentService {

    private BroadcastIntentService() {
    }

    /** Kinds of intent that are not enabled are dropped. */
    static void handleBroadcast(Context context, Intent intent) {
        IntentDelegator delegator = IntentDelegator.getInstance();
        if (delegator.isIntentEnabled(intent)) {
            delegator.processIntent(context, intent);
        } else {
            Logger.debug("BroadcastIntentService", "intent not enabled: " + intent.getAction());
        }
    }
}
