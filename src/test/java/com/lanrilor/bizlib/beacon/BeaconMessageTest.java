/*
 * Robolectric tests of BeaconMessage. One checks the url built from the stored device services
 * host. The others feed bodies straight to onResponse and check how the status is read.
 */
package com.lanrilor.bizlib.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.beacon.WorkspaceBeacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconMessageTest {

    /**
     * A message with no beacon and no server address is enough for parsing. A null body reaches
     * onResponse as null.
     */
    private static BeaconMessage reply(String body) {
        BeaconMessage msg = new BeaconMessage(WorkspaceApp.getUserAgent(), null, null);
        msg.onResponse(body == null ? null : body.getBytes());
        return msg;
    }

    @Test
    public void beaconBuiltAsTheSenderBuildsItGoesToTheConfiguredHost() {
        WorkspacePreferences prefs = WorkspacePreferences.getInstance();
        // The address comes from preferences, so the host is stored first. The expected string
        // shows https, port 443 and the check-in path.
        prefs.setDeviceServicesHost("127.0.0.1");
        BeaconMessage msg = new BeaconMessage(WorkspaceApp.getUserAgent(), new WorkspaceBeacon(), prefs.getServerAddress());
        assertEquals("https://127.0.0.1:443/DeviceServices/airwatchbeacon.svc/checkin", msg.getServerAddress().toString());
    }

    @Test
    public void statusOneInTheResponseIsSuccess() {
        BeaconMessage msg = reply("{\"\":{\"Status\":1}}");
        assertTrue(msg.isSuccess());
        assertEquals(BeaconResponseStatusCode.SUCCESS, msg.getStatusCode());
    }

    @Test
    public void errorStatusesAndUnreadableRepliesAreNotSuccess() {
        // Each status number maps to its own code, and a body that is not JSON gives UNKNOWN
        // rather than throwing.
        assertEquals(BeaconResponseStatusCode.HTTP_PRECON_FAILED, reply("{\"\":{\"Status\":412}}").getStatusCode());
        assertEquals(BeaconResponseStatusCode.DEVICE_RECORD_INVALID, reply("{\"\":{\"Status\":-1}}").getStatusCode());
        assertEquals(BeaconResponseStatusCode.UNKNOWN, reply("not json").getStatusCode());
        assertFalse(reply(null).isSuccess());
    }
}
