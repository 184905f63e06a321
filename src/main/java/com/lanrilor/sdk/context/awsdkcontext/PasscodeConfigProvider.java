/*
 * Declares the passcode settings and attempt state that PasscodeHandler reads and writes. It
 * supplies the policy, validator and history for checking a new passcode, the failed-attempt
 * counters and their maximum for lockout, and an unlocked flag that is set after a successful
 * unlock.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import com.lanrilor.login.PasscodePolicy2;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.models.PasscodeHistoryManager;
import com.lanrilor.login.ui.models.PasscodeValidator;

public interface PasscodeConfigProvider {
    /**
     * @param passcode raw passcode.
     */
    AuthMetaData getAuthMetaData(char[] passcode, int unlockValue);

    SDKLoginSettingsHelper getLoginSettingsHelper();
    boolean isPasscodeRequired();

    int getAuthenticationMode();


    int getFailedAttemptCount();
    int getFailedAttempts();


    int getMaxFailedAttempts();
    PasscodePolicy2 getPasscodePolicy();
    PasscodeHistoryManager getPasscodeHistoryManager();
    void setFailedAttempts(int failedAttempts);
    int getAttemptCount();

    void setUnlocked(boolean unlocked);

    PasscodeValidator getPasscodeValidator();

}
