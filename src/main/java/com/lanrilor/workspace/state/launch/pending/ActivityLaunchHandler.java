package com.lanrilor.workspace.state.launch.pending;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an activity directly when isUnlocked is true. Otherwise it shows SecurePinActivity and
 * holds intents until a state change decides their fate.
 */
public class ActivityLaunchHandler implements StateListener {

    private static ActivityLaunchHandler instance;
    private final Map<String, Intent> pendingIntents = new HashMap<>(1);

    private ActivityLaunchHandler() {
    }

    public synchronized static ActivityLaunchHandler getInstance() {
        if (instance == null) {
            instance = new ActivityLaunchHandler();
        }

        return instance;
    }

    boolean isUnlocked() {
        return ApplicationStateManager.getInstance().isLocked();
    }

    /**
     * If app is unlocked, start the given intent.
     * <p/>
     * if app is locked:
     * - Start SecurePinActivity
     * - Queue the given intent to be launched once unlocked (unless cancelPending is true)
     * - Cancel any previously queued intents (when cancelPending is true)
     *
     * @param context       the context used to start the activities
     * @param intent        the intent to launch
     * @param cancelPending if true, any previous queued launch intent will be cancelled, and this intent will not be queued.
     */
    public synchronized void launchOrQueue(Context context, Intent intent, boolean cancelPending) {
        if (isUnlocked()) {
            context.startActivity(intent);
        } else {
            SecurePinActivity.setStateHandler(this);
            context.startActivity(new Intent(context, SecurePinActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                    .putExtra("fragment_type", 1));
            if (!cancelPending) {
                queueIntent(intent);
            } else {
                clearPendingIntents();
            }
        }
    }

    private void queueIntent(Intent intent) {
        // Keys by action, or by the full URI when the action is blank. A later intent with the
        // same key replaces the earlier one.
        String key = intent.getAction();
        if (StringUtils.isBlank(key)) {
            key = intent.toUri(0);
        }

        pendingIntents.put(key, intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity, starts
     * these. The map is not cleared here.
     */
    public synchronized void startPendingIntents() {
        Logger.debug("ActivityLaunchHandler", "processAllPendingIntents " + pendingIntents.size());

        for (Intent pending : pendingIntents.values()) {
            pending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkspaceApp.getInstance().startActivity(pending);
            Logger.error("starting activity" + pending);
        }
    }

    public synchronized void clearPendingIntents() {
        pendingIntents.clear();
    }

    @Override
    public void onStateChanged(int applicationState) {

        switch (applicationState) {
            // State 0 launches everything queued and then drops it, so each intent starts once.
            case 0:
                startPendingIntents();
                clearPendingIntents();
                break;
            // State 2 discards queued intents without launching them. State 1 keeps them.
            case 2:
                clearPendingIntents();
                break;
        }

    }
}
