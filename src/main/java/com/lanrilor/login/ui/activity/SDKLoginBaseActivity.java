/*
 * Base screen for the SDK login flow that sets up a transparent, untitled overlay action bar with
 * an up arrow and applies branding to two views that subclasses must assign. onBrandingLoaded
 * tints nextActionView with the primary colour and puts the loaded input-screen image into
 * brandLogoView. If isSdkActive reports false, onCreate sends the user to the splash activity and
 * closes this screen.
 */
package com.lanrilor.login.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.branding.ImageCallback;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

public abstract class SDKLoginBaseActivity extends SDKSplashBaseActivity {

    protected ImageView brandLogoView;
    protected AWNextActionView nextActionView;

    @Override
    public void onBrandingLoaded(Branding branding) {
        // Dereferences both view fields, so a subclass must assign them before branding arrives;
        // SDKServerURLActivity does so in initViews.
        branding.applyPrimaryColor(nextActionView);
        branding.loadInputScreen(new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap image) {
                brandLogoView.setImageBitmap(image);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, and the theme before
        // super.onCreate, so both calls come first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setTheme(AppResources.StyleResources.sdkLoginTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // The passcode screen gets no up arrow or home button, only the transparent bar.
        if (!(this instanceof SDKPasscodeActivity)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = ContextCompat.getDrawable(getApplicationContext(), AppResources.DrawableResources.upArrow);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            actionBar.setHomeButtonEnabled(true);
        }
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setElevation(0f);

        // The bar is still configured first; the redirect then replaces this screen with the
        // splash activity.
        if (!isSdkActive()) {
            SDKSessionManager.startSplashActivity(getApplicationContext());
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the action bar up arrow exactly like the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
