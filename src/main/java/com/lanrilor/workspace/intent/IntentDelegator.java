/*
 * A singleton that routes intents. Connectivity changes go into a map and are replayed later
 * through a Throttle bound to a background HandlerThread. All other intents run at once on the
 * caller's thread. getInstance builds a new delegator when the old thread has died.
 */
package com.lanrilor.workspace.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.lanrilor.core.Throttle;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Delegates intents to their processors.
 * Connectivity changes are collected and processed through a throttle.
 */
public class IntentDelegator
{
    private static IntentDelegator instance;
    /**
     * The throttle runs this runnable to replay the stored intents.
     */
    private Runnable pendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            processPendingIntents();
        }
    };
    private final HandlerThread handlerThread = new HandlerThread("IntentDelegator",
            Process.THREAD_PRIORITY_BACKGROUND);
    private final Throttle throttle;
    private final Map<AwIntent, Intent> pendingIntents;

    public IntentDelegator()
    {
        handlerThread.start();
        // The Throttle gets a Handler on the background thread's looper, not the caller's.
        throttle = new Throttle("IntentDelegator", pendingRunnable,
                new Handler(handlerThread.getLooper()), 2000L, 50000L);
        // One entry per key means a burst of connectivity broadcasts keeps only the latest intent.
        // LinkedHashMap keeps insertion order. The map is synchronized because callers write to it
        // while the handler thread reads it.
        pendingIntents = Collections.synchronizedMap(new LinkedHashMap<AwIntent, Intent>());
    }

    public boolean isIntentEnabled(Intent intent)
    {
        AwIntent awIntent = AwIntent.fromIntent(intent);
        return  awIntent.isEnabled();
    }

    public void processIntent(final Context context, final Intent intent)
    {
        AwIntent awIntent = AwIntent.fromIntent(intent);

        // Only CONNECTIVITY_CHANGE has bit 2, so it is the only category that is deferred.
        if (awIntent.isConnectivityChange())
        {
            Logger.debug("IntentDelegator", " : processIntent is frequent processThroughThrottle "+ awIntent);
            addToPendingList(awIntent, intent);
        }
        else
        {
            Logger.debug("IntentDelegator", " : processIntent is not frequent awIntent.process "+ awIntent);
            awIntent.process(context, intent);
        }
    }
    
    private void addToPendingList(AwIntent key, Intent intent)
    {
        Logger.debug("IntentDelegator", "->addToPendingList -- "+key + "  intent "+intent.getAction());
        pendingIntents.put(key, intent);
        throttle.trigger();
    }

    public static synchronized IntentDelegator getInstance()
    {
        // A new delegator starts with an empty map, so entries held by a dead instance are not
        // carried over.
        if (instance == null || !instance.handlerThread.isAlive())
        {
            instance = new IntentDelegator();
        }

        return instance;
    }

    private void processPendingIntents()
    {
        Logger.debug("IntentDelegator", "processPendingIntents -- ");
        for(AwIntent awIntent:pendingIntents.keySet()) //NOSONAR
        {
            Logger.debug("IntentDelegator", "processPendingIntents -- "+awIntent + "  intent "+ pendingIntents.get(awIntent).getAction()); //NOSONAR
            // The stored intent is replayed with the application as context, not the receiver's
            // context.
            awIntent.process(WorkspaceApp.getInstance(),pendingIntents.get(awIntent)); //NOSONAR
        }
    }

}
