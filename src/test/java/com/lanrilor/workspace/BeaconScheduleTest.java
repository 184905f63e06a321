/*
 * Checks how AWService schedules the device beacon: one when the service is created, another after
 * each thirty minutes of main-looper time, none when the device is not enrolled, and an early one
 * after a passcode change. Beacons are counted from log lines under the LanriLor_BeaconSender tag.
 * Counting happens only after a no-op task on the background submitter has finished, so that work
 * submitted before it has had its turn.
 */
package com.lanrilor.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.lanrilor.task.BackgroundTaskSubmitter;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BeaconScheduleTest {

    /**
     * Counts log entries that start with "Sending beacon message". The log is not cleared between
     * calls, so within a test the count is cumulative: 1 after creation, 2 after the next
     * interval.
     */
    private static int beaconsBuilt() throws Exception {
        BackgroundTaskSubmitter.submit(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        int built = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanriLor_BeaconSender")) {
            built += item.msg.startsWith("Sending beacon message") ? 1 : 0;
        }
        return built;
    }

    @Test
    public void serviceStartSendsTheBeaconAndSchedulesTheNextEveryThirtyMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WorkspacePreferences.getInstance().setDeviceEnrolled(true);
        // Gives the beacon a device services host on the local machine.
        WorkspacePreferences.getInstance().setDeviceServicesHost("127.0.0.1");
        Robolectric.buildService(AWService.class).create();
        ShadowLooper.idleMainLooper();
        assertEquals(1, beaconsBuilt());
        // Besides the beacon, creation starts the workspace intent service with the device status
        // log action.
        Intent status = shadowOf(app).getNextStartedService();
        assertEquals("device_status_log_utility", status.getAction());
        assertEquals(WorkspaceIntentService.class.getName(), status.getComponent().getClassName());

        // Advances the main looper's clock by thirty minutes, which should run the next scheduled
        // beacon.
        ShadowLooper.idleMainLooper(Duration.ofMinutes(30).toMillis(), TimeUnit.MILLISECONDS);
        assertEquals(2, beaconsBuilt());
    }

    @Test
    public void unenrolledDeviceSendsNoBeaconAndEndsTheSchedule() throws Exception {
        WorkspacePreferences.getInstance().setDeviceEnrolled(false);
        Robolectric.buildService(AWService.class).create();
        // Sixty-one minutes spans two thirty-minute intervals, so any scheduled beacon would have
        // been logged.
        ShadowLooper.idleMainLooper(Duration.ofMinutes(61).toMillis(), TimeUnit.MILLISECONDS);
        assertEquals(0, beaconsBuilt());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aPasscodeChangeBringsTheBeaconForwardToTenSeconds() throws Exception {
        WorkspacePreferences.getInstance().setDeviceEnrolled(true);
        AWService service = Robolectric.buildService(AWService.class).create().get();
        ShadowLooper.idleMainLooper();
        service.getController().notifyPasscodeUpdated();
        // Ten seconds is far short of thirty minutes, so the second beacon can only come from the
        // brought-forward schedule.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, beaconsBuilt());
    }
}
