/*
 * Contract for login branding: a primary color, applying it to an action view, and asynchronous
 * splash and input-screen images.
 */
package com.lanrilor.login.branding;

import com.lanrilor.simplifiedenrollment.views.AWNextActionView;

public interface Branding {

    Integer getPrimaryColor();

    void loadInputScreen(ImageCallback imageCallback);

    void applyPrimaryColor(AWNextActionView nextActionView);

    void loadSplashScreen(ImageCallback imageCallback);
}
