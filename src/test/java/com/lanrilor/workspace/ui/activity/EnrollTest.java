/*
 * Robolectric tests that drive EnrollActivity by filling its server URL and group ID fields and
 * clicking enroll, then check the field errors and the dialog that follows a real connection
 * attempt on loopback. They also feed a hand-written server reply to EnrollmentStepLauncher to
 * check the welcome screen it opens, and check the enrolled screen. submit builds a new activity
 * for each call. dialogAfterConnectionTest then polls the main looper until the "please wait"
 * progress dialog is replaced or shows another message.
 */
package com.lanrilor.workspace.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.DisplayWelcomeMessage;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

    /**
     * Builds and sets up a new activity, then types both values and clicks enroll, so every test
     * starts from fresh fields. The tests read the field errors right after this returns, so
     * validation is expected to happen within the click.
     */
    private EnrollActivity submit(String server, String groupId) {
        EnrollActivity enroll = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        ((EditText) enroll.findViewById(R.id.enroll_url_text)).setText(server);
        ((EditText) enroll.findViewById(R.id.enroll_token_text)).setText(groupId);
        enroll.findViewById(R.id.enroll_btn).performClick();
        return enroll;
    }

    @Test
    public void emptyServerUrlGivesTheServerAndGroupIdError() {
        // An empty URL with a group ID puts the shared message on the URL field only.
        EnrollActivity enroll = submit("", "group1");
        String expected = enroll.getString(R.string.server_gid_required);
        assertEquals(expected, String.valueOf(((EditText) enroll.findViewById(R.id.enroll_url_text)).getError()));
        assertNull(((EditText) enroll.findViewById(R.id.enroll_token_text)).getError());
    }

    @Test
    public void emptyGroupIdGivesTheErrorOnTheGroupIdField() {
        // In the reverse case the same message goes on the group ID field, and the URL field keeps
        // no error.
        EnrollActivity enroll = submit("127.0.0.1", "");
        String expected = enroll.getString(R.string.server_gid_required);
        assertEquals(expected, String.valueOf(((EditText) enroll.findViewById(R.id.enroll_token_text)).getError()));
        assertNull(((EditText) enroll.findViewById(R.id.enroll_url_text)).getError());
    }

    /**
     * Assumes the latest dialog right after submit is the progress dialog showing please_wait. It
     * polls up to 100 rounds of 100 ms, about ten seconds. The sleep gives the background
     * connection time, and idleMainLooper runs what it posted to the main thread. If the bound
     * runs out, the latest dialog is returned anyway and the caller's assertion decides.
     */
    private Dialog dialogAfterConnectionTest(String server) throws Exception {
        submit(server, "group1");
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        String pleaseWait = RuntimeEnvironment.getApplication().getString(R.string.please_wait);
        // String.valueOf turns the message CharSequence into a String, since String.equals is
        // false for any CharSequence that is not a String.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == waiting && pleaseWait.equals(String.valueOf(shadowOf(waiting).getMessage())); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void submitWithAReachableLoopbackServerGoesOnToAuthentication() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered with 200 and no body (length -1), then closed.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        server.start();
        try {
            Dialog progress = dialogAfterConnectionTest("http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.authentication_in_progress),
                    String.valueOf(shadowOf((ProgressDialog) progress).getMessage()));
        } finally {
            // Stopping in finally with no delay releases the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void submitWithAnUnreachableServerShowsTheConnectionError() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes the socket at once, so connecting to it is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Dialog error = dialogAfterConnectionTest("http://127.0.0.1:" + closedPort);
        // The message of this error dialog is read from the platform message view, not through a
        // ProgressDialog shadow.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_in_connecting_to_host_please_try_again),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void welcomeStepOpensTheWelcomeScreenWithTheServersTexts() {
        EnrollActivity enroll = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        BaseEnrollmentMessage reply = new DisplayWelcomeMessage("http://127.0.0.1/enroll", "s1");
        // The session ID in the reply header (s2) differs from the one given to the constructor
        // (s1), so the final check shows which one is passed on.
        reply.onResponse(("{\"Header\":{\"SessionId\":\"s2\",\"Mode\":0},\"Status\":{\"Code\":1,\"Notification\":\"\"},"
                + "\"NextStep\":{\"Type\":15,\"WelcomeMessageHeader\":\"Hello\",\"WelcomeMessage\":\"<b>Read me</b>\"}}").getBytes());
        EnrollmentStepLauncher.launchStep(enroll, "http://127.0.0.1/enroll", reply.parseResponse());
        Intent next = shadowOf(enroll).getNextStartedActivity();
        assertTrue(enroll.isFinishing());
        // The started intent may name no component, so it is resolved through the package manager
        // to find the activity that would handle it.
        Intent resolved = new Intent(next).setComponent(next.resolveActivity(enroll.getPackageManager()));
        assertEquals(DisplayWelcomeMessageActivity.class.getName(), resolved.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(DisplayWelcomeMessageActivity.class, resolved).setup().get();
        assertEquals("Hello", ((TextView) welcome.findViewById(R.id.enrollment_message_header)).getText().toString());
        // The body's bold tags do not appear in the shown text.
        assertEquals("Read me", ((TextView) welcome.findViewById(R.id.enrollment_message_body)).getText().toString());
        assertEquals("s2", resolved.getStringExtra("SessionId"));
    }

    @Test
    public void agentEnrolledScreenNamesTheCompanyAndClosesOnOk() {
        // Built with no intent, the screen must still name the company, and its OK button must
        // finish it.
        Activity done = Robolectric.buildActivity(AgentEnrolledActivity.class).setup().get();
        String company = done.getString(R.string.company_name);
        assertTrue(((TextView) done.findViewById(R.id.already_enrolled_txt)).getText().toString().contains(company));
        done.findViewById(R.id.ok).performClick();
        assertTrue(done.isFinishing());
    }
}
