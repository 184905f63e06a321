/*
 * Registers two packages in Robolectric's package manager, each with an activity that answers the
 * WORKSPACE_MAIN action in the WORKSPACE_LAUNCHER category. It then opens HiddenAppsActivity and
 * waits for its list adapter. Both packages are registered the same way, yet only the com.lanrilor
 * one is expected in the list.
 */
package com.lanrilor.workspace.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import com.lanrilor.workspace.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HiddenAppsActivityTest {

    /**
     * The activity named pkg + ".Main" must exist before an intent filter can be attached to it.
     */
    private static void installWorkspaceApp(String pkg) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter("android.intent.action.WORKSPACE_MAIN");
        filter.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    @Test
    public void listsTheWorkspaceAppsButNotOtherAppsWithAWorkspaceEntry() throws Exception {
        installWorkspaceApp("com.lanrilor.browser");
        installWorkspaceApp("com.example.notes");

        HiddenAppsActivity hidden = Robolectric.buildActivity(HiddenAppsActivity.class, new Intent()).setup().get();
        ListView list = hidden.findViewById(R.id.hidden_applications);
        // The adapter is set later, so this polls up to 50 rounds of 100 ms. If it is never set,
        // getAdapter() is still null at the count check below and the test fails there.
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getAdapter().getCount());
        // The list items are ActivityInfo objects, so the package name is read from the first one.
        assertEquals("com.lanrilor.browser", ((ActivityInfo) list.getAdapter().getItem(0)).packageName);
    }
}
