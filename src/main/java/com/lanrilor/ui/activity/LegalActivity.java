/*
 * Shows the legal pages as PreferenceActivity headers loaded from R.xml.pref_headers_legal, and
 * limits which fragment classes those headers may open. After creation it replaces the platform
 * title view with an inflated toolbar at the top of the list's layout root. That toolbar becomes
 * the support action bar, and its navigation button finishes the activity.
 */
package com.lanrilor.ui.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.LinearLayout;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBasePreferenceActivity;
import com.lanrilor.ui.fragments.legal.IntellectualPropertyNoticesFragment;
import com.lanrilor.ui.fragments.legal.OpenSourceLicenseFragmentNew;
import com.lanrilor.ui.fragments.legal.PrivacyPolicyFragment;

import java.util.List;

public class LegalActivity extends SDKBasePreferenceActivity {
    private Toolbar toolbar;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Allows only the privacy policy, open source license and intellectual property notice
        // fragments. PreferenceActivity refuses any other fragment name, including one passed in
        // an intent extra.
        return PrivacyPolicyFragment.class.getName().equals(fragmentName)
                || OpenSourceLicenseFragmentNew.class.getName().equals(fragmentName)
                || IntellectualPropertyNoticesFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers_legal, target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // This two-argument overload is called only for activities persisted across reboots. The
        // usual onCreate(Bundle) is inherited.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);

        super.onPostCreate(savedInstanceState);

        // Removing the default title view keeps it from showing alongside the toolbar. The null
        // check covers layouts that have no such view.
        View v = findViewById(android.R.id.title);
        if (v != null) {
            ((ViewManager) v.getParent()).removeView(v);
        }

        // Climbs three parents from the list view and assumes that ancestor is a LinearLayout.
        // This depends on the platform's preference layout nesting, and the cast throws if the
        // ancestor is a different type.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

        toolbar.setTitle(R.string.ec_legal);
        // Index 0 places the toolbar above every existing child.
        root.addView(toolbar, 0);

        setSupportToolbar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Navigation finishes the activity directly instead of going through onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
