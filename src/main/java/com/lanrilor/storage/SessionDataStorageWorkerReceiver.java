/*
 * Holds the session snapshot inside the extras of an alarm PendingIntent kept by the system's
 * AlarmManager, and turns each firing back into holder data. updateAlarm rearms the alarm about 50
 * seconds out with a new snapshot, or cancels it when the snapshot is empty. When the alarm fires,
 * the receiver passes the snapshot to finishRetrieval and rearms with the same data. This cycle
 * repeats while any bundle remains.
 */
package com.lanrilor.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.RestrictTo;

import com.lanrilor.util.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SessionDataStorageWorkerReceiver extends BroadcastReceiver {

    private Context context = null;

    static PendingIntent getExistingAlarmIntent(Context context) {
        // PendingIntent matching ignores extras, so this finds the single alarm by action,
        // component and request code 0, whatever snapshot is passed.
        return PendingIntent.getBroadcast(context, 0, buildAlarmIntent(context, SessionDataStorageService.snapshotData()),
                PendingIntent.FLAG_NO_CREATE);
    }

    static void scheduleAlarm(Context context, PendingIntent pendingIntent) {
        // The retrieval is marked pending before the alarm is set, so a reader arriving before the
        // receiver runs waits rather than seeing an empty map.
        SessionDataStorageService.startRetrieval();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1L, pendingIntent);
    }

    static void updateAlarm(Context context, Bundle data) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, buildAlarmIntent(context, data),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (data.size() > 0) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 50000L, pendingIntent);
        } else {
            // Cancel the alarm and the PendingIntent itself
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups, such as
            // hasPendingAlarm, return null.
            pendingIntent.cancel();
        }
    }

    private void onAlarmSessionData(Intent intent) {
        Logger.debug(SessionDataStorageWorkerReceiver.class.getSimpleName(), "onAlarmSessionData");
        Bundle data = intent.getParcelableExtra("data");
        SessionDataStorageService.finishRetrieval(data);
        updateAlarm(context.getApplicationContext(), data);
    }

    public static ComponentName getComponent(Context context) {
        return new ComponentName(context.getApplicationContext(), SessionDataStorageWorkerReceiver.class);
    }

    private static Intent buildAlarmIntent(Context context, Bundle data) {
        Intent intent = new Intent("com.lanrilor.storage.intent.action.ALARM_SESSION_DATA").setComponent(getComponent(context));
        intent.putExtra("data", data);
        return intent;
    }

    public static boolean hasPendingAlarm(Context context) {
        // The null extras do not affect the match, for the same reason as in
        // getExistingAlarmIntent.
        return PendingIntent.getBroadcast(context, 0, buildAlarmIntent(context, null),
                PendingIntent.FLAG_NO_CREATE) != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent != null) {
            this.context = context;
            String action = intent.getAction();
            if ("com.lanrilor.storage.intent.action.ALARM_SESSION_DATA".equals(action)) {
                onAlarmSessionData(intent);
            }
        }
    }
}
