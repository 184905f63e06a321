/*
 * Serves branding to the login UI by combining values from BrandingPreferences with background
 * image loads. Both image kinds take one path. A preference supplies the URL, the cache path and
 * the stored etag, and loadImage submits a BrandingImageTask to the "brandingThreads" queue. On
 * success the callback receives the bitmap, and the new etag is saved under the key that the
 * matching getter reads back. Because the manager registers as a settings listener, changed image
 * settings force a fresh download.
 */
package com.lanrilor.login.branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.configuration.SettingsKeysListener;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.Set;

/**
 * This class provides branding resources to the login UI.
 *
 * Images are read from the cached file when present, and downloaded from the server
 * when missing or when the branding settings change.
 */
public class BrandingManager implements Branding, SettingsKeysListener {

    private BrandingPreferences preferences;
    /**
     * Caller-supplied switch: the two public load methods do nothing when it is false, even if
     * branding is enabled in settings.
     */
    private boolean enabled;

    public BrandingManager(SdkSettingsStore configuration, SDKDataModel dataModel, Context context,
                           boolean enabled) {
        this.preferences = new BrandingPreferences(configuration, dataModel, context);
        configuration.registerListener(this);
        this.enabled = enabled;
    }

    @Override
    public Integer getPrimaryColor() {
        return preferences.getPrimaryColor();
    }

    @Override
    public void loadInputScreen(final ImageCallback callback) {
        if (!enabled || !preferences.isBrandingEnabled()) {
            return;
        }

        loadInputScreenImage(callback, false);
    }

    protected void loadImage(final ImageCallback callback, String source, String destination, String eTag,
                             final String eTagKey, boolean refresh) {
        TaskQueueManager.getInstance().submit(
                "brandingThreads", new BrandingImageTask(source, destination, eTag, refresh))
                .addCallback(new TaskCallback<Pair<Bitmap, String>>() {
            @Override
            public void onSuccess(Pair<Bitmap, String> result) {
                // A null callback also skips saving the etag. Refreshes started from
                // onSettingsKeys therefore rewrite the cached file but leave the stored etag as it
                // was.
                if (callback == null) {
                    return;
                }
                // A null bitmap leaves the stored etag untouched. storeString also ignores the
                // empty etag returned on a cache hit.
                if (result.first != null) {
                    callback.onImageLoaded(result.first);
                    preferences.storeString(eTagKey, result.second);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A failure reported by the queue is only logged, and the callback is never
                // invoked.
                Logger.error("getting branding failed", e);
            }
        });
    }

    protected void loadInputScreenImage(ImageCallback callback, boolean refresh) {
        String source = preferences.getCompanyLogoUrl();
        String destination = preferences.getInputScreenPath();
        String eTag = preferences.getInputEtag();
        // This key must match the one read by getInputEtag, or the next download is sent without
        // the saved etag.
        String eTagKey = "etag_input_screen";
        loadImage(callback, source, destination, eTag, eTagKey, refresh);
    }

    @Override
    public void applyPrimaryColor(AWNextActionView nextActionView) {
        // Unlike the load methods, this ignores the constructor's enabled flag and checks only the
        // branding setting.
        if (preferences.isBrandingEnabled()) {
            Integer primaryColor = preferences.getPrimaryColor();
            if (primaryColor != null) {
                nextActionView.setBackgroundColor(primaryColor);
            }
        }
    }

    @Override
    public void onSettingsKeys(Set<String> keys) {
        // Changed keys arrive as group and setting joined by a dot; these two are the settings
        // behind the background and logo URLs. These refreshes run without checking either enabled
        // flag.
        String bgKey = "BrandingSettingsV2".concat(".").concat("BackgroundMedium");
        if (keys.contains(bgKey)) {
            loadSplashScreenImage(null, true);
        }

        String companyLogoKey = "BrandingSettingsV2".concat(".").concat("CompanyLogoPhone");
        if (keys.contains(companyLogoKey)) {
            loadInputScreenImage(null, true);
        }
    }

    @Override
    public void loadSplashScreen(final ImageCallback callback) {
        if (!enabled || !preferences.isBrandingEnabled()) {
            return;
        }

        loadSplashScreenImage(callback, false);
    }

    protected void loadSplashScreenImage(final ImageCallback callback, boolean refresh) {
        String source = preferences.getBackgroundUrl();
        String destination = preferences.getSplashScreenPath();
        String eTag = preferences.getSplashEtag();
        // This key must match the one read by getSplashEtag.
        String eTagKey = "etag_splash_screen";
        loadImage(callback, source, destination, eTag, eTagKey, refresh);
    }

}
