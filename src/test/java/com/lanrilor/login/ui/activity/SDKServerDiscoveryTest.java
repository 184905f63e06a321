/*
 * Drives the server discovery screens with a test SDK context in INITIALIZED state, installed
 * before each test and removed after. The tests check three things. Next on the server URL screen
 * shows only when both fields have text. Details handed back with an empty group id raise the
 * group-id dialog. An email whose lookup fails opens SDKServerURLActivity for a result.
 */
package com.lanrilor.login.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.lanrilor.core.AppResources;
import com.lanrilor.core.R;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SDKServerDiscoveryTest {

    @Before
    public void sdkContext() {
        LoginTestContext.install(SDKContext.State.INITIALIZED);
    }

    @After
    public void restoreSdkContext() {
        LoginTestContext.uninstall();
    }

    /**
     * setup runs create, start and resume. The controller is returned so a test can drive further
     * lifecycle steps.
     */
    private static ActivityController<SDKServerURLActivity> serverUrlScreen() {
        return Robolectric.buildActivity(SDKServerURLActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SDKServerURLActivity.class)).setup();
    }

    private static AWInputField field(Activity activity, int id) {
        return (AWInputField) activity.findViewById(id);
    }

    /**
     * Asserting visibility first makes a hidden Next fail clearly instead of clicking a view that
     * does nothing. The looper is then drained so work posted by the click runs.
     */
    private static void next(AWNextActionView nextAction) {
        assertEquals(View.VISIBLE, nextAction.getVisibility());
        nextAction.findViewById(R.id.accept_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    // The server URL screen offers Next only while neither field is empty.
    @Test
    public void nextAppearsOnlyOnceServerUrlAndGroupIdAreFilled() {
        Activity screen = serverUrlScreen().get();
        AWNextActionView nextAction = (AWNextActionView) screen.findViewById(AppResources.IdResources.nextAction);
        field(screen, AppResources.IdResources.serverUrlInput).getEditText().setText("https://127.0.0.1");
        // The main looper is advanced one second, so work posted after the text change, delayed or
        // not, runs before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With only the server URL filled in, Next stays invisible.
        assertEquals(View.INVISIBLE, nextAction.getVisibility());
        field(screen, AppResources.IdResources.groupIdInput).getEditText().setText("staff");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, nextAction.getVisibility());
    }

    // Details handed back by another screen are validated, and an empty group ID gets the code's message.
    @Test
    public void aHandedInServerWithoutGroupIdShowsTheGroupIdError() {
        ActivityController<SDKServerURLActivity> controller = serverUrlScreen();
        Intent result = new Intent().putExtra("server_url", "https://127.0.0.1").putExtra("group_id", "");
        // The result is delivered directly with request code 2 and RESULT_OK, carrying a URL and
        // an empty group id.
        controller.get().onActivityResult(2, Activity.RESULT_OK, result);
        // The pause and resume cycle that follows a returned result is what brings up the
        // validation dialog checked next.
        controller.pause().resume().postResume();
        assertEquals(controller.get().getString(AppResources.ComplianceErrorCodes.groupIdRequired), LoginTestContext.dialogMessage());
    }

    // The email screen submits a valid address; the lookup cannot reach a server, so manual entry opens for request 5.
    @Test
    public void anEmailWhoseLookupFailsFallsBackToManualServerEntry() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(SDKEmailValidationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SDKEmailValidationActivity.class)).setup().get();
        AWNextActionView nextAction = (AWNextActionView) screen.findViewById(R.id.header_action);
        // The address has a valid form, so the lookup is attempted.
        field(screen, R.id.email_field).getEditText().setText("user@example.com");
        next(nextAction);
        final ShadowActivity shadow = shadowOf(screen);
        LoginTestContext.await(() -> shadow.peekNextStartedActivityForResult() != null || LoginTestContext.dialogMessage() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(SDKServerURLActivity.class.getName(), started.intent.getComponent().getClassName());
        // Manual entry is started for result with request code 5.
        assertEquals(5, started.requestCode);
    }
}
