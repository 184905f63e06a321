/*
 * Forwards broadcasts carrying the email broadcast action to EmailConfigurationHelper.handleIntent
 * and ignores every other action; an intent with no action would fail on the equals call.
 */
package com.lanrilor.email.configuration;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.workspace.state.receiver.CacheableBroadcastReceiver;

public class EmailBroadcastReceiver extends CacheableBroadcastReceiver
{
    @Override
    public void handleIntent(Context context, Intent intent)
    {

        if (intent.getAction().equals("com.lanrilor.email.EMAIL_BROADCAST")) {
            EmailConfigurationHelper.handleIntent(intent);
        }
    }
}
