/*
 * Supplies the Branding instance used by the login screens.
 */
package com.lanrilor.login.branding;

public interface BrandingProvider {

    Branding getBranding();
}
