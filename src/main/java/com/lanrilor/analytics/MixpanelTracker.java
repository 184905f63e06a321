/*
 * Queues tracking events and forwards them to Mixpanel on a background task once the SDK is
 * unlocked, both the stored preferences and the server configuration allow analytics, and
 * setEnabled(true) has run. track adds to the queue and flushes while a context is set; flush
 * first registers the accumulated super properties, then drains the queue. The Mixpanel handle and
 * the context are static, so every instance shares them; setEnabled assigns the handle and
 * setContext the context.
 */
package com.lanrilor.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.ConfigStore;
import com.lanrilor.task.BackgroundTaskSubmitter;
import com.lanrilor.util.Logger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

final class MixpanelTracker implements Tracker {
    private static String TAG = "";

    /**
     * Assigned only in setEnabled, and only when tracking is allowed at that moment.
     */
    private static MixpanelAPI mixpanel;

    private static Context appContext = null;
    String token;
    private Map<String, Object> superProperties = new HashMap<>();

    private boolean enabled = false;
    /**
     * Events wait here until a flush passes its checks; a refused flush leaves them queued for the
     * next track call.
     */
    private Queue<TrackingEvent> pendingEvents;

    private MixpanelTracker() {
    }

    public MixpanelTracker(Context context) {
        pendingEvents = new LinkedList<>();
        if (context != null) {
            setContext(context);
        }
    }


    private void trackAsync(final String eventName, final Map<String, Object> properties) {
        BackgroundTaskSubmitter.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject mixpanelData = new JSONObject();
                // Copies each property into the JSON payload; a pair that put rejects is logged
                // and skipped, and the rest are still sent.
                Iterator<String> props = properties.keySet().iterator();

                while (props.hasNext()) {
                    String key = props.next();
                    try {
                        mixpanelData.put(key, properties.get(key));
                    } catch (JSONException ex) {
                        Logger.error(TAG, "JSON Exception", ex);
                    }
                }
                mixpanel.track(eventName, mixpanelData);
            }
        });
    }

    private boolean isTrackingAllowed() {
        // Check for the IT Admin Analytics config parameters
        return isSdkReady() && ConfigStore.getPreferences(appContext).getBoolean("mixpanel", false) && SDKContextHolder.getInstance().getConfiguration().getBooleanValue("AnalyticsSettingsV2", "EnableAnalytics");
    }

    /**
     * Not ready while the SDK state is IDLE or its crypto key is locked.
     */
    private boolean isSdkReady() {
        // Check for SDK initialization & readiness.
        return !(SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE || !SDKContextHolder.getInstance().getCryptoKey().isUnlocked());
    }

    private void flush() {
        if (isTrackingAllowed() && this.enabled) {
            mixpanel.registerSuperPropertiesMap(superProperties);
            while (!pendingEvents.isEmpty()) {
                TrackingEvent ev = pendingEvents.remove();
                // Events with a null or empty name are removed from the queue without being sent.
                if (!TextUtils.isEmpty(ev.getName())) {
                    // Writes into the event's own properties map, so the caller's event object
                    // also gains this entry.
                    ev.getProperties().put("Kingdom", "SDK");
                    trackAsync(ev.getName(), ev.getProperties());
                }
            }
        } else {
            Logger.warn(TAG, "mixpanel is disabled or not ready for tracking");
        }
    }

    public void setContext(Context context) {
        appContext = context;
    }

    @Override
    synchronized public void track(TrackingEvent ev) {
        pendingEvents.add(ev);
        // Implicitly flush if context is non-null;
        if (appContext != null) {
            flush();
        }
    }

    @Override
    public void setSuperProperty(String key, Object value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(key, value);
        // Kept only locally; Mixpanel receives it at the next flush that passes its checks.
        superProperties.put(key, value);
    }

    @Override
    public void setSuperProperties(Map<String, Object> newProperties) {
        if (newProperties != null) {
            superProperties.putAll(newProperties);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled && isTrackingAllowed()) {
            // Identifies both event tracking and the people profile with Mixpanel's own distinct
            // id, which is also kept in token.
            mixpanel = MixpanelAPI.getInstance(appContext, "");
            token = mixpanel.getDistinctId();
            mixpanel.identify(token);
            mixpanel.getPeople().identify(token);
        }
    }

}
