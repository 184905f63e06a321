/*
 * Opens settings and PIN screens and checks what they show. Each screen is set up, then the main
 * looper is idled ten times, 50 ms apart, so that work posted back from other threads reaches the
 * screen before the visible texts are gathered from the view tree. The PIN tests choose the screen
 * variant with the fragment_type extra. Value 1 shows the enter-passcode screen with a Forgot pin
 * link, and 4 shows the new and confirm passcode fields.
 */
package com.lanrilor.workspace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.settings.troubleshoot.DeviceStatusActivity;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceSettingsTest {

    /**
     * Walks the tree depth first and adds the text of every shown TextView to out, including
     * buttons and edit fields since they extend TextView, then returns out.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Waits about half a second in all; a null intent lets Robolectric build its default start
     * intent.
     */
    private static <T extends Activity> T open(Class<T> c, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    @Test
    public void editPreferencesShowsItsEntries() throws Exception {
        Activity prefs = open(EditPreferences.class, null);
        List<String> shown = texts(prefs.getWindow().getDecorView(), new ArrayList<String>());
        // When an entry is missing, the assertion message lists everything that was found.
        assertTrue(shown.toString(), shown.contains("App hiding") && shown.contains("Device status") && shown.contains("User details"));
    }

    @Test
    public void profileActivityShowsItsProfileList() throws Exception {
        ProfileActivity profiles = open(ProfileActivity.class, null);
        ExpandableListView list = profiles.findViewById(android.R.id.list);
        assertNotNull(list.getExpandableListAdapter());
    }

    @Test
    public void deviceStatusShowsTheLogScreen() throws Exception {
        DeviceStatusActivity status = open(DeviceStatusActivity.class, null);
        assertEquals(status.getString(R.string.device_status_logs), status.getTitle().toString());
        // The screen's content is a fragment found under the awsdk_open_source_fragment id.
        assertNotNull(status.getFragmentManager().findFragmentById(R.id.awsdk_open_source_fragment));
    }

    @Test
    public void securePinOpensTheEnterPasscodeScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurePinActivity.class).putExtra("fragment_type", 1);
        Activity pin = open(SecurePinActivity.class, intent);
        assertTrue(texts(pin.getWindow().getDecorView(), new ArrayList<String>()).contains("Forgot pin"));
    }

    @Test
    public void securePinRejectsANewPinThatTheConfirmationDoesNotMatch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurePinActivity.class).putExtra("fragment_type", 4);
        Activity pin = open(SecurePinActivity.class, intent);
        EditText newPin = pin.findViewById(R.id.set_new_passcode);
        // Both PINs have six digits and differ only in the last one, so they fail to match.
        newPin.setText("135792");
        ((EditText) pin.findViewById(R.id.set_confirm_passcode)).setText("135790");
        pin.findViewById(R.id.submit).performClick();
        assertEquals(pin.getString(R.string.toast_msg_passcode_no_match), String.valueOf(newPin.getError()));
        // After a mismatch, the error sits on the new-PIN field and that field is cleared.
        assertEquals("", newPin.getText().toString());
    }
}
