/*
 * Checks two settings screens. The network screen turns the active connection from the
 * ConnectivityManager into a checked, read-only entry titled with its type, or into an unchecked
 * not-connected entry when there is no connection. The Wi-Fi screen lists its Wi-Fi profiles and
 * shows the empty view when it has none. Its item dialog offers two options, and the first adds
 * the profile's network to the WifiManager and shows a toast.
 */
package com.lanrilor.workspace.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;
import com.lanrilor.workspace.ui.activity.WifiActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndWifiScreensTest {

    @Test
    public void networkScreenShowsTheWifiConnectionAsAReadOnlyCheckedEntry() {
        // A connected Wi-Fi network info; its type name is set by reflection, since the factory
        // takes no name and the screen's title is expected to read as Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // setupActivity takes the screen through create, start, resume and visible, so the
        // preferences are built from this network info.
        NetworkPreferenceActivity screen = Robolectric.setupActivity(NetworkPreferenceActivity.class);
        CheckBoxPreference type = (CheckBoxPreference) screen.findPreference("network_type");
        assertEquals(screen.getString(R.string.wifi), type.getTitle());
        // The summary is the connected_to text, then a space, then the network details.
        assertTrue(type.getSummary().toString().startsWith(screen.getString(R.string.connected_to) + " "));
        assertTrue(type.isChecked());
        assertFalse(type.isSelectable());
        // The GCM entry is read-only too.
        assertFalse(screen.findPreference("network_gcm").isSelectable());
    }

    @Test
    public void networkScreenWithoutAConnectionShowsNotConnectedUnchecked() {
        Context app = RuntimeEnvironment.getApplication();
        // No active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NetworkPreferenceActivity screen = Robolectric.setupActivity(NetworkPreferenceActivity.class);
        CheckBoxPreference type = (CheckBoxPreference) screen.findPreference("network_type");
        assertEquals(screen.getString(R.string.not_connected), type.getTitle());
        assertFalse(type.isChecked());
    }

    @Test
    public void wifiScreenListsItsProfilesAndTheInstallEntryAddsTheNetwork() {
        ActivityController<WifiActivity> controller = Robolectric.buildActivity(WifiActivity.class).setup();
        WifiActivity screen = controller.get();
        ListView list = screen.findViewById(android.R.id.list);
        // Before any profiles are injected, the list is empty and the empty view shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
        // The profile store is locked (blocked unlock): hand the screen a profile built by the code's own builder.
        Vector<ProfileSetting> settings = new Vector<>();
        // The keys SSID_STR and EncryptionType under group g1 describe an open network named
        // Office.
        settings.add(new ProfileSetting("SSID_STR", "Office", "g1"));
        settings.add(new ProfileSetting("EncryptionType", "Open", "g1"));
        ReflectionHelpers.setField(screen, "profiles", new ArrayList<>(Collections.singletonList(WifiProfileGroup.buildProfile(settings, "g1"))));
        // Cycling through the lifecycle makes the screen rebuild its list from the injected
        // profiles.
        controller.pause().stop().restart().start().resume();

        list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the only row opens an options dialog with two entries.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(0);
        // Idles the looper so that the install result and its toast are posted.
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.dialog_wifi_profile_installed), ShadowToast.getTextOfLatestToast());
        WifiManager wifi = (WifiManager) screen.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager keeps SSIDs in double quotes, so Office is stored as "Office".
        assertEquals("\"Office\"", wifi.getConfiguredNetworks().get(0).SSID);
    }
}
