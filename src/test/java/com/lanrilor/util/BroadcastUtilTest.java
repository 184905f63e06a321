/*
 * Checks under Robolectric that BroadcastUtil finds the packages whose receivers match an action
 * and sends the intent on to each of them. Fake receivers are registered with the shadow package
 * manager, the utility is called, and the broadcasts recorded on the application shadow are
 * counted.
 */
package com.lanrilor.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastUtilTest {
    private static final String ACTION = "com.lanrilor.test.ACTION";

    /**
     * Builds a resolve entry whose receiver class is the package name plus ".Receiver", so
     * "com.one" gives "com.one.Receiver"; only the activityInfo fields are filled in.
     */
    private static ResolveInfo receiverIn(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Receiver";
        return info;
    }

    @Test
    public void sendsTheBroadcastToEachReceiverPackage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), receiverIn("com.one"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), receiverIn("com.two"));

        // The list must follow registration order, with com.one before com.two.
        assertEquals(Arrays.asList("com.one", "com.two"), BroadcastUtil.findReceiverPackages(app, ACTION));
        BroadcastUtil.sendToReceivers(app, new Intent(ACTION));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Two receivers were registered, and one broadcast is expected for each.
        assertEquals(2, sent.size());
    }

    @Test
    public void sendsNothingWithoutAnAction() {
        Application app = RuntimeEnvironment.getApplication();
        BroadcastUtil.sendToReceivers(app, new Intent());
        // The intent carries no action, and the test expects no broadcast at all.
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }
}
