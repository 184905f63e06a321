package com.lanrilor.ui.activity;

import app.codec.StringDecoder;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lanrilor.core.R;
import com.lanrilor.login.SDKBaseActivity;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.ui.fragments.AboutFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AboutActivity extends SDKBaseActivity {

    private Toolbar toolbar;

    /**
     * Store EC specific  urls
     */
    private void storeLegalUrls() {
        try {
            Bundle bundle = getIntent().getExtras();
            String openSourceUrl = bundle.getString("open_source_url");
            String privacyPolicyUrl = bundle.getString("privacy_policy_url");
            String openSourceFileName = bundle.getString("open_source_file_name");

            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("yy\u007f\f", '\u0014', '\u0004'));
            Object[] args = new Object[0];
            Object result;
            try {
                result = method.invoke(preferences, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            SharedPreferences.Editor editor = (SharedPreferences.Editor) result;
            editor.putString("privacy_policy_url", privacyPolicyUrl);
            editor.putString("open_source_url", openSourceUrl);
            editor.putString("open_source_file_name", openSourceFileName);
            editor.commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setTitle(R.string.sdk_device_support);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            View lay = findViewById(R.id.default_toolbar_layout);
            lay.setVisibility(View.GONE);
        }
        storeLegalUrls();

        getFragmentManager().beginTransaction().replace(R.id.about_container, new AboutFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                value = true;
                break;
            default:
                value = super.onOptionsItemSelected(item);
                break;
        }
        return value;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
