/*
 * Reads alarm rows from the alarm content URI into AlarmRecord objects and deletes alarms by name,
 * all through the context's ContentResolver. getAlarmsWhere runs a one-column equality query,
 * which getAllAlarms reuses with SttsId equal to "0"; removeAlarm filters on Name. Errors are
 * logged as warnings and not rethrown.
 */
package com.lanrilor.bizlib.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lanrilor.bizlib.alarm.AlarmRecord;
import com.lanrilor.data.content.AlarmTable;
import com.lanrilor.util.Logger;

import java.util.List;
import java.util.Vector;

public class AlarmDbAdapter {

    private Context context;

    public List<AlarmRecord> getAlarmsWhere(String whereClause, String constraint) {
        List<AlarmRecord> alarms = null;
        // A null, empty or blank constraint skips the query and returns null, not an empty list. A
        // query error returns the alarms read before it.
        if (constraint != null && !constraint.trim().equals("")) {
            alarms = new Vector<AlarmRecord>();
            Cursor cursor = null;
            try {
                ContentResolver cr = context.getContentResolver();
                String where = SqlWhereClause.equalsPlaceholder(whereClause);
                SqlWhereClause q = new SqlWhereClause(where, constraint);
                // The projection lists the nine columns that are read from each row below.
                String[] cols = { "_id", "Name", "Type", "Interval", "Signature", "Payload", "StartDate",
                        "ProfileGroupId", "SttsId" };
                cursor = cr.query(AlarmTable.alarmUri, cols, q.getWhereClause(), q.getSelectArgs(), null);
                int commandCId, commandNameCId, typeCId, hoursCId, categoryCId, actionCId, triggerTimeCId, profileGroupId;
                int roomTimestamp = -1;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each index is looked up again for every row, and each value is copied
                        // onto the record through the setter it is paired with below.
                        commandCId = cursor.getColumnIndex("_id");
                        commandNameCId = cursor.getColumnIndex("Name");
                        typeCId = cursor.getColumnIndex("Type");
                        hoursCId = cursor.getColumnIndex("Interval");
                        categoryCId = cursor.getColumnIndex("Signature");
                        actionCId = cursor.getColumnIndex("Payload");
                        triggerTimeCId = cursor.getColumnIndex("StartDate");
                        profileGroupId = cursor.getColumnIndex("ProfileGroupId");
                        roomTimestamp = cursor.getColumnIndex("SttsId");
                        AlarmRecord alarm = new AlarmRecord();
                        alarm.setId(cursor.getInt(commandCId));
                        alarm.setName(cursor.getString(commandNameCId));
                        alarm.setRequestCode(cursor.getInt(typeCId));
                        alarm.setHour(cursor.getInt(hoursCId));
                        alarm.setCategory(cursor.getString(categoryCId));
                        alarm.setAction(cursor.getString(actionCId));
                        alarm.setTriggerTime(cursor.getLong(triggerTimeCId));
                        alarm.setFlags(cursor.getInt(roomTimestamp));
                        alarm.setType(cursor.getInt(profileGroupId));
                        alarms.add(alarm);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                Logger.warn("DB Error while querying for alarms " + e.toString());
            }
        }
        return alarms;
    }

    public List<AlarmRecord> getAllAlarms() {
        // The constraint "0" is never blank, so the result is always a list, possibly empty, and
        // never null.
        return getAlarmsWhere("SttsId", "0");
    }

    /**
     * Deletes every row whose Name equals the given name. Returns false only when the resolver
     * call throws, and true even when no row matched.
     */
    public boolean removeAlarm(String commandName) {
        boolean didRemove = true;
        try {
            ContentResolver cr = context.getContentResolver();
            SqlWhereClause q = new SqlWhereClause(SqlWhereClause.equalsPlaceholder("Name"), commandName);
            cr.delete(AlarmTable.alarmUri, q.getWhereClause(), q.getSelectArgs());
        } catch (Exception e) {
            Logger.warn("Exception while removing completed alarm.");
            didRemove = false;
        }
        return didRemove;
    }
}
