/*
 * Keeps one shared Tracker behind synchronized static methods; getInstance builds a
 * MixpanelTracker lazily with the stored context, which stays null until init runs.
 */
package com.lanrilor.analytics;

import android.app.Application;
import android.content.Context;

import com.lanrilor.core.ArgumentChecks;

public class Analytics {
    private static Tracker instance;
    private static Context context;

    public static synchronized Tracker getInstance() {
        if (instance == null) {
            instance = new MixpanelTracker(context);
        }
        return instance;
    }

    /**
     * If getInstance ran first, the existing tracker receives its application context only now.
     */
    public static synchronized Tracker init(Application application) {
        ArgumentChecks.check(application);
        context = application.getApplicationContext();
        if (instance == null) {
            instance = new MixpanelTracker(context);
        } else {
            ((MixpanelTracker) instance).setContext(context);
        }
        return instance;
    }

}
