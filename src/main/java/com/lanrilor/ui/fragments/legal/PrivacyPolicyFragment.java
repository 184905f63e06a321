package com.lanrilor.ui.fragments.legal;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.ui.fragments.OpenSourceLicenseFragment;

/**
 * The privacy policy page stored by the about screen.
 */
public class PrivacyPolicyFragment extends OpenSourceLicenseFragment {

    @Override
    protected String getPageUrl() {
        return toPageUrl(SDKContextHolder.getInstance().getSecurePreferences().getString("privacy_policy_url", null), null);
    }
}
