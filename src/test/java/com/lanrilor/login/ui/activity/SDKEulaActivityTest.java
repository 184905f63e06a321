/*
 * Opens SDKEulaActivity with EULA content stored in the SDK data model and checks how the screen
 * ends on each path. eulaScreen installs a test SDK context in the given state, stores content
 * with id 7, and builds the activity through setup. The tests check the hand-off to Launcher when
 * the SDK is idle, a cancelled result on reject, and the error dialog after accept.
 * restoreSdkContext undoes both the context and the content.
 */
package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.lanrilor.core.R;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDKEulaActivityTest {

    @After
    public void restoreSdkContext() {
        LoginTestContext.uninstall();
    }

    private static Activity eulaScreen(SDKContext.State state) {
        LoginTestContext.install(state);
        // The content is stored before the activity is built, so it is already present while setup
        // runs the lifecycle.
        new SDKDataModelImpl(RuntimeEnvironment.getApplication()).setEulaContent(new FetchEulaMessage.EulaContent(7, "<p>Terms of use</p>"));
        return Robolectric.buildActivity(SDKEulaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SDKEulaActivity.class)).setup().get();
    }

    // With the SDK idle the EULA screen hands over to the application's launch intent and closes.
    @Test
    public void withoutAnActiveSdkTheEulaHandsOverToTheAppsLaunchScreen() {
        Activity screen = eulaScreen(SDKContext.State.IDLE);
        // getNextStartedActivity removes and returns the earliest intent the activity started.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // Reject closes the screen with RESULT_CANCELED, so the splash does not continue.
    @Test
    public void rejectingTheEulaFinishesWithoutAcceptance() {
        Activity screen = eulaScreen(SDKContext.State.INITIALIZED);
        screen.findViewById(R.id.reject_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    // Accept sends the acceptance; it cannot reach a server here, so the EULA error shows and the screen stays.
    @Test
    public void anAcceptanceTheServerDoesNotConfirmShowsTheEulaErrorAndKeepsTheScreen() throws InterruptedException {
        final Activity screen = eulaScreen(SDKContext.State.INITIALIZED);
        screen.findViewById(R.id.accept_btn).performClick();
        // The wait ends on either outcome. An unexpected finish then shows up as a failed
        // assertion rather than only a timeout.
        LoginTestContext.await(() -> screen.isFinishing() || LoginTestContext.dialogMessage() != null);
        assertEquals(screen.getString(R.string.eula_error), LoginTestContext.dialogMessage());
        assertFalse(screen.isFinishing());
        // After the error, the accept button is still visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.accept_btn).getVisibility());
    }
}
