/*
 * Callback that receives a Branding once it has been loaded.
 */
package com.lanrilor.login.branding;

public interface BrandingLoadListener {
    void onBrandingLoaded(Branding branding);
}
