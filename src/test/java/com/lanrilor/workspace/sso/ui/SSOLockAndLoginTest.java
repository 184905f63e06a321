/*
 * Checks the SSO login and lock screens against the application state. setAppState lets queued
 * state work finish, then writes the state straight into ApplicationStateManager's private field.
 * While the state is 0, the login screen does not show its flipper and waits. After updateState
 * moves the state to 1, the screen starts itself again with the same dialog_type and finishes. The
 * lock screen resets the workspace exit mode to 0 and starts the launcher in a new task with the
 * personal extra.
 */
package com.lanrilor.workspace.sso.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SSOLockAndLoginTest {

    /**
     * The empty task on the ApplicationStateManager queue waits up to five seconds for work queued
     * before it, and the main looper is then idled, so that earlier start work has had its turn
     * before the value is written.
     */
    private static void setAppState(int value) throws Exception {
        TaskQueueManager.getInstance().submit("ApplicationStateManager", new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Field state = ApplicationStateManager.class.getDeclaredField("state");
        state.setAccessible(true);
        ((AtomicInteger) state.get(ApplicationStateManager.getInstance())).set(value);
    }

    /**
     * The action is the login class name plus ".action.DISPLAY_SSO_LOGIN_ACTIVITY"; dialog_type 2
     * is expected to carry over when the screen relaunches.
     */
    private static Intent loginIntent() {
        return new Intent(SSOLoginActivity.class.getName() + ".action.DISPLAY_SSO_LOGIN_ACTIVITY")
                .setClass(RuntimeEnvironment.getApplication(), SSOLoginActivity.class).putExtra("dialog_type", 2);
    }

    @Test
    public void loginWaitsOnTheSplashWhileLockedAndReopensItselfOnceTheStateIsSet() throws Exception {
        setAppState(0);
        SSOLoginActivity screen = Robolectric.buildActivity(SSOLoginActivity.class, loginIntent()).setup().get();
        // No viewFlipper means the login layout was not inflated while the state is 0.
        assertNull(screen.findViewById(R.id.viewFlipper));
        // After two seconds in state 0, the screen is still waiting and has not finished.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(screen.isFinishing());

        Method updateState = ApplicationStateManager.class.getDeclaredMethod("updateState", int.class);
        updateState.setAccessible(true);
        // Goes through updateState rather than the field, unlike setAppState, so that the waiting
        // screen reacts.
        updateState.invoke(ApplicationStateManager.getInstance(), 1);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(SSOLoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(2, again.getIntExtra("dialog_type", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lockClearsExitModeAndRelaunchesTheLauncherInANewTask() throws Exception {
        // State 0: the app-wrapper store refuses writes instead of reaching the blocked key store.
        setAppState(0);
        // Exit mode is set to 1 before the lock so the test can see it cleared.
        WorkspacePreferences.getInstance().setWorkspaceExitMode(1);
        Activity lock = Robolectric.setupActivity(SSOLockActivity.class);
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("personal"));
        // The new-task flag is tested as a bit mask because other flags may also be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(lock.isFinishing());
        assertEquals(0, WorkspacePreferences.getInstance().getWorkspaceExitMode());
    }
}
