/*
 * Contract for splash progress: reports each step index, errors, and final completion.
 */
package com.lanrilor.login.ui.activity;

import com.lanrilor.sdk.LanriLorSDKException;

public interface SplashCallback {

    void onStep(int currentStepIndex);

    void onError(LanriLorSDKException error);

    void onComplete(boolean success);
}
