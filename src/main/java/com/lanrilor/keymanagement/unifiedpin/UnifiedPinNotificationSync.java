/*
 * Cancels the pin input notification in this app, then broadcasts a CLEAR_NOTIFICATION intent
 * carrying this app's service component so peer apps take theirs down too. The application context
 * must implement UnifiedPinAppContext, or the cast throws ClassCastException.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.util.BroadcastUtil;

/** Takes down the pin notification here and asks the peer apps to do the same. */
public final class UnifiedPinNotificationSync {
    private UnifiedPinNotificationSync() {
    }

    public static void cancelNotificationOnAllApps(Context context) {
        UnifiedPinAppContext pinContext = (UnifiedPinAppContext) context.getApplicationContext();
        pinContext.getNotifier().cancelUserInput();
        Intent intent = new Intent("com.lanrilor.unifiedpin.intent.action.CLEAR_NOTIFICATION")
                .putExtra("service", pinContext.getController().getServiceComponent(context));
        BroadcastUtil.sendToReceivers(context.getApplicationContext(), intent);
    }
}
