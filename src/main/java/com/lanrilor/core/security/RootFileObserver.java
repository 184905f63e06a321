/*
 * Watches one path for changes. On any event it starts a compromise-protection task through the
 * compliance manager.
 */
package com.lanrilor.core.security;

import android.content.Context;
import android.os.FileObserver;

import com.lanrilor.core.compliance.ComplianceManager;
import com.lanrilor.core.compliance.task.CompromisedProtectionTask;
import com.lanrilor.sdk.context.SDKContextHolder;

public class RootFileObserver extends FileObserver {

    public RootFileObserver (String path) {
        super(path, MODIFY | ATTRIB | CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE | DELETE_SELF | MOVE_SELF ); //Monitors all modifying actions
    }

    @Override
    public void onEvent(int event, String path) {
        // The event type and path are ignored. The context is fetched at event time, and if none
        // is set yet, the event is dropped. Each event builds its own task, so a burst of changes
        // triggers several checks.
        Context context = SDKContextHolder.getInstance().getContext();
        if (context != null)
            ComplianceManager.INSTANCE.executeTask((new CompromisedProtectionTask(context)));
    }
}
