/*
 * Hosts OpenSourceLicenseFragment and passes it the launch extras unchanged as its arguments. The
 * extras choose the title, which defaults to open_source_title, and whether a full action bar with
 * an up button is set up. The up button then behaves like back.
 */
package com.lanrilor.ui.activity;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lanrilor.core.R;
import com.lanrilor.ui.fragments.OpenSourceLicenseFragment;
import com.lanrilor.util.Logger;

public class OpenSourceLicenseActivity extends AppCompatActivity {
    private static final String TAG = OpenSourceLicenseActivity.class.getName();


    private void setupActionBar(@StringRes int title) {
        setTheme(R.style.Theme_LightBackgroundTheme);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(title);
        } else {
            // Falls back to the window title when the theme provides no action bar.
            Logger.warn(TAG, "Action bar is null");
            setTitle(title);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // With no extras, neither the title nor the action bar is configured, and the fragment
        // receives null arguments.
        if (bundle != null) {
            int title = bundle.getInt("activity_title_name", R.string.open_source_title);
            boolean isSimplified = bundle.getBoolean("is_activity_simplified_enrollment", false);
            if (isSimplified) {
                // set up the action bar for simplified enrollment
                setupActionBar(title);
            } else {
                // otherwise only set the title
                setTitle(title);
            }
        }

        setContentView(R.layout.open_source_activity);

        OpenSourceLicenseFragment fragment = new OpenSourceLicenseFragment();
        // The fragment receives the same bundle read above, including activity_title_name and the
        // simplified flag.
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        // Home is handled as back, so up returns to the previous screen rather than to a declared
        // parent.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }


}
