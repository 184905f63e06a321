/*
 * Checks, stores and verifies the user passcode, using a PasscodeConfigProvider and the unified
 * pin controller of the app context. validatePasscode applies the provider's policy and history to
 * a new passcode and returns a numeric status, and changePasscode then stores it with the
 * master-key salt. unlock encodes the entered passcode with encryptPasscode, then either hands it
 * to the controller or checks it against the pin state. A failed unlock raises the provider's
 * failed-attempt count, which yields codes 4, 5 or 6, and a success resets it. Status 101 means
 * the outcome arrives later through the ResultCallback.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.content.ComponentName;
import android.content.Context;
import android.util.Base64;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.models.PasscodeValidator;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;
import com.lanrilor.util.PasscodeUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

/**
 * This class handles user passcodes
 */

public class PasscodeHandler {

    /**
     * Holds all persistent passcode state; the only other field this class keeps is the validator.
     */
    private PasscodeConfigProvider provider;
    /**
     * Taken from the provider once, at construction, and reused by requiresPasscodeChange and
     * getMaxAttempts, so a validator the provider returns later is not seen here.
     */
    private PasscodeValidator passcodeRules;

    public PasscodeHandler(PasscodeConfigProvider provider){
        this.provider = provider;
        this.passcodeRules = provider.getPasscodeValidator();
    }

    /**
     * Sends the encoded passcode to the unified pin controller and reports the outcome through
     * callback with the given value. A one-shot listener is added before unlock is called and
     * handles the first onDataReceived, mapping success to onSuccess(value, null) and failure to
     * SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE. When the context is not a UnifiedPinAppContext the
     * failure is reported at once and null is returned, so callers must allow for a null future.
     */
    private TaskFuture<Boolean> unlockWithController(final Context context, byte[] encryptedPasscode, final AWSdkContextOps.ResultCallback callback, final int value) {
        TaskFuture<Boolean> future = null;
        if(context != null && context instanceof UnifiedPinAppContext) {
            final UnifiedPinController controller = ((UnifiedPinAppContext)context).getController();
            controller.addListener(new UnifiedPinController.Listener() {

                @Override
                public void onServiceConnected(ComponentName component, UnifiedPinController controller, TokenBase token) {

                }

                @Override
                public void onInitResult(boolean success) {

                }

                @Override
                public void onDataReceived(boolean success, byte[] b64EncodedData) {
                    // Removed before the callback runs so a later data event does not report this
                    // unlock a second time.
                    controller.removeListener(this);
                    if(success)
                        callback.onSuccess(value, null);
                    else
                        callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
                }

                @Override
                public void onDataResult(boolean success, byte[] b64EncodedData) {

                }

            });
            // The token version comes from a fresh current token of the context's pin settings.
            future = controller.unlock(null, encryptedPasscode, ((UnifiedPinAppContext)context).getPinSettings().createCurrentToken().getVersion());
        }
        else{
            callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
        }
        return future;
    }

