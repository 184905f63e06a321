package com.lanrilor.workspace.utility;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.workspace.intent.AwIntent;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.callback.StateChangeListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps a device action intent that arrived while the application state held it back, and hands
 * it to its processor once the state lets it through (isLocked false), exactly once.
 */
public final class PersistedIntentUtils
{
    private PersistedIntentUtils()
    {
    }

    public static void persistIntent(final Intent intent, final Context context, final AwIntent awIntent)
    {
        final ApplicationStateManager manager = ApplicationStateManager.getInstance();
        final AtomicBoolean processed = new AtomicBoolean(false);
        StateChangeListener listener = new StateChangeListener()
        {
            @Override
            public void onStateChanged(int applicationState)
            {
                if (!manager.isLocked() && processed.compareAndSet(false, true))
                {
                    manager.removeListener(this);
                    awIntent.process(context, intent);
                }
            }
        };
        manager.addListener(listener);
        // The state may have changed before the listener was added.
        listener.onStateChanged(manager.getState());
    }
}
