/*
 * Runs the compliance task groups under Robolectric and checks the result code each task reports
 * through a listener. Each test first sets a ComplianceStatus. runGroup then registers the
 * listener, starts the groups with code 12, and pumps the main looper until two results arrive.
 * tearDown removes the listener, clears the status and puts the SDK context back to IDLE, so one
 * test's setup does not carry into the next.
 */
package com.lanrilor.core.compliance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.lanrilor.core.AppResources;
import com.lanrilor.core.compliance.status.ComplianceStatusManager;
import com.lanrilor.core.compliance.status.ComplianceStatusManager.ComplianceStatus;
import com.lanrilor.core.compliance.task.CompromisedProtectionTask;
import com.lanrilor.core.compliance.task.OfflineAccessTask;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ComplianceTest {

    /**
     * Results are keyed by the string each task reports under. A second report from the same task
     * replaces the first. The concurrent map lets the polling loop in runGroup read it while
     * results are being put.
     */
    private final Map<String, ComplianceTaskResult> reported = new ConcurrentHashMap<>();
    /**
     * Each callback stores its (key, result) pair. The same instance is passed to
     * unregisterListener in tearDown, so it must stay a field and not be rebuilt per call.
     */
    private final ComplianceListener listener = reported::put;

    @After
    public void tearDown() {
        ComplianceManager.INSTANCE.unregisterListener(listener);
        ComplianceStatusManager.setComplianceStatus(null);
        ((SDKContextImpl) SDKContextHolder.getInstance()).setState(SDKContext.State.IDLE);
    }

    @Test
    public void cleanDeviceIsReportedCompliantByBothTasks() throws Exception {
        ComplianceStatusManager.setComplianceStatus(new ComplianceStatus(true, 12, true, 0, 0));
        runGroup();
        // A clean run reports 100 from both tasks. The compromised case reports 12, the same
        // number runGroup passes to executeComplianceTaskGroups.
        assertEquals(100, reported.get(CompromisedProtectionTask.TAG).getResultCode());
        assertEquals(100, reported.get("OfflineAccessTask").getResultCode());
    }

    @Test
    public void deviceSignedWithTestKeysIsReportedCompromised() throws Exception {
        // Build.TAGS now reads "test-keys". Robolectric resets this shadow between tests, so the
        // other tests see the default tags.
        ShadowBuild.setTags("test-keys");
        ComplianceStatusManager.setComplianceStatus(new ComplianceStatus(true, 12, true, 0, 0));
        runGroup();
        assertEquals(12, reported.get(CompromisedProtectionTask.TAG).getResultCode());
    }

    @Test
    public void offlineDeviceThatWasNotCompliantIsReported() throws Exception {
        ((SDKContextImpl) SDKContextHolder.getInstance()).setState(SDKContext.State.CONFIGURED);
        ComplianceStatusManager.setComplianceStatus(new ComplianceStatus(false, 12, false, 12, 0));
        // The private appContext of the task's singleton is read by reflection. This lets the
        // network change below go through the very Context the task consults.
        Field field = OfflineAccessTask.class.getDeclaredField("appContext");
        field.setAccessible(true);
        Context taskContext = (Context) field.get(OfflineAccessTask.getInstance(RuntimeEnvironment.getApplication()));
        // With no active network info, the task sees the device as offline.
        shadowOf((ConnectivityManager) taskContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runGroup();
        ComplianceTaskResult offline = reported.get("OfflineAccessTask");
        assertEquals(12, offline.getResultCode());
        assertEquals(AppResources.ComplianceErrorCodes.offlineNotCompliant, offline.getStatus());
        assertEquals(100, reported.get(CompromisedProtectionTask.TAG).getResultCode());
    }

    private void runGroup() throws InterruptedException {
        ComplianceManager.INSTANCE.registerListener(listener);
        ComplianceManager.INSTANCE.executeComplianceTaskGroups(12, RuntimeEnvironment.getApplication());
        // The loop runs at most 500 rounds of 20 ms, about ten seconds, and stops as soon as both
        // tasks have reported. If one never reports, reported.get returns null and the test's
        // assertion fails with a NullPointerException.
        for (int i = 0; i < 500 && reported.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
