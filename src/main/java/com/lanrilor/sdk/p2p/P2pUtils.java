package com.lanrilor.sdk.p2p;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.TokenRotationChannel;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;

import java.util.Arrays;
import java.util.List;

/**
 * The application's channel registry. It holds the SDK channels from the start, found by their
 * current keys (most hang on the server settings); the unified pin channels join through
 * {@link #registerReceivers(Context)}.
 */
public class P2pUtils extends SynchronizedChannelRegistry {

    private final List<Channel> sdkChannels;

    public P2pUtils(Context context) {
        Context app = context.getApplicationContext();
        sdkChannels = Arrays.<Channel>asList(new CommonIdChannel(app), new PushChannel(app), new CopyPasteChannel(app),
                new MasterHmacChannel(app), new EnterpriseWipeChannel(app));
    }

    @Override
    public Channel getChannel(String channelKey) {
        Channel channel = super.getChannel(channelKey);
        if (channel == null && channelKey != null) {
            for (Channel candidate : sdkChannels) {
                if (channelKey.equals(candidate.getChannelKey())) {
                    return candidate;
                }
            }
        }
        return channel;
    }

    /** Registers the unified pin token and token change channels with the application. */
    public static void registerReceivers(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof UnifiedPinAppContext && app instanceof ChannelRegistry) {
            UnifiedPinAppContext pinContext = (UnifiedPinAppContext) app;
            ChannelRegistry registry = (ChannelRegistry) app;
            if (pinContext.getController() instanceof Channel) {
                registry.registerChannel(UnifiedPinKeys.buildChannelKey(app), (Channel) pinContext.getController());
            }
            if (pinContext.getSdkComponent() instanceof Channel) {
                registry.registerChannel(TokenRotationChannel.buildChangePasscodeKey(app), (Channel) pinContext.getSdkComponent());
            }
        }
    }

    public static void unregisterReceivers(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof ChannelRegistry) {
            ((ChannelRegistry) app).unregisterChannel(UnifiedPinKeys.buildChannelKey(app));
            ((ChannelRegistry) app).unregisterChannel(TokenRotationChannel.buildChangePasscodeKey(app));
        }
    }

    /** Makes sure the unified pin channels are registered before they are used. */
    public static void initialize(Context context) {
        registerReceivers(context);
    }

    /** Without SSO the pin is no longer shared with peers. */
    public static void onSsoDisabled(Context context) {
        unregisterReceivers(context);
    }
}
