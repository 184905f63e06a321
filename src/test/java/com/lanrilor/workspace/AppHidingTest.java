/*
 * Checks that the workspace intent service, given the hide or unhide action, starts the
 * icon-hiding service inside an app that declares the workspace main/launcher filter. A browser
 * activity is registered with that filter, the service is started with the action, and the first
 * service it starts is checked for its component and action.
 */
package com.lanrilor.workspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppHidingTest {

    /**
     * Starts WorkspaceIntentService with the action and polls for up to five seconds (50 tries,
     * 100 ms apart), idling the main looper each time, because the follow-up service may be
     * started off the main thread; returns null if nothing starts.
     */
    private static Intent serviceStartedFor(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(WorkspaceIntentService.class, new Intent(app, WorkspaceIntentService.class).setAction(action))
                .create().startCommand(0, 1);
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return null;
    }

    @Test
    public void hidingAndShowingReachTheIconServiceOfEachWorkspaceApp() throws Exception {
        ComponentName browser = new ComponentName("com.lanrilor.browser", "com.lanrilor.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter("android.intent.action.WORKSPACE_MAIN");
        filter.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);

        Intent hide = serviceStartedFor("hide_all_apps");
        // The target keeps the app's own package but names a class in the sdk package, and the
        // action is the package name plus ".HIDE_ICON".
        assertEquals(new ComponentName("com.lanrilor.browser", "com.lanrilor.sdk.AppIconHideService"), hide.getComponent());
        assertEquals("com.lanrilor.browser.HIDE_ICON", hide.getAction());
        // Same helper with the unhide action; the action becomes the package name plus
        // ".UNHIDE_ICON".
        assertEquals("com.lanrilor.browser.UNHIDE_ICON", serviceStartedFor("uhide_all_apps").getAction());
    }
}
