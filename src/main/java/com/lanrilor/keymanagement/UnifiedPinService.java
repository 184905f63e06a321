/*
 * Handles intents on a background job service to manage unified-PIN token data. One action
 * schedules an alarm with a key byte array. Another stores a token decoded from a bundle and asks
 * the PIN channel for initial data. A third clears the stored token. The application context must
 * implement both UnifiedPinAppContext and ChannelRegistry, because the handlers cast it to each
 * type.
 */
package com.lanrilor.keymanagement;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.keymanagement.unifiedpin.store.TokenStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenUtil;
import com.lanrilor.sdk.AWJobIntentService;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

public class UnifiedPinService extends AWJobIntentService
{
    public static ComponentName getComponentName(Context context)
    {
        // Using the application context gives the same component name whichever context is passed.
        return new ComponentName(context.getApplicationContext(), UnifiedPinService.class);
    }

    private void clearTokenStorage()
    {
        Logger.debug("UnifiedPinService", "onClearTokenStorage()");
        getTokenStorage().clearToken();
    }

    private TokenStorage getTokenStorage()
    {
        return getPinApp().getPinSettings();
    }

    private void storeAlarmToken(Intent intent)
    {
        Bundle b = intent.getParcelableExtra("data");
        TokenBase token = TokenUtil.fromBundle(b);
        if (token == null)
        {
            Logger.warn("UnifiedPinService", "onTriggerAlarmStorage: token is null");
            return;
        }

        Logger.debug("UnifiedPinService", "onTriggerAlarmStorage: storing alarm token");
        // This is the same TokenStorage that clearTokenStorage clears through getTokenStorage.
        getPinApp().getPinSettings().storeToken(token);

        // The channel is looked up by a key built from the application context. If none is
        // registered, the token stays stored but no initial data is requested.
        Channel channel = ((ChannelRegistry) getApplicationContext()).getChannel(UnifiedPinKeys.buildChannelKey(getApplicationContext()));
        if (channel != null)
        {
            channel.requestInitialData();
        }
    }

    private UnifiedPinAppContext getPinApp()
    {
        return (UnifiedPinAppContext) getApplicationContext();
    }

    private void storeAlarmKey(Intent intent)
    {
        byte[] key = intent.getByteArrayExtra("alarm_manager_key");
        // When the key is reported empty, only an info line is logged and no alarm is scheduled.
        if (ByteUtils.isEmpty(key))
        {
            Logger.info("UnifiedPinService", "unable to read from alarm manger");
        }
        else
        {
            TokenStorageAlarm.getInstance(getApplicationContext()).scheduleAlarm(key);
        }
    }

    @Override
    protected void handleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        String action = intent.getAction();
        Logger.debug("UnifiedPinService", "onHandleIntent action=" + action);

        // Actions are compared constant-first, so a null action matches nothing. Unknown actions
        // fall through with no effect.
        if ("com.lanrilor.intent.action.TOKEN_AW_STORAGE".equals(intent.getAction()))
        {
            storeAlarmKey(intent);
        }
        else if ("com.lanrilor.unifiedpin.intent.action.TOKEN_STORAGE".equals(action))
        {
            storeAlarmToken(intent);
        }
        else if ("com.lanrilor.intent.action.AW_CLEAR_TOKEN_STORAGE".equals(action))
        {
            clearTokenStorage();
        }
    }
}
