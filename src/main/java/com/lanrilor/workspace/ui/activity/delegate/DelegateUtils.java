/*
 * Chooses the ActivityDelegate an activity should use from the application lock state. When the
 * state is not ready, it returns a SplashWaitDelegate that waits for the state to settle;
 * otherwise it returns the caller's delegate or one that fetches a token first.
 */
package com.lanrilor.workspace.ui.activity.delegate;

import android.app.Activity;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.callback.StateChangeListener;

public class DelegateUtils {

    /**
     * Same as the three-argument form with restartFlag false.
     */
    public static ActivityDelegate attachDelegate(Activity activity, ActivityDelegate delegate) {
        return attachDelegate(activity, delegate, false);
    }

    public static ActivityDelegate attachDelegate(Activity activity, ActivityDelegate delegate, boolean restartFlag) {
        SplashWaitDelegate defaultDelegate = new SplashWaitDelegate(activity, restartFlag);
        // The splash is built before the check because resolveLockState may register it as a state
        // listener as a side effect. Only in state 0 is that registered instance returned.
        int state = resolveLockState(defaultDelegate);
        switch (state) {
            case 0:
                Logger.debug("DelegateUtils", "UN_INIT");
                delegate = defaultDelegate;
                break;
            case 1:
                Logger.debug("DelegateUtils", "UNLOCK");
                break;
            case 2:
                //this one fetches a token before continuing
                delegate = new SplashWaitDelegate(activity, restartFlag, true);
                Logger.debug("DelegateUtils", "LOCKED");
                break;
            default:
                Logger.debug("DelegateUtils", "DEFAULT");
                break;
        }
        return delegate;
    }

    /**
     * Returns 0 when the listener was registered because the application state is not initialised yet,
     * 1 when the state manager reports true for {@code isLocked()}, otherwise 2.
     */
    public static int resolveLockState(StateChangeListener loadListener) {
        int state;
        if (ApplicationStateManager.getInstance().addListenerWhenUnlocked(loadListener)) {
            state = 0;
        } else if (ApplicationStateManager.getInstance().isLocked()) {
            state = 1;
        } else {
            state = 2;
        }
        return state;
    }
}
