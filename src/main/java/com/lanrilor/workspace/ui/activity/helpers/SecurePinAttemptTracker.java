/*
 * Counts failed secure PIN entries against the allowed maximum and picks the warning text to show
 * after each failure. The constructor reads the current failed count and the maximum once. After
 * that, getFailureMessage raises the count in memory, isMaxAttemptsReached reads it, and
 * resetAttempts zeroes the stored counts through the preferences and SecurePinUtils. Call
 * getFailureMessage once for each failed entry before calling isMaxAttemptsReached, because only
 * getFailureMessage raises the count.
 */
package com.lanrilor.workspace.ui.activity.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;

public class SecurePinAttemptTracker {

    /**
     * Local preferences that hold the failed-passcode count used when secure user PIN mode is off
     * or no auth metadata exists.
     */
    AppStatePreferences settingsStore;
    /**
     * offlineAttempts is read once in the constructor and afterwards changes only in memory. A
     * maxAttempts of zero means no remaining-attempts warnings are given.
     */
    int offlineAttempts, maxAttempts;

    public SecurePinAttemptTracker(final Context context) {
        this.settingsStore = new AppStatePreferences(context);
        offlineAttempts = readOfflineAttempts();
        maxAttempts = SecurePinUtils.getMaxFailedAttempts();
    }

    /**
     * In secure user PIN mode with auth metadata present, the count comes from that metadata. In
     * every other case it comes from the local preferences, so the starting -1 is always replaced.
     */
    private int readOfflineAttempts() {
        int ofl = -1;
        if (KeyUtils.isSecureUserPinMode()) {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData != null) {
                ofl = authMetaData.currentOfflineAttempts;
            } else {
                ofl = settingsStore.getPasscodeFailAttempts();
            }
        } else {
            ofl = settingsStore.getPasscodeFailAttempts();
        }

        return ofl;

    }

    // Returns failure message to display after incrementing offlineAttempts
    public String getFailureMessage(final FragmentActivity activity) {
        String alertMessage = null;
        final Resources resources = activity.getResources();

        //If MaxAttempts is zero, I have to show invalid Credentials, not the no.of remaining credentials
        if (maxAttempts == 0) {
            SecurePinUtils.notifyPinEntered(activity, resources.getString(R.string.toast_msg_invalid_credentials));
            alertMessage = resources.getString(R.string.toast_msg_invalid_credentials);
        } else {
            // Counts this failure before working out how many attempts remain. With maxAttempts 5
            // and 2 earlier failures, the count becomes 3 and 2 remain, which gives the
            // two-attempts warning. A count of 4 leaves 1 (the unenroll warning), 5 leaves 0 (the
            // unenrolled message), and anything higher returns null.
            offlineAttempts++;
            if (maxAttempts - offlineAttempts > 2) {
                //If maxAttempt-offlineAttempts >=3 show only invalid credentials msg
                alertMessage = resources.getString(R.string.toast_msg_invalid_credentials);
            } else if (maxAttempts - offlineAttempts == 2) {
                //If maxAttempt-offlineAttempts==2 show two attempts left msg
                alertMessage = resources
                        .getString(R.string.toast_msg_invalid_credentials_alert, Integer.toString(
                                2));
            } else if (maxAttempts - offlineAttempts == 1) {
                //If maxAttempt-offlineAttempts==1 show will be unenrolled msg
                alertMessage = resources.getString(R.string.toast_msg_invalid_credentials_alert_unenroll);
            } else if (maxAttempts - offlineAttempts == 0) {
                //If maxAttempt-offlineAttempts ==0 the max. allowed attempts are reached, show unenrolled msg
                Logger.debug("Device is unenrolled as it reached the max. allowed attempts for logging in.");
                alertMessage = WorkspaceApp.getInstance().getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);

            } else {
                alertMessage = null;
            }

        }
        return alertMessage;
    }

    public boolean isMaxAttemptsReached() {
        // A zero maximum never reports the limit as reached. Otherwise this is true only when the
        // count equals the maximum exactly.
        return maxAttempts == 0 ? false : maxAttempts - offlineAttempts == 0;
    }


    public void clearSsoSession() {
        SsoUtility.breakMdm();
    }


    public void resetAttempts() {
        // Zeroes the local count and pushes zero to the SDK settings; pushFailedAttempts acts only
        // in secure user PIN mode. The in-memory offlineAttempts field is not changed here.
        settingsStore.setPasscodeFailAttempts(0);
        SecurePinUtils.pushFailedAttempts(0);
    }

}
