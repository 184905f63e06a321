/*
 * Supplies the bridge's target as an explicit intent naming a fixed package and service class,
 * built on first use and reused for later binds.
 */
package com.pelrara.android.common.mdm;

import android.content.Intent;

public class TravelerServiceBridge extends ServiceBridge
{
    private Intent intent;

    protected Intent createIntent()
    {
        if (intent == null)
        {
            intent = new Intent("com.pelrara.sync.traveler");
            intent.setClassName("com.pelrara.sync.traveler", "com.pelrara.sync.traveler.android.service.MDMService");
        }

        return intent;
    }
}
