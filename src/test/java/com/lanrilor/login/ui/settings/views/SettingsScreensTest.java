/*
 * Hosts the settings fragments in a test activity and checks the list, the detail screens and back
 * navigation on phone and tablet layouts. Host adds SettingsFragment when created and collects the
 * categories it registers through SettingsListProvider. Helpers walk the view tree for shown
 * TextViews and SdkHeaderViews, and look up which child fragment of SettingsFragment fills a given
 * container. Before each test the SDK context's private sharedPreferences field is set to a plain
 * app preferences file, and it is set to null after.
 */
package com.lanrilor.login.ui.settings.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.lanrilor.core.R;
import com.lanrilor.login.ui.settings.AvailableAppSettingDetails;
import com.lanrilor.login.ui.settings.EmptySelectionDefaultFragment;
import com.lanrilor.login.ui.settings.SettingsListProvider;
import com.lanrilor.login.ui.settings.accountsettings.AccountSettingDetailsFragment;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.SDKContextImpl;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** The tree has no activity hosting the settings; this one hosts them as SettingsFragment and SettingsListFragment require. */
    public static class Host extends AppCompatActivity implements SettingsListProvider {
        /**
         * Holds every category passed to registerCategories. One test expects exactly one.
         */
        final List<SdkHeaderCategoryView> registered = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in effect when AppCompat builds its
            // decor.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The fragment transaction targets the container by id, so the plain FrameLayout needs
            // a generated one.
            content.setId(View.generateViewId());
            setContentView(content);
            getSupportFragmentManager().beginTransaction()
                    .add(content.getId(), new SettingsFragment(), SettingsFragment.class.getName()).commitNow();
        }

        @Override
        public void registerCategories(List<SdkHeaderCategoryView> categories) {
            registered.addAll(categories);
        }
    }

    private static void setSdkPreferences(Object preferences) throws Exception {
        // Writes the private field on the holder's instance by reflection. The cast inside
        // field.set requires that instance to be an SDKContextImpl.
        Field field = SDKContextImpl.class.getDeclaredField("sharedPreferences");
        field.setAccessible(true);
        field.set(SDKContextHolder.getInstance(), preferences);
    }

    @Before
    public void openSdkPreferences() throws Exception {
        // ContextSharedPreferences opens its file through a hidden Context method that the decoder stand-in cannot name.
        setSdkPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("sdk", Context.MODE_PRIVATE));
    }

    @After
    public void closeSdkPreferences() throws Exception {
        // Setting the field to null after each test keeps one test's preferences object from being
        // seen by the next.
        setSdkPreferences(null);
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Only views for which isShown is true are collected, in depth-first order, so hidden
        // parts of the tree are skipped.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<String> texts(Host host) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(host.getWindow().getDecorView(), TextView.class, new ArrayList<TextView>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static Fragment shown(Host host, int containerId) {
        // Draining the looper first lets pending fragment transactions finish before the lookup.
        ShadowLooper.idleMainLooper();
        // The containers are filled through SettingsFragment's child fragment manager, not the
        // activity's.
        return host.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName())
                .getChildFragmentManager().findFragmentById(containerId);
    }

    private static void click(Host host, int header) {
        // The header index counts shown SdkHeaderViews in depth-first order. In these tests, 0
        // opens account details and 1 opens available apps.
        find(host.getWindow().getDecorView(), SdkHeaderView.class, new ArrayList<SdkHeaderView>()).get(header).performClick();
    }

    @Test
    public void settingsShowTheirTitleCategoryAndEntries() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertTrue(shown(host, R.id.settings_main_container) instanceof SettingsListFragment);
        assertEquals(host.getString(R.string.settings_title), host.getSupportActionBar().getTitle().toString());
        // A single registered category view means registerCategories supplied exactly one.
        assertEquals(1, host.registered.size());
        List<String> texts = texts(host);
        assertTrue(texts.toString(), texts.contains(host.getString(R.string.categoryTitle)));
        assertTrue(texts.toString(), texts.contains(host.getString(R.string.defaultAccountName)));
        assertTrue(texts.toString(), texts.contains(host.getString(R.string.availableAppsTitle)));
    }

    @Test
    public void entriesOpenTheirDetailsInPlaceOfTheListAndBackReturns() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        click(host, 0);
        assertTrue(shown(host, R.id.settings_main_container) instanceof AccountSettingDetailsFragment);
        assertEquals(host.getString(R.string.defaultAccountName), host.getSupportActionBar().getTitle().toString());
        SettingsFragment settings = (SettingsFragment) host.getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.class.getName());
        // handleBackPress returns true when it took back the detail screen, putting the list in
        // its place.
        assertTrue(settings.handleBackPress());
        assertTrue(shown(host, R.id.settings_main_container) instanceof SettingsListFragment);
        click(host, 1);
        assertTrue(shown(host, R.id.settings_main_container) instanceof AvailableAppSettingDetails);
        assertEquals(host.getString(R.string.availableAppsTitle), host.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsEntriesOpenBesideTheList() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // Before any selection, the detail container shows the empty-selection fragment.
        assertTrue(shown(host, R.id.settings_detail_container) instanceof EmptySelectionDefaultFragment);
        click(host, 0);
        assertTrue(shown(host, R.id.settings_detail_container) instanceof AccountSettingDetailsFragment);
        assertTrue(shown(host, R.id.settings_main_container) instanceof SettingsListFragment);
        // On tablets the title stays the settings title while details open beside the list.
        assertEquals(host.getString(R.string.settings_title), host.getSupportActionBar().getTitle().toString());
    }
}
