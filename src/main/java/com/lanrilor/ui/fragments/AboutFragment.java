/*
 * Builds the about screen in code as a preference list: a version row that shows the installed
 * version name, then one row for each legal page. Clicking a page row replaces the content of
 * R.id.about_container with that page. The transaction is added to the back stack, so back returns
 * to the list.
 */
package com.lanrilor.ui.fragments;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.lanrilor.core.R;
import com.lanrilor.ui.fragments.legal.IntellectualPropertyNoticesFragment;
import com.lanrilor.ui.fragments.legal.OpenSourceLicenseFragmentNew;
import com.lanrilor.ui.fragments.legal.PrivacyPolicyFragment;
import com.lanrilor.util.Logger;

/**
 * The about screen: the app version and the legal pages, each opened over this list in the
 * about container (back returns here).
 */
public class AboutFragment extends PreferenceFragment {

    /**
     * Adds one row and returns it so the caller can set more on it, such as a summary; with a null
     * page the row gets no click listener and does nothing when tapped.
     */
    private Preference addEntry(PreferenceScreen screen, int titleResId, final Fragment page) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(titleResId);
        if (page != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each page instance is created once in onCreate and reused on every click of
                    // its row.
                    getFragmentManager().beginTransaction().replace(R.id.about_container, page)
                            .addToBackStack(null).commit();
                    // True marks the click as handled.
                    return true;
                }
            });
        }
        screen.addPreference(preference);
        return preference;
    }

    /**
     * Reads this app's own version name; if the lookup fails it logs the error and returns an
     * empty summary instead of throwing.
     */
    private String getVersionName() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AboutFragment", "Own package not found", e);
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        // The version row is given no page, so it only displays the version as its summary.
        addEntry(screen, R.string.pref_version_pref, null).setSummary(getVersionName());
        addEntry(screen, R.string.pref_privacy_policy, new PrivacyPolicyFragment());
        addEntry(screen, R.string.pref_open_source_license, new OpenSourceLicenseFragmentNew());
        addEntry(screen, R.string.pref_intellectual_property_notices, new IntellectualPropertyNoticesFragment());
        // Rows show only once the screen is set, which happens after all of them are added.
        setPreferenceScreen(screen);
    }
}
