/*
 * Maps a numeric group id to the compliance tasks that group runs and builds a new list on every
 * call. Enrollment and compromise tasks are created fresh from the context, while the
 * offline-access task comes from its getInstance accessor.
 */
package com.lanrilor.core.compliance;

import android.content.Context;

import com.lanrilor.core.compliance.task.CompromisedProtectionTask;
import com.lanrilor.core.compliance.task.EnrollmentStatusTask;
import com.lanrilor.core.compliance.task.OfflineAccessTask;

import java.util.ArrayList;
import java.util.List;

public final class ComplianceTaskFactory {
    static List<ComplianceTask> createTasks(int groupId, Context context) {
        List<ComplianceTask> list = new ArrayList<>();
        // Group 9 gets all three tasks, 10 only enrollment status, and 12 the compromise and
        // offline tasks. Any other id returns an empty list, never null.
        switch (groupId) {
            case 9:
                list.add(new EnrollmentStatusTask(context));
                list.add(new CompromisedProtectionTask(context));
                list.add(OfflineAccessTask.getInstance(context));
                break;
            case 10:
                list.add(new EnrollmentStatusTask(context));
                break;
            case 12:
                list.add(new CompromisedProtectionTask(context));
                list.add(OfflineAccessTask.getInstance(context));
                break;
        }
        return list;
    }
}
