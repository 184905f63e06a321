/*
 * Static helpers that withdraw a pending PIN-entry prompt. cancelUserInput asks the host's
 * notifier to cancel locally. cancelNotificationOnAllApps does that first, then broadcasts a
 * clear-notification intent to other apps when conditions allow. The intent carries the
 * controller's service component. A null context, or one that is not a UnifiedPinAppContext, does
 * nothing.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinNotifier;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.util.BroadcastUtil;
import com.lanrilor.util.Logger;

public final class WorkspaceNotifier
{

    public static void cancelUserInput(Context hostAppContext)
    {
        // A null notifier is skipped without logging.
        if(hostAppContext != null && hostAppContext instanceof UnifiedPinAppContext)
        {
            UnifiedPinNotifier notifier = ((UnifiedPinAppContext) hostAppContext).getNotifier();
            if(notifier != null)
            {
                notifier.cancelUserInput();
                Logger.debug("PBENotificationSync",
                        "cancelling user input if notification is queued");
            }
        }
    }

    public static void cancelNotificationOnAllApps(Context hostAppContext)
    {
        cancelUserInput(hostAppContext);
        // The broadcast also needs the host to be usable as a ChannelRegistry reporting
        // isAvailable2, and the application context's pin state to have Ep1 valid; the local
        // cancel above has already run either way.
        if(hostAppContext != null && hostAppContext instanceof UnifiedPinAppContext &&
                ((ChannelRegistry)hostAppContext).isAvailable2()
                && ((UnifiedPinAppContext) hostAppContext.getApplicationContext()).getPinState()
                                                                                  .isEp1Valid())
        {

            Logger.debug("PBENotificationSync",
                    "triggering channel cancel for user input notification on all apps");
            // The "service" extra holds the component returned by the application context's
            // controller for this host.
            BroadcastUtil.sendToReceivers(hostAppContext,
                    new Intent("com.lanrilor.unifiedpin.intent.action.CLEAR_NOTIFICATION")
                            .putExtra("service", ((UnifiedPinAppContext)hostAppContext
                                    .getApplicationContext())
                                    .getController()
                                    .getServiceComponent(hostAppContext)));
        }
    }
}
