/*
 * Sends the unified PIN sync broadcast with a peer's service component and notification id, then
 * collects the sync broadcasts the app sends back. sync stores the local id 160000 in default
 * preferences, broadcasts, and drains the main looper. It keeps only SYNC intents whose id differs
 * from the one sent. tearDown removes the stored id.
 */
package com.lanrilor.keymanagement.unifiedpin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnifiedPinReceiverTest {

    private static final String SYNC = "com.lanrilor.unifiedpin.intent.action.SYNC_NOTIFICATION";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("unified_pin_notification").commit();
    }

    @Test
    public void olderPeerNotificationIsAnsweredWithTheLocalOne() {
        // The peer's 150500 is below the stored 160000. The receiver therefore answers once, with
        // the local id and its own service component.
        List<Intent> answers = sync(new ComponentName("com.peer.app", "com.peer.app.PinService"), 150500);
        assertEquals(1, answers.size());
        assertEquals(160000, answers.get(0).getIntExtra("notification_id", 0));
        assertEquals(ownService(), answers.get(0).getParcelableExtra("service"));
    }

    @Test
    public void notificationFromTheAppItselfIsIgnored() {
        // When the sender is the app's own service component, no answer is sent.
        assertEquals(0, sync(ownService(), 150500).size());
    }

    private ComponentName ownService() {
        return ((UnifiedPinAppContext) app).getController().getServiceComponent(app);
    }

    private List<Intent> sync(ComponentName from, int notificationId) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("unified_pin_notification", 160000).commit();
        app.sendBroadcast(new Intent(SYNC).setPackage(app.getPackageName()).putExtra("service", from)
                .putExtra("notification_id", notificationId));
        // Draining the main looper delivers the broadcast to the receiver before the sent intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // getBroadcastIntents also holds the test's own broadcast. Dropping intents that carry
            // the sent id filters it out, which works only while the two ids differ.
            if (SYNC.equals(sent.getAction()) && sent.getIntExtra("notification_id", 0) != notificationId) {
                answers.add(sent);
            }
        }
        return answers;
    }
}
