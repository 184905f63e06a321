/*
 * Cancels scheduled alarms through AlarmManager and removes their records from the alarm store.
 * cancelAlarm rebuilds the broadcast PendingIntent from the receiver class, action and request
 * code, cancels it, and then removes the stored record by name. cancelAll walks every stored
 * record and cancels each one, using the record's type as the request code.
 */
package com.lanrilor.bizlib.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.db.AlarmDbAdapter;
import com.lanrilor.util.Logger;

import java.util.List;

public class AlarmCanceller {
    private int requestCodeBase = 100000;
    protected AlarmDbAdapter alarmStore;

    public AlarmCanceller(Context context, AlarmDbAdapter alarmStore) {
        this.alarmStore = alarmStore;
    }

    public boolean cancelAll(Context context, Class<? extends BroadcastReceiver> requestReceiver) {
        List<AlarmRecord> alarms = alarmStore.getAllAlarms();
        if (alarms != null) {
            try {
                for (AlarmRecord alarm : alarms) {
                    if (!cancelAlarm(alarm.getType(), alarm.getName(), context, requestReceiver)) {
                        Logger.warn("Unable to delete alarm " + alarm.getId() + "," + alarm.getName());
                    }
                    alarmStore.removeAlarm(alarm.getName());
                }
            } catch (Exception e) {
                Logger.warn("Error while cancelling all pending alarms " + e.toString());
            }
        }
        return false;
    }

    public boolean cancelAlarm(int requestCode, String alarmName, Context context, Class<? extends BroadcastReceiver> receiver) {
        boolean result = true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            Intent intent = new Intent(context, receiver);
            intent.setAction("com.lanrilor.agent.alarm");
            intent.putExtra("alarm_name", alarmName);
            intent.putExtra("alarm_id", requestCode);
            Logger.debug("Receiver cancelling alarm " + alarmName + ", " + requestCode);
            // PendingIntent matching ignores extras, so the receiver component, action and request
            // code decide which pending broadcast is cancelled.
            PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            manager.cancel(sender);
        } catch (Exception e) {
            result = false;
            Logger.warn("Error while cancelling alarm for " + alarmName + " " + e.toString());
        }
        // Runs after the catch, so the record is removed whether or not cancellation succeeded;
        // the result reflects only the cancel step.
        alarmStore.removeAlarm(alarmName);
        return result;
    }
}
