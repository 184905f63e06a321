/*
 * Gives login fragments a shared branding step: onViewCreated looks up the next-action view and
 * the logo, and each onResume asks the application context, if it is a BrandingProvider, for its
 * Branding and applies it. Because onResume follows onViewCreated, both view fields are set by the
 * time branding is applied.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.branding.BrandingLoadListener;
import com.lanrilor.login.branding.BrandingProvider;
import com.lanrilor.login.branding.ImageCallback;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

/**
 * Base class for login screen fragments that need basic branding support
 */
public abstract class BrandedFragment extends Fragment implements BrandingLoadListener
{
    protected AWNextActionView nextActionView;
    protected ImageView brandLogo;

    /**
     * Does nothing when the application context does not implement BrandingProvider, so the screen
     * simply stays unbranded.
     */
    protected void applyBrandingFromActivity()
    {
        Context context = getActivity().getApplicationContext();
        if (context instanceof BrandingProvider)
        {
            BrandingProvider provider = (BrandingProvider) context;
            onBrandingLoaded(provider.getBranding());
        }
    }

    @Override
    public void onBrandingLoaded(final Branding branding)
    {
        branding.applyPrimaryColor(nextActionView);
        // The logo is set from the callback rather than returned, so it appears whenever
        // loadInputScreen delivers the bitmap.
        branding.loadInputScreen(new ImageCallback()
        {
            @Override
            public void onImageLoaded(Bitmap image)
            {
                brandLogo.setImageBitmap(image);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        applyBrandingFromActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        nextActionView = (AWNextActionView) view.findViewById(AppResources.id.next_action_view);
        brandLogo = (ImageView) view.findViewById(AppResources.id.brand_logo);
    }
}
