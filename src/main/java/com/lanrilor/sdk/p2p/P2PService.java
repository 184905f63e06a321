/*
 * IntentService that moves channel data between peer apps through explicit service intents. A push
 * starts in startPushService, which asks the target peer's service to send its data back to the
 * sender. The peer's onHandleIntent runs onPushData, which fetches local data and calls
 * startMergeService aimed at the sender, whose service then merges it in onMergeData. Each
 * incoming intent is dispatched only after its channel is found and the calling package passes
 * that channel's check. onHandleIntent and startPushService do nothing from Android O on, while
 * startMergeService has no such check.
 */
package com.lanrilor.sdk.p2p;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.util.AppUtils;
import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * service for all p2p actions. It is not necessary to call from
 * {@link P2PReceiver}. It would be simply called by
 * {@link P2PService#startPushService(Context, ComponentName, ComponentName, String)}
 * and
 * {@link P2PService#startMergeService(Context, ComponentName, String, Bundle)}.
 */
public class P2PService extends IntentService
{

    /**
     * No-argument constructor so the platform can create the service; the name is used for the
     * worker thread.
     */
    public P2PService()
    {
        super("P2PService");
    }

    /**
     * Lets subclasses choose the worker thread name.
     */
    protected P2PService(String name)
    {
        super(name);
    }

    /**
     * Start the push service of the target component, which sends its local
     * data for the channel back to the sender component.
     *
     * @param target     destination component of targeted APK
     * @param sender     component which send this intent. This is used for send
     *                   data to back.
     * @param dataChanel Channel name identifier
     */
    static void startPushService(Context context, ComponentName target,
                                 ComponentName sender, String dataChanel)
    {
        // Runs only below Android O; from O on the call is skipped without logging.
        if (AppUtils.getApiLevel(context.getApplicationContext()) < Build.VERSION_CODES.O){
            Channel channel = PeerPackages.getChannel(context, dataChanel);
            if(channel == null){
                Logger.error("Channel", "p2p channel " + dataChanel +  " not registered");

            }else if (!channel.checkPackage(context, target.getPackageName()))
            {
                Logger.error("Channel", "pushData: access to " + target.getPackageName() + " is not permitted");
            }else {
                // The target receives PUSH_DATA with the sender in the service extra, and
                // onPushData on the peer uses that as its merge target. A failed start is only
                // logged, as false.
                ComponentName started = AppUtils.startService(context,
                        new Intent("com.lanrilor.p2p.intent.action.PUSH_DATA")
                                .setComponent(target)
                                .putExtra("channel_id", dataChanel)
                                .putExtra("service", sender)
                );
                Logger.debug("Channel", "start pushData service on " + sender + "?" + (started != null));
            }
        }
    }

    /**
     * Start the merge service of the target component with the given data.
     * The target package must pass the channel's package check.
     *
     * @param target    destination app for merge.
     */
    static void startMergeService(Context context, ComponentName target,
                                  String dataType, Bundle bundle)
    {
        Channel channel = PeerPackages.getChannel(context, dataType);

        if (channel == null)
        {
            Logger.error("Channel", "p2p channel " + dataType + " not registered");
        }
        else if (!channel.checkPackage(context, target.getPackageName()))
        {
            Logger.error("Channel", "access to " + target.getPackageName() + " is not permitted");
        }
        else
        {
            // me is this app's p2p service component for the channel and is sent as the sender.
            // rs1 is blanked in the caller's own bundle, and only when the target is in another
            // package.
            ComponentName me = channel.getServiceComponent(context);
            // when sending to another app, blank out "rs1" if "ep1_mk" is missing
            if (!me.getPackageName().equals(target.getPackageName())
                    && bundle.containsKey("rs1")
                    && TextUtils.isEmpty(bundle.getString("ep1_mk")))
            {
                bundle.putString("rs1", "");
            }

            // The bundle travels in the data extra and the channel key in channel_id, which the
            // target's onHandleIntent uses to look up the channel.
            ComponentName started = AppUtils.startService(context,
                    new Intent("com.lanrilor.p2p.intent.action.MERGE_DATA")
                            .setComponent(target)
                            .putExtra("channel_id", dataType)
                            .putExtra("data", bundle)
                            .putExtra("service", me)
            );

            Logger.debug("Channel", "mergeData:service started " + target + " from " + me + "?" + (started != null));
        }
    }

    private void onMergeData(Channel channel, Intent intent)
    {
        Bundle data = intent.getParcelableExtra("data");

        if (data == null)
        {
            Logger.warn("Channel", "onMergeData: data is null");
        }
        else
        {
            Logger.debug("Channel", "call mergeData");
            // Data whose sender is this app's own package is not merged, so an app never merges
            // data it sent to itself.
            ComponentName senderCmp = intent.getParcelableExtra("service");
            if (!this.getApplicationContext().getPackageName().equals(senderCmp.getPackageName())) {
                channel.mergeData(senderCmp, data, 1);
            }
        }
    }

    private void onNotifyMergeReceipt(Channel channel, Intent intent)
    {
        Bundle data = intent.getParcelableExtra("data");

        // Unlike onMergeData, there is no own-package check here; the merge result only decides
        // whether a success message is logged.
        if (data == null)
        {
            Logger.warn("Channel", "onNotifyMergeReceipt: data is null");
        }
        else if (channel.mergeData((ComponentName) intent.getParcelableExtra("service"), data, 1))
        {
            Logger.debug("Channel", "onNotifyMergeReceipt Received data is merged.");
        }
    }

    private void onPushData(Channel channel, Intent intent)
    {
        // The service extra names the requester, so the fetched data is sent back to it under the
        // same channel id.
        String dataType = intent.getStringExtra("channel_id");
        ComponentName target = (ComponentName) intent.getParcelableExtra("service");

        try
        {
            // Waits at most 2 seconds for local data; a null result or an interrupt means nothing
            // is sent.
            Bundle bundle = channel.fetchLocalData(2, TimeUnit.SECONDS);
            // Before sending, the pin status's pending-request flag is set through the application
            // context, which must be a UnifiedPinAppContext.
            if (bundle != null)
            {
                ((UnifiedPinAppContext) (this.getApplicationContext())).getPinState().getStatus().setRequestPending(true);
                Logger.debug("Channel", "onPushData: sending data to " + target);
                // send data to the target service/peer
                startMergeService(this.getApplicationContext(), target,
                        dataType, bundle);

            }
            else
            {
                Logger.error("Channel", "unable to get local data");
            }
        }
        catch (InterruptedException e)
        {
            Logger.debug("Channel", "onPushData: interrupted while sending data", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (AppUtils.getApiLevel(getApplicationContext()) < Build.VERSION_CODES.O)
        {
            // Raises the priority of the worker thread that handles the queued intents.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

            if (intent == null)
            {
                Logger.error("Channel", "P2PService onHandleIntent intent is null");
            }
            else
            {
                // The channel's check judges the real calling package, not any package named in
                // the extras.
                String from = PackageChecker.getCallingPackage(this.getApplicationContext());
                String dataType = intent.getStringExtra("channel_id");
                Channel channel = PeerPackages.getChannel(this.getApplicationContext(), dataType);

                if (channel == null)
                {
                    // not a channel
                    Logger.warn("Channel", "P2P channel for " + dataType + " unavailable");
                }
                else if (!channel.checkPackage(this.getApplicationContext(), from))
                {
                    Logger.error("Channel", "P2P channel " + dataType + " not trusted from " + from);
                }
                else
                {
                    // Persistent channels are reset through the registry before any action runs;
                    // for that, the application context must be a ChannelRegistry.
                    if(channel.isPersistent()){
                        Logger.debug("Channel", "inintialize sdk for " + dataType);
                        ((ChannelRegistry)this.getApplicationContext()).resetChannel(dataType);
                    }

                    String action = intent.getAction();
                    Logger.debug("Channel", "onHandleIntent action=" + action + ", from=" + from);
                    // Unknown actions pass every check but do nothing besides writing the log
                    // lines.
                    if ("com.lanrilor.p2p.intent.action.MERGE_DATA".equals(action))
                    {
                        onMergeData(channel, intent);
                    }
                    else if ("com.lanrilor.p2p.intent.action.PUSH_DATA".equals(action))
                    {
                        onPushData(channel, intent);
                    }
                    else if ("com.lanrilor.p2p.intent.action.NOTIFY_MERGE_RECEIPT".equals(action))
                    {
                        onNotifyMergeReceipt(channel, intent);
                    }

                    Logger.debug("Channel", "onHandleIntent action=" + action + " end");
                }
            }
        }
    }
}
