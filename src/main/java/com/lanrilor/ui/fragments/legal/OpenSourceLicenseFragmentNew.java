package com.lanrilor.ui.fragments.legal;

import android.content.SharedPreferences;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.ui.fragments.OpenSourceLicenseFragment;

/**
 * The open source licences of the legal screen, from the URL or asset file stored by the about
 * screen.
 */
public class OpenSourceLicenseFragmentNew extends OpenSourceLicenseFragment {

    @Override
    protected String getPageUrl() {
        SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
        return toPageUrl(preferences.getString("open_source_url", null),
                preferences.getString("open_source_file_name", null));
    }
}
