package com.lanrilor.workspace.intent.download;

import android.content.Context;
import android.content.Intent;

/**
 * This interface is used to handle intents.
 */
public interface IntentHandler
{
    void handle(Context context, Intent intent);
}
