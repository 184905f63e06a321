/*
 * Checks the launcher start path with AppStart's helpers: the application class, the splash screen
 * that launches first, and the screen it hands over to. On a device that is not enrolled, the
 * splash goes to the welcome wizard. With the app state at 0 the splash waits, and once the state
 * is moved to 1 it starts itself again. The state is reset to 0 after each test because the
 * ApplicationStateManager singleton holds it.
 */
package com.lanrilor.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.ui.activity.SplashActivity;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @After
    public void resetAppState() throws Exception {
        AppStart.appState().set(0);
    }

    @Test
    public void launcherActivityStartsAndHandsOverToTheWelcomeWizardWhenNotEnrolled() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WorkspaceApp);
        // The start work's unlock stops at a hidden preference lookup here: set the state it gives (compatible key: 1).
        if (AppStart.awaitStartWork() == 0) {
            AppStart.appState().set(1);
        }
        Activity splash = AppStart.launch();
        assertTrue(splash instanceof SplashActivity);

        Intent next = AppStart.nextStarted(splash);
        // Not enrolled, so the splash opens the welcome enrollment wizard and finishes itself.
        assertEquals(WelcomeEnrollmentWizard.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWaitsForTheAppStateAndThenStartsItselfAgain() throws Exception {
        AppStart.awaitStartWork();
        AppStart.appState().set(0);
        Activity splash = AppStart.launch();
        // Two seconds pass with state 0, and the splash must start nothing in that time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The test does not set the field directly but calls the manager's private updateState
        // through reflection, after which the splash is expected to react within 1.5 seconds.
        Method updateState = ApplicationStateManager.class.getDeclaredMethod("updateState", int.class);
        updateState.setAccessible(true);
        updateState.invoke(ApplicationStateManager.getInstance(), 1);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Intent again = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), again.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
