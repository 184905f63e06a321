/*
 * Drives the about, legal, licence and feedback screens under Robolectric and compares what they
 * show with the app's own resources. The about list is checked entry by entry and through the
 * notices page its last entry opens. LegalActivity is checked through its toolbar, its three
 * headers and its refusal of an unlisted fragment, and OpenSourceLicenseActivity through the asset
 * URL its WebView loads. FeedbackActivity is checked through the errors an invalid form shows and
 * the send intent a complete one starts.
 */
package com.lanrilor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.lanrilor.core.R;
import com.lanrilor.feedback.FeedbackItem;
import com.lanrilor.ui.fragments.AboutFragment;
import com.lanrilor.ui.fragments.legal.IntellectualPropertyNoticesFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutLegalFeedbackActivitiesTest {

    /** AboutActivity's onCreate stops at storeLegalUrls' hidden SharedPreferences method; this hosts its layout and list. */
    public static class AboutHost extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate and setContentView so the layout
            // inflates with it.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about_activity);
            getFragmentManager().beginTransaction().replace(R.id.about_container, new AboutFragment()).commit();
        }
    }

    /**
     * getTitle(Resources) returns the header's title resource if set, else its plain title, so
     * both kinds of header compare as text.
     */
    private static String title(LegalActivity legal, ListAdapter headers, int position) {
        return ((PreferenceActivity.Header) headers.getItem(position)).getTitle(legal.getResources()).toString();
    }

    /**
     * Expected texts come from the same resources the screens use, so the assertions hold under
     * any locale.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aboutListShowsVersionAndLegalPagesAndOpensThem() throws PackageManager.NameNotFoundException {
        AboutHost about = Robolectric.buildActivity(AboutHost.class).setup().get();
        // Fails with ClassCastException if the fragment in the container is not a
        // PreferenceFragment.
        PreferenceScreen screen = ((PreferenceFragment) about.getFragmentManager()
                .findFragmentById(R.id.about_container)).getPreferenceScreen();
        assertEquals(4, screen.getPreferenceCount());
        assertEquals(text(R.string.pref_version_pref), screen.getPreference(0).getTitle().toString());
        assertEquals(about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName,
                screen.getPreference(0).getSummary().toString());
        assertEquals(text(R.string.pref_privacy_policy), screen.getPreference(1).getTitle().toString());
        assertEquals(text(R.string.pref_open_source_license), screen.getPreference(2).getTitle().toString());
        assertEquals(text(R.string.pref_intellectual_property_notices), screen.getPreference(3).getTitle().toString());
        // Calls the click listener directly rather than tapping a list row; the entry must have a
        // listener set.
        screen.getPreference(3).getOnPreferenceClickListener().onPreferenceClick(screen.getPreference(3));
        // Runs the fragment replacement the click posted before the container is read again.
        ShadowLooper.idleMainLooper();
        // The notices page's root view is a ScrollView whose first child holds the notices text.
        ScrollView notices = (ScrollView) about.getFragmentManager().findFragmentById(R.id.about_container).getView();
        assertEquals(text(R.string.intellectual_property_notices_text), ((TextView) notices.getChildAt(0)).getText().toString());
    }

    @Test
    public void legalActivityShowsItsToolbarAndThreePages() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();
        assertEquals(text(R.string.ec_legal), legal.getSupportActionBar().getTitle().toString());
        ListAdapter headers = legal.getListView().getAdapter();
        assertEquals(3, headers.getCount());
        assertEquals(text(R.string.privacy), title(legal, headers, 0));
        assertEquals(text(R.string.open_source_title), title(legal, headers, 1));
        assertEquals(text(R.string.pref_intellectual_property_notices), title(legal, headers, 2));
    }

    @Test
    public void legalActivityOpensAListedPageAndRefusesOthers() {
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, IntellectualPropertyNoticesFragment.class.getName());
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class, notices).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(legal.getFragmentManager().getFragments().get(0) instanceof IntellectualPropertyNoticesFragment);
        Intent other = new Intent(RuntimeEnvironment.getApplication(), LegalActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "com.lanrilor.ui.fragments.AboutFragment");
        try {
            // AboutFragment is not one of the legal pages; PreferenceActivity throws
            // IllegalArgumentException during onCreate when isValidFragment refuses it.
            Robolectric.buildActivity(LegalActivity.class, other).setup();
            // Reached only if setup returned; AssertionError is not an IllegalArgumentException,
            // so the catch below does not swallow it.
            throw new AssertionError("an unlisted fragment was opened");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void openSourceLicenseActivityShowsItsTitleAndTheLicencePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenSourceLicenseActivity.class)
                .putExtra("open_source_file_name", "licenses.html");
        OpenSourceLicenseActivity activity = Robolectric.buildActivity(OpenSourceLicenseActivity.class, intent).setup().get();
        assertEquals(text(R.string.open_source_title), activity.getTitle().toString());
        WebView page = (WebView) activity.getFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("file:///android_asset/licenses.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void feedbackActivityShowsCategoriesAndRefusesEmptyFields() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        String[] categories = feedback.getResources().getStringArray(R.array.category_array);
        Spinner category = (Spinner) feedback.findViewById(R.id.category);
        // The adapter reports one item fewer than the array, yet the selection is the array's last
        // index: with five categories, four items are counted and position 4 is selected.
        assertEquals(categories.length - 1, category.getCount());
        assertEquals(categories[0], ((FeedbackItem) category.getAdapter().getItem(0)).getText());
        assertEquals(categories.length - 1, category.getSelectedItemPosition());
        ((EditText) feedback.findViewById(R.id.email)).setText("not-an-address");
        // Invalid email with empty name and message; all three fields get their error from one
        // click, so validation does not stop at the first failure.
        feedback.findViewById(R.id.submit).performClick();
        assertEquals(text(R.string.enter_correct_email), ((EditText) feedback.findViewById(R.id.email)).getError().toString());
        assertEquals(text(R.string.enter_name), ((EditText) feedback.findViewById(R.id.name)).getError().toString());
        assertEquals(text(R.string.enter_message), ((EditText) feedback.findViewById(R.id.message)).getError().toString());
        // A refused form starts nothing and leaves the activity open.
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void feedbackActivitySendsTheFilledFormByEmail() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.email)).setText("user@example.com");
        ((EditText) feedback.findViewById(R.id.name)).setText("Ann");
        ((EditText) feedback.findViewById(R.id.message)).setText("The list is slow");
        feedback.findViewById(R.id.submit).performClick();
        // The form goes out as a plain ACTION_SEND intent, not wrapped in a chooser, and the
        // activity finishes after starting it.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The assertion message prints the body when a field is missing.
        assertTrue(body, body.contains("user@example.com") && body.contains("Ann") && body.contains("The list is slow"));
        assertTrue(feedback.isFinishing());
    }
}
