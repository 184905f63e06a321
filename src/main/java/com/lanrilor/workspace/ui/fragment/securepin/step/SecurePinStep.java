/*
 * Contract for one stage of the secure pin flow: it sets up shared views, validates and submits
 * input, offers a result a later step can read, and may name the next step.
 */
package com.lanrilor.workspace.ui.fragment.securepin.step;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;

public interface SecurePinStep {
    Object getResult();

    void submitPasscode(Context context, String password, String confirmPassword);

    void initViews(FragmentActivity activity, Context context, EditText passwordView, EditText confirmPasswordView, Button submitButton);

    boolean validatePasscode(FragmentActivity activity, String password, String confirmPassword);

    void setSsoEnabled(boolean ssoEnabled);

    SecurePinStep nextStep();
}
