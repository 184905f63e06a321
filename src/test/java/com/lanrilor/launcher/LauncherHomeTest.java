/*
 * Starts Launcher for a home intent and checks that an app listed in the launcher favorites
 * provider appears as text on screen. install registers an activity with a MAIN/LAUNCHER filter in
 * the shadow package manager. The test inserts a favorites row pointing at that activity, and
 * presets enrollment, hotseat and application state. It then builds the activity and polls the
 * view tree until the label "Notes" shows.
 */
package com.lanrilor.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {

    /**
     * Both the ActivityInfo and the intent filter are registered, so queries for launcher
     * activities resolve the component. Its label comes from nonLocalizedLabel.
     */
    private static ComponentName install(String pkg, String label) throws Exception {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo info = new ActivityInfo();
        info.packageName = pkg;
        info.name = cn.getClassName();
        info.nonLocalizedLabel = label;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /**
     * Walks the view tree depth first, appending each TextView's text to out, and returns out.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void homeShowsTheAppsThatTheLauncherProviderLists() throws Exception {
        ComponentName notes = install("com.example.notes", "Notes");
        ContentValues row = new ContentValues();
        row.put("title", "Notes");
        // The launch intent is stored as a URI string from toUri(0), pointing at the installed
        // component.
        row.put("intent", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes).toUri(0));
        // itemType 0 and container -100 are used as they stand. The screen, cell and span values
        // put a 1x1 item at cell (0,0) of screen 0.
        row.put("itemType", 0);
        row.put("container", -100);
        row.put("screen", 0);
        row.put("cellX", 0);
        row.put("cellY", 0);
        row.put("spanX", 1);
        row.put("spanY", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI, row);
        WorkspacePreferences.getInstance().setDeviceEnrolled(true);
        // Hotseat defaults and the app state's unlock need the SQLCipher catalog / hidden decoder strings: preset.
        WorkspacePreferences.getInstance().setHotseatRearranged(true);
        // Reflection sets the singleton's private AtomicInteger state to 1 directly.
        Field state = ApplicationStateManager.class.getDeclaredField("state");
        state.setAccessible(true);
        ((AtomicInteger) state.get(ApplicationStateManager.getInstance())).set(1);

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Activity launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        List<String> shown = new ArrayList<>();
        // The loop runs at most 50 rounds, about five seconds. The sleep gives other threads time
        // to work, and idleMainLooper runs whatever they posted to the main thread.
        for (int i = 0; i < 50 && !shown.contains("Notes"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            shown = texts(launcher.getWindow().getDecorView(), new ArrayList<String>());
        }
        // On failure, the message lists every text that was shown.
        assertTrue(shown.toString(), shown.contains("Notes"));
    }
}
