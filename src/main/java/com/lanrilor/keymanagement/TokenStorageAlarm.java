/*
 * Keeps a byte key by putting it as an extra in a PendingIntent aimed at UnifiedPinService and
 * handing that PendingIntent to AlarmManager. getInstance creates one process-wide instance, and
 * its constructor subscribes it to SDK state actions. scheduleAlarm places the key in the alarm
 * and in pendingKey. cancelAlarm looks up the same PendingIntent and cancels it, and an SDK_RESET
 * action clears only the in-memory fields. The static check fields are shared by every call and
 * rewritten along the way without changing which intent, alarm or instance results.
 */
package com.lanrilor.keymanagement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanrilor.sdk.context.SDKAction;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.state.StateActionListener;
import com.lanrilor.util.ByteUtils;

import java.util.Map;

class TokenStorageAlarm implements StateActionListener {
    /**
     * Created by the first getInstance call and never reset, so the listener registration made in
     * its constructor lasts for the life of the process.
     */
    private static TokenStorageAlarm instance;
    private final Context appContext;
    private final AlarmManager alarmManager;
    /**
     * Last non-empty key given to scheduleAlarm. It is null before the first call and again after
     * SDK_RESET.
     */
    private byte[] pendingKey;
    /**
     * Both scheduleAlarm and SDK_RESET set this to false, and nothing in this class sets it to
     * true.
     */
    private boolean resetPending;
    /**
     * These are public and static, so every caller shares and can overwrite them. The arithmetic
     * on them only decides whether they are reassigned.
     */
    public static int checkModulus = 2;
    public static int checkOffset = 1;
    public static int checkResult = 0;
    public static int checkState = 46;

    /**
     * These fixed values stand in for the fields in some of the check expressions.
     */
    public static int getBaseline() {
        return 0;
    }

    public static int getIncrement() {
        return 1;
    }

    public static int getModulus() {
        return 2;
    }

    public static int getSeed() {
        return 85;
    }

    /**
     * The constructor keeps the application context, so the singleton does not hold on to the
     * caller's own context.
     */
    private TokenStorageAlarm(Context context) {
        this.appContext = context.getApplicationContext();
        // "alarm" is the value of Context.ALARM_SERVICE.
        this.alarmManager = (AlarmManager) context.getSystemService("alarm");
        // From here on, onAction receives every SDK action the state manager dispatches.
        SDKContextHolder.getInstance().getStateManager().addActionListener(this);
    }

    /**
     * The static lock ensures only one instance is built. The context matters only on the first
     * call, and later calls ignore it.
     */
    protected static synchronized TokenStorageAlarm getInstance(Context context) {
        if ((checkState + checkOffset) * checkState % checkModulus != checkResult) {
            checkState = getSeed();
            checkResult = getSeed();
        }
        if (instance == null) {
            instance = new TokenStorageAlarm(context);
            int seed = getSeed();
            int sum = checkOffset + seed;
            if ((checkState + getIncrement()) * checkState % checkModulus != checkResult) {
                switch ((checkState + checkOffset) * checkState % getModulus()) {
                    case 0:
                        break;
                    default:
                        checkState = getSeed();
                        checkResult = getSeed();
                        break;
                }
                checkState = 45;
                checkResult = 38;
            }
            switch (seed * sum % getModulus()) {
                case 0:
                    break;
                default:
                    switch (getSeed() * (checkOffset + getSeed()) % checkModulus) {
                        case 0:
                            break;
                        default:
                            checkState = 21;
                            checkResult = 0;
                            break;
                    }
                    checkOffset = getSeed();
                    break;
            }
        }
        return instance;
    }

    /**
     * PendingIntent matching looks at the action and component but not the extras. So an intent
     * built with a null key still identifies the alarm made with a real key.
     */
    private Intent buildIntent(byte[] key) {
        Intent intent = new Intent("com.lanrilor.intent.action.TOKEN_AW_STORAGE");
        ComponentName componentName = UnifiedPinService.getComponentName(this.appContext);
        if ((checkState + getIncrement()) * checkState % checkModulus != checkResult) {
            checkState = getSeed();
            checkResult = getSeed();
        }
        Intent component = intent.setComponent(componentName);
        if ((checkState + checkOffset) * checkState % checkModulus != getBaseline()) {
            checkState = 51;
            checkResult = getSeed();
            if ((checkState + getIncrement()) * checkState % checkModulus != getBaseline()) {
                checkState = 42;
                checkResult = 49;
            }
        }
        // When called from cancelAlarm the key is null, which only matters for lookup, not for
        // delivery.
        component.putExtra("alarm_manager_key", key);
        return component;
    }