    /**
     * Initializes the unified pin controller with the passcode and salt.
     *
     * @param context    context
     * @param passcode   passcode
     * @param generatedSalt salt to be used in PBKDF
     * @param eulaResultCallback callback notified once the keys are initialized
     */
    private void initializeWithKeys(final Context context, final byte[] passcode, byte[] generatedSalt,
                                    final AWSdkContextOps.ResultCallback eulaResultCallback, final int value) {
        // Unlike the unlock listener, this one completes on onDataResult, the event awaited for
        // storePin here; it removes itself and reports success or
        // SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE with the given value.
        UnifiedPinController.Listener listener = new UnifiedPinController.Listener() {
            @Override
            public void onServiceConnected(ComponentName componentName, UnifiedPinController unifiedPinController, TokenBase token) {

            }

            @Override
            public void onInitResult(boolean b) {

            }

            @Override
            public void onDataReceived(boolean b, byte[] bytes) {

            }

            @Override
            public void onDataResult(boolean success, byte[] decryptedBytes) {
                ((UnifiedPinAppContext)context).getController().removeListener(this);
                if (success)
                    eulaResultCallback.onSuccess(value, null);
                else
                    eulaResultCallback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE));
            }
        };
        ((UnifiedPinAppContext)context).getController().addListener(listener);
        // The incoming bytes are turned back into chars and transformed once more. That result
        // feeds encryptPasscode, giving the value stored with the salt, and also the auth metadata
        // the provider builds with unlock value 1.
        char[] passwordBeforeEncryption = AesCipher.transform(ByteConverter.bytesToChars(passcode), 101);
        ((UnifiedPinAppContext)context).getController().storePin(generatedSalt, encryptPasscode(passwordBeforeEncryption),
                provider.getAuthMetaData(passwordBeforeEncryption, 1));
    }

    /**
     * The encrypted passcode is the key the master key is stored under, so the master key unlocks
     * only for the passcode it was stored with.
     */
    private boolean hasStoredKey(byte[] encryptedPasscode, Context context) {
        // A null result from the pin state's encryptBytes counts as no stored key, which sends
        // unlock to the failed-attempt path.
        return ((UnifiedPinAppContext) context).getPinState().encryptBytes(encryptedPasscode) != null;
    }

    /**
     * Checks to see if the password is alphanumeric.
     * @param password the password array to check.
     * @return true if the password contains at least 1 letter and 1 number, false otherwise.
     */
    public static boolean isAlphanumeric(char[] password) {
        // Both flags come from one scan of the array. An empty array gives false; for example
        // "abc" gives false and "a1" gives true.
        boolean letterFlag = false;
        boolean numberFlag = false;

        for (int i = 0; i < password.length; i++) {

            if(Character.isLetter(password[i])) {
                letterFlag = true;
            }

            if(Character.isDigit(password[i])) {
                numberFlag = true;
            }
        }

        return letterFlag && numberFlag;
    }


    /**
     * Counts each character that is neither a letter nor a digit, so spaces count as well as
     * punctuation; for example "a!b 1" gives 2.
     */
    public static int countSpecialChars(char[] password){
        int count = 0;
        for (int i = 0; i < password.length; i++) {

            if (!Character.isLetterOrDigit(password[i])) count++;

        }
        return count;
    }

    public static boolean isValidPassword(char[] password){
       // validatePasscode returns 3 when this is true and the policy disallows simple passcodes.
       return PasscodeUtils.isValid(password);
    }




    /**
     * Builds the encoded passcode used for the history check, the pin-state lookup, controller
     * unlock and storePin. The chars become bytes and are transformed, then encrypted by
     * OpenSSLManager and transformed again. The result is Base64-encoded without line breaks, and
     * the bytes of that text get a final transform. Every caller in this class goes through this
     * method, so all encoded values come from the same steps.
     */
    private byte[] encryptPasscode(char[] passcode) {
        byte[] p = ByteConverter.charsToBytes(passcode);
        byte[] encryptedPasscode = AesCipher.transform(p, 101);
        byte[] encodedValue = Base64.encodeToString(AesCipher.transform(OpenSSLManager.getInstance().encrypt(encryptedPasscode),
                101), Base64.NO_WRAP)
                .getBytes();
        byte[] finalValue = AesCipher.transform(encodedValue, 101);
        return finalValue;
    }

    /**
     * Increments failed attempt count
     */
    private void incrementAttempts() {

        // Reads getFailedAttemptCount, the same counter that isLockedOut and isLastAttempt read,
        // not getFailedAttempts.
        int previousAttempts = provider.getFailedAttemptCount();

        provider.setFailedAttempts(previousAttempts + 1);
    }

    /**
     * Checks if this is the last attempt
     *
     * @return true if this is the last attempt
     */
    private boolean isLastAttempt() {

        int currentFailedAttemptNo = provider.getFailedAttemptCount();

        // With a maximum of 5 and 4 recorded failures, 5 - 4 == 1 gives true; with a maximum of 0
        // or less it is false for any non-negative count.
        return provider.getMaxFailedAttempts() - currentFailedAttemptNo == 1;
    }

    /**
     * Validates passcode against SDK settings
     *
     * @param password passcode
     * @return the validation status code
     */
    public int validatePasscode(final char[] password, Context context) {

        // Checks run in this order and the first match wins. A passcode shorter than the policy
        // minimum gives 2 and one longer than 512 gives 12. One that PasscodeUtils accepts while
        // simple passcodes are disallowed gives 3. In passcode mode 2, a missing letter or digit
        // gives 8 and too few special characters give 9. For example, with mode 2, minimum length
        // 4 and one required special character, "abcd" gives 8 and "ab12" gives 9.
        if (password.length < provider.getPasscodePolicy().getMinPasscodeLength())
            return 2;

        else if (password.length > 512)
            return 12;

        else if (!provider.getPasscodePolicy().isAllowSimple() && isValidPassword(password)) {
            return 3;
        } else if (provider.getPasscodePolicy().getPasscodeMode() == 2) {

            if (!isAlphanumeric(password))
                return 8;

            else if(countSpecialChars(password) < provider.getPasscodePolicy().getMinComplexChars())
                return 9;
        }
        // Only a passcode that passed every policy check is encoded and looked up in history: 7
        // when it is already there, 10 when it is acceptable.
        byte[] encryptedPasscode = encryptPasscode(password);

        if (provider.getPasscodeHistoryManager().isInHistory(encryptedPasscode, context))
            return 7;
        else
            return 10;
    }

    /**
     * Unlocks with the given passcode, or hands it to the unified pin controller when the SDK context is idle.
     *
     * @param password p
     * @param eulaResultCallback callback
     */
    public int unlock(final char[] password, final AWSdkContextOps.ResultCallback eulaResultCallback, final int value,
                                          final Context context, boolean async) {
        int passcodeStatus;

        // An empty passcode returns 0 without touching the attempt count.
        if (ByteUtils.isEmpty(password)) {
            passcodeStatus = 0;

        } else if (SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE) {
            // While the SDK context is IDLE the stored-key check is skipped. The encoded passcode
            // goes straight to the controller, its future is not awaited, and 101 tells the caller
            // the result will come through the callback.
            byte[] encryptedPasscode = encryptPasscode(password);

            unlockWithController(context, encryptedPasscode, eulaResultCallback, value);

            passcodeStatus = 101;

        } else {
            byte[] encryptedPasscode = encryptPasscode(password);

            // Otherwise a match in the pin state returns 10, clears the failed count and marks the
            // provider unlocked; no match counts a failed attempt and returns 4, 5 or 6.
            if (hasStoredKey(encryptedPasscode, context)) {
                // The controller is only called when async is true; with async false a match
                // returns 10 and the callback is not invoked from here.
                if (async) {
                    // Blocks until the unified pin controller has processed the passcode
                    try {
                        TaskFuture<Boolean> taskFuture = unlockWithController(context, encryptedPasscode, eulaResultCallback, value);
                        if (taskFuture != null) {
                            taskFuture.get();
                        }
                    } catch(InterruptedException | ExecutionException e) {
                        // An interrupt or task failure is only logged; the status stays 10 and the
                        // attempts are still reset.
                        Logger.e("SITH", "Exception", e);
                    }
                }
                passcodeStatus = 10;
                resetAttempts();
            } else {
                passcodeStatus = handleFailedAttempt();
            }
        }
        return passcodeStatus;
    }

    /**
     * Changes passcode
     */
    public int changePasscode(final char[] currentPassword, char[] newPassword,
                               final AWSdkContextOps.ResultCallback eulaResultCallback, final int value,
                               final Context context) {


        int status = 0;

        // The network check comes first, so 11 is returned even when both passcodes are empty.
        if (!NetworkUtility.isNetworkConnected(context)) {

            status = 11;

        } else if (ByteUtils.isEmpty(currentPassword) && ByteUtils.isEmpty(newPassword)) {

            status = 0;

        } else if (ByteUtils.isEmpty(currentPassword) || !Arrays.equals(currentPassword, newPassword)) {

            // Both arrays must be non-empty and equal element by element; for example "1234" and
            // "1235" give 1.
            status = 1;

        } else {
            // Only the current passcode is validated, since it equals the new one at this point.
            // Any status other than 10 is returned unchanged and nothing is stored.
            status = validatePasscode(currentPassword, context);
            if(status == 10) {
                // The master key from PbeKeyStorage is the salt given to storePin. The bytes are
                // transformed here and transformed again inside initializeWithKeys, and 101 means
                // the outcome arrives through the callback.
                byte[] generatedSalt = PbeKeyStorage.getMasterKey(context);
                initializeWithKeys(context, AesCipher.transform(ByteConverter.charsToBytes(currentPassword), 101), generatedSalt, eulaResultCallback, value);
                status = 101;

            }
        }
        return status;
    }



    public void reset() {
    }


    /**
     * Sets unlocked flag
     * @param unlocked
     */
    public void setUnlocked(boolean unlocked)
    {
        provider.setUnlocked(unlocked);
    }

    /**
     * Handles invalid password attempt
     * @return the resulting status code
     */
    public int handleFailedAttempt() {
        int response;
        // The count is raised before the checks, so they see this attempt. With a maximum of 5 and
        // 3 earlier failures the count becomes 4 and 6 is returned; with 4 earlier failures it
        // becomes 5 and 5 is returned. With a maximum of 0 or less the result is 4 for any
        // non-negative count.
        this.incrementAttempts();

        if (this.isLockedOut()) {
            response = 5;
        } else if(isLastAttempt()) {
            response = 6;
        } else
            response = 4;
        return response;
    }

    /**
     * Checks if current attempt are locked out
     * @return true if the maximum number of attempts has been reached
     */
    public boolean isLockedOut() {
        int currentAttempts = provider.getFailedAttemptCount();
        int maxAllowed = provider.getMaxFailedAttempts();

        // A maximum of 0 or less turns lockout off.
        return (maxAllowed > 0 && currentAttempts >= maxAllowed);
    }

    /**
     * Checks if passcode change is required
     * @return true if the passcode has to be changed
     */
    public boolean requiresPasscodeChange() {
        AuthMetaData status = provider.getLoginSettingsHelper().getAuthMetaData();

        // True only when the provider's authentication mode is 1, the cached validator reports
        // non-compliance with the provider's policy, and the login settings' metadata also has
        // authentication type 1.
        return (provider.getAuthenticationMode() == 1
                && !this.passcodeRules.isCompliant(provider.getPasscodePolicy())
                && status.passcodePolicy.mAuthenticationType == 1);
    }

    /**
     * Resets failed attempts count
     */
    public void resetAttempts() {

        provider.setFailedAttempts(0);
        // Also marks the provider unlocked, so a matching unlock sets both at once.
        provider.setUnlocked(true);
    }

    public int getFailedAttempts() {

        // Reads getFailedAttempts, a provider member separate from the getFailedAttemptCount that
        // the lockout checks use.
        return provider.getFailedAttempts();
    }

    public int getMaxAttempts() {

        // Returns -1 when the provider gave no validator at construction; otherwise the value
        // comes from the validator's getPasscodeMode.
        return this.passcodeRules == null ? -1 : passcodeRules.getPasscodeMode();
    }

    public int getAttemptCount() {
        return provider.getAttemptCount();
    }
}
