/*
 * A settings preference whose dialog confirms unenrollment. Choosing yes asks the hosting
 * EditPreferences activity to start unenrollment and then calls SsoUtility.breakMdm, while cancel
 * falls back to the default DialogPreference handling.
 */
package com.lanrilor.workspace.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.lanrilor.workspace.sso.SsoUtility;

public class UnenrollDialogPreference extends DialogPreference{
    Context context;
    public UnenrollDialogPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Not persistent, so the preference stores no value of its own in shared preferences.
        setPersistent(false);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; the yes
        // branch casts the context to EditPreferences, so the preference must be inflated in that
        // activity.
        switch (which) {
            // User has chosen YES, unenroll the device
            case -1:
                ((EditPreferences) context).startUnenrollment();
                SsoUtility.breakMdm();
                break;
            // User has chosen CANCEL, cancel the dialog
            case -2:
                super.onClick(dialog, which);
                break;
        }
    }
}
