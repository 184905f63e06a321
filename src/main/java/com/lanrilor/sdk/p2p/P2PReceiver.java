package com.lanrilor.sdk.p2p;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrilor.util.AppUtils;
import com.lanrilor.util.Logger;

/**
 * {@link BroadcastReceiver} to perform data push/pull actions using p2p channels. Reads the p2p service component
 * from the given intent and passes pull and push requests to the channel object.
 */
public class P2PReceiver extends BroadcastReceiver
{
    /**
     * Send the intent to each peer package.
     */
    static void broadcastToPackages(Context context, Intent intent)
    {
        // The same Intent is re-targeted with setPackage and sent once per peer package.
        for (String name : PeerPackages.getPeerPackages(context))
        {
            intent.setPackage(name);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast a pull data request for the given channel and service component.
     */
    static void sendPullData(Context context, String dataType, ComponentName serviceCmp)
    {
        Intent intent = new Intent("com.lanrilor.p2p.intent.action.PULL_DATA");
        intent.putExtra("service", serviceCmp);
        intent.putExtra("data_type", dataType);

        // include receivers of stopped packages.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // FLAG_RECEIVER_FOREGROUND exists from API 16.
        if (Build.VERSION.SDK_INT >= 16)
        {
            // deliver with foreground priority
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        broadcastToPackages(context, intent);
    }

    /**
     * Push requests from peers ask the channel to sync with the requester listed first. This is
     * the reverse of handlePullRequest's argument order. Requests naming this app's own service
     * are ignored.
     */
    private void handlePushRequest(Context context, Channel channel, ComponentName serviceCmp)
    {
        ComponentName me = getServiceComponent(context);
        if (!me.equals(serviceCmp))
        {
            // request came from a peer.
            channel.requestPeerSync(serviceCmp, me);
        }
    }

    /**
     * Broadcast a push data request for the given channel and service component.
     */
    static void sendPushData(Context context, String dataType,
                             ComponentName serviceCmp)
    {

        Intent intent = new Intent("com.lanrilor.p2p.intent.action.PUSH_DATA");
        intent.putExtra("service", serviceCmp);
        intent.putExtra("data_type", dataType);

        // include receivers of stopped packages.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        if (Build.VERSION.SDK_INT >= 16)
        {
            // deliver with foreground priority
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }

        broadcastToPackages(context, intent);
    }

    /**
     * Always this app's P2PService; compared against the "service" extra to drop this app's own
     * broadcasts.
     */
    protected ComponentName getServiceComponent(Context context)
    {
        return new ComponentName(context.getApplicationContext(), P2PService.class);
    }

    /**
     * Asks the channel to sync this app's p2p service with the requesting service.
     */
    protected void handlePullRequest(Context context,
                                     Channel channel, ComponentName serviceCmp)
    {

        ComponentName me = getServiceComponent(context);
        if (!me.equals(serviceCmp))
        {
            // not sending back to myself.
            channel.requestPeerSync(me, serviceCmp);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Context application = context.getApplicationContext();
        Logger.debug("Channel", intent.getAction() + " " + context.getPackageName());

        // p2p channel v1 only runs below Android O.
        if (AppUtils.getApiLevel(context.getApplicationContext()) < Build.VERSION_CODES.O)
        {
            // Apps whose Application is not a ChannelRegistry ignore every v1 request. On Android
            // O and newer the whole method does nothing.
            if (application instanceof ChannelRegistry)
            {
                ChannelRegistry registry = (ChannelRegistry) application;
                // check if the channel exists
                String dataType = intent.getStringExtra("data_type");
                Channel channel = registry.getChannel(dataType);
                if (channel == null)
                {
                    Logger.warn("Channel", "P2P channel for " + dataType + " unavailable");
                }
                else
                {
                    ComponentName serviceCmp = intent
                            .getParcelableExtra("service");
                    String action = intent.getAction();
                    Logger.debug("Channel", "P2P action=" + action + ", channel_id=" + dataType + ", service=" + serviceCmp);
                    // Actions other than pull and push are ignored.
                    if ("com.lanrilor.p2p.intent.action.PULL_DATA".equals(action))
                    {
                        handlePullRequest(context, channel, serviceCmp);
                    }

                    else if ("com.lanrilor.p2p.intent.action.PUSH_DATA".equals(action))
                    {
                        handlePushRequest(context, channel, serviceCmp);
                    }
                }
            }
            else
            {
                Logger.warn("Channel", "P2P channel v1 disabled");
            }
        }
    }
}