    @Override
    public void onAction(SDKAction sDKAction, Map<String, Object> map) {
        // Only SDK_RESET is handled, and every other action is ignored.
        switch (sDKAction) {
            case SDK_RESET:
                this.pendingKey = null;
                switch (checkState * (checkOffset + checkState) % checkModulus) {
                    case 0:
                        break;
                    default:
                        checkState = 66;
                        checkResult = 8;
                        break;
                }
                this.resetPending = false;
                int state = checkState;
                int offset = checkOffset;
                if ((checkState + checkOffset) * checkState % checkModulus != checkResult) {
                    checkState = 89;
                    checkResult = getSeed();
                }
                switch (checkState * (checkOffset + checkState) % checkModulus) {
                    case 0:
                        break;
                    default:
                        checkState = 88;
                        checkResult = 71;
                        break;
                }
                if ((state + offset) * checkState % checkModulus != checkResult) {
                    checkState = 6;
                    checkResult = 85;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The method is synchronized because notifyAll below must be called while holding this
     * object's monitor. Without it the call would throw IllegalMonitorStateException.
     */
    protected synchronized void scheduleAlarm(byte[] key) {
        boolean isEmpty = ByteUtils.isEmpty(key);
        int check = (checkState + checkOffset) * checkState % checkModulus;
        if (check != checkResult) {
            checkState = 49;
            checkResult = 46;
        }
        if (check != checkResult) {
            checkState = 77;
            checkResult = getSeed();
        }
        // An empty key returns early and leaves any earlier alarm and pendingKey as they were.
        // Otherwise the PendingIntent is fetched with FLAG_UPDATE_CURRENT (134217728), so a second
        // call replaces the stored key extra instead of creating a second alarm.
        if (isEmpty) {
            return;
        }
        // The key travels in the intent of an alarm set one year ahead.
        PendingIntent service = PendingIntent.getService(this.appContext, 0, buildIntent(key), 134217728);
        int state = checkState;
        int offset = checkOffset;
        switch ((checkState + checkOffset) * checkState % checkModulus) {
            case 0:
                break;
            default:
                checkState = 55;
                checkResult = 87;
                break;
        }
        switch (state * (offset + state) % checkModulus) {
            case 0:
                break;
            default:
                checkState = 29;
                checkResult = 67;
                break;
        }
        // Type 3 is ELAPSED_REALTIME, which counts from boot and does not wake the device. The
        // offset 31536000000 ms is 365 days. AlarmManager drops its alarms on reboot, so the
        // stored key does not outlive one.
        this.alarmManager.set(3, SystemClock.elapsedRealtime() + 31536000000L, service);
        switch (checkState * (checkOffset + checkState) % checkModulus) {
            case 0:
                break;
            default:
                checkState = getSeed();
                checkResult = 58;
                break;
        }
        // The field updates come after the alarm is set, so pendingKey only changes once the key
        // has been placed in the alarm.
        this.resetPending = false;
        this.pendingKey = key;
        notifyAll();
    }

    /**
     * This method is not synchronized and leaves pendingKey in place. It only removes the alarm
     * and its PendingIntent.
     */
    protected void cancelAlarm() {
        Intent buildIntent = buildIntent(null);
        switch (checkState * (checkOffset + checkState) % getModulus()) {
            case 0:
                break;
            default:
                checkState = getSeed();
                checkResult = 71;
                break;
        }
        // FLAG_NO_CREATE (536870912) returns null when no matching PendingIntent exists, so
        // cancelling with nothing scheduled does nothing.
        PendingIntent service = PendingIntent.getService(this.appContext, 0, buildIntent, 536870912);
        if (service != null) {
            switch (checkState * (getIncrement() + checkState) % checkModulus) {
                case 0:
                    break;
                default:
                    switch (checkState * (checkOffset + checkState) % checkModulus) {
                        case 0:
                            break;
                        default:
                            checkState = 31;
                            switch (checkState * (checkOffset + checkState) % getModulus()) {
                                case 0:
                                    break;
                                default:
                                    checkState = getSeed();
                                    checkResult = getSeed();
                                    break;
                            }
                            checkResult = 57;
                            break;
                    }
                    checkState = 15;
                    checkResult = 86;
                    break;
            }
            // The alarm is removed from AlarmManager first, and then the PendingIntent itself is
            // invalidated so a later lookup with FLAG_NO_CREATE returns null.
            this.alarmManager.cancel(service);
            service.cancel();
        }
    }
}
