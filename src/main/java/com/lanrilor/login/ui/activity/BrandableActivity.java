package com.lanrilor.login.ui.activity;

import android.support.v7.app.AppCompatActivity;

import com.lanrilor.login.branding.BrandingLoadListener;
import com.lanrilor.login.branding.BrandingProvider;

/**
 * Base class for activities that apply branding to their UI.
 */
public abstract class BrandableActivity extends AppCompatActivity implements BrandingLoadListener
{
    /**
     * Applies the branding of the application context when it is a BrandingProvider.
     */
    protected void applyBranding()
    {
        // Branding is applied only when the application context implements BrandingProvider;
        // otherwise onBrandingLoaded is not called at all.
        if (getApplicationContext() instanceof BrandingProvider)
        {
            BrandingProvider brandingProvider = (BrandingProvider) getApplicationContext();
            onBrandingLoaded(brandingProvider.getBranding());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Branding is reapplied on every resume, after super.onResume has run.
        applyBranding();
    }
}
