/*
 * Requests the push channel's details through the auth client when the model's token is not
 * expired and its keystore is ready, then copies the first channel item into the model. The result
 * object is not read. The data comes from the ChannelRegistry that the application context must
 * implement, looked up by the push channel id. A missing registry, channel or item, or an invalid
 * first item, leaves the model unchanged and the chain continues. Only a failed request goes to
 * the next callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.PushChannel;
import com.lanrilor.util.Logger;

import java.util.List;

/**
 * Fetches the server details from the P2P channel and stores the first valid entry in the model.
 */

public class FetchServerDetailsP2pHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private AWSdkContextOps.ResultCallback next5;
    private SDKDataModel model;
    private SessionListener sdkContext;

    public FetchServerDetailsP2pHandler(SessionListener sdkContext, AWSdkContextOps.ResultCallback next5) {
        this.next5 = next5;
        this.sdkContext = sdkContext;
    }

    @Override
    public void onSuccess(int errorcode, Object result) {
        Context applicationContext = sdkContext.getContext();
        // Stays null when the context is not a registry, and the method then goes straight to
        // proceed.
        ChannelRegistry registry = null;
        if (applicationContext instanceof ChannelRegistry) {
            registry = (ChannelRegistry) applicationContext;
            Channel channel = registry.getChannel(PushChannel.getChannelId());
            if (channel != null) {
                // Only index 0 is read, so an invalid first item is not replaced by a later valid
                // one.
                List<?> channelItems = ((PushChannel) channel).getItems();
                if (!channelItems.isEmpty()) {
                    PushChannel.ChannelData channelData = (PushChannel.ChannelData) channelItems.get(0);
                    if (channelData != null && channelData.isValid()) {
                        model.setServerUrl(channelData.serverUrl);
                        model.setPasscodeHash(channelData.groupId);
                        model.setPasscodeSalt(channelData.salt);
                        model.setHostName(channelData.hostName);
                        // The device uid is saved through LanriLorDevice under the application
                        // context, not in the model.
                        LanriLorDevice.saveDeviceUid(applicationContext, channelData.deviceUid);
                        // Records the channel as the source, and other handlers compare the source
                        // against values such as USER_INPUT.
                        model.setServerSource(SDKDataModel.ServerSource.CHANNEL);
                        model.setLastUnlockTime(channelData.userId);
                    }
                    // Logged whenever the item list is non-empty, even if the first item was null
                    // or invalid and nothing was stored.
                    Logger.verbose("FetchSrvDetailsP2PHandl", "SITHSuccessfully fetched server details from P2P channel");
                }
            }
        }
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        next5.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        notifyStep(model);
        if (!model.isTokenExpired() && model.isKeystoreReady(sdkContext.getContext())) {
            try {
                Logger.verbose("FetchSrvDetailsP2PHandl", "SITHFetching server details from P2P channel");
                authClient.fetchP2PDetails(1, sdkContext.getContext(), this, PushChannel.getChannelId());
            } catch (LanriLorSDKException exc) {
                onFailure(exc);
            }
        } else {
            Logger.verbose("FetchSrvDetailsP2PHandl", "SITHServer details exists or common identity not enabled. Not fetching from P2P. Continuing with other handlers");
            proceed(model);
        }
    }

}
