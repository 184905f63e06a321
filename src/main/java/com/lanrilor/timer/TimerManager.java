/*
 * Keeps named Stopwatch instances in a lazily created, process-wide singleton, so a timer created
 * in one place can be fetched by name elsewhere.
 */
package com.lanrilor.timer;

import android.text.TextUtils;

import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple manager to keep timer objects across the android app.
 */
public final class TimerManager
{
    private static TimerManager instance = null;
    Map<String, Stopwatch> timers = new HashMap<String, Stopwatch>();

    private TimerManager()
    {

    }

    public synchronized static TimerManager getInstance()
    {
        if (instance == null)
        {
            instance = new TimerManager();
        }

        return instance;
    }


    public synchronized Stopwatch createTimer(String name)
    {
        // A null or empty name yields null and no timer is stored.
        if (TextUtils.isEmpty(name))
        {
            return null;
        }

        // An existing name is overwritten with a fresh stopwatch, so holders of the old one lose
        // its link to getTimer.
        if (timers.containsKey(name))
        {
            Logger.warn("AWTimerManager", "Timer " + name + "already exists, reset it");
        }

        Stopwatch timer = new Stopwatch();
        timers.put(name, timer);

        return timer;
    }

    public synchronized Stopwatch getTimer(String name)
    {
        // Unknown names return null rather than creating a timer.
        if (!timers.containsKey(name))
        {
            return null;
        }

        return timers.get(name);
    }
}
