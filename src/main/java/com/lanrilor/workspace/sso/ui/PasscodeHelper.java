/*
 * Holds process-wide passcode flags and the SSO passcode routines used when a user sets, checks or
 * changes a passcode. Every field is static, so the singleton from getInstance carries no state of
 * its own, and its getters and setters read and write the shared statics. The focus listener
 * validates new-passcode fields against the package stored through setPackageName, so that name
 * should be set before those fields lose focus. completeSsoLogin records a passcode that has been
 * accepted. validateLoginPasscodeHash checks a passcode against either the secure user PIN or the
 * stored SHA-256 hash, depending on the current key type.
 */
package com.lanrilor.workspace.sso.ui;

import android.view.View;
import android.widget.EditText;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;

public class PasscodeHelper
{
    private static boolean userPinSet = false;
    private static boolean passcodeChangeRequired = false;
    private static boolean passcodeRequired = false;
    private static boolean loggedIn = false;
    private static boolean enrollmentRequired = false;
    private static boolean passcodeChecked = false;
    private static String packageName = null;
    private static PasscodeHelper instance = null;

    /**
     * Runs only when a view loses focus, and only for the three new-passcode field ids; any other
     * id falls through to default and is left alone. The cast to EditText assumes those ids belong
     * to text fields.
     */
    public static View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                switch (v.getId()) {
                    case R.id.set_new_passcode_enrollment:
                    case R.id.change_new_passcode:
                    case R.id.set_new_passcode:
                        int val = SsoUtility.getInstance().validatePasscode(((EditText) v).getText().toString(), false, packageName);
                        // Zero or a negative result counts as a failure here, while
                        // checkPasscodeRules treats 0 as passing. For example, a result of 0 shows
                        // an error on focus loss but makes checkPasscodeRules return true.
                        if (val <= 0) {
                            showFieldError(v, SsoUtility.getInstance().getValidationMessage());
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private PasscodeHelper(){};

    /**
     * Lazy creation with no synchronization; since all state is static, two racing callers would
     * get different instances that still share the same fields.
     */
    public static PasscodeHelper getInstance(){
        if(instance == null){
            instance = new PasscodeHelper();
        }
        return instance;
    }

    public boolean isUserPinSet(){
        return userPinSet;
    }

    public void setPasscodeChangeRequired(boolean passcodeChange) {
        passcodeChangeRequired = passcodeChange;
    }

    public boolean isPasscodeChangeRequired(){
        return PasscodeHelper.passcodeChangeRequired;
    }

    public void setPackageName(String accessedPackage) {
        packageName = accessedPackage;
    }

    public String getPackageName(){
        return packageName;
    }

    public boolean isEnrollmentRequired() {
        return enrollmentRequired;
    }

    public void setPasscodeChecked(boolean b) {
        passcodeChecked = b;
    }

    public boolean isPasscodeChecked(){
        return passcodeChecked;
    }

    /**
     * Clears the field first so the rejected text is discarded, then sets the error shown on the
     * field.
     */
    private static void showFieldError(View view, String errorString) {
        ((EditText)view).setText("");
        ((EditText)view).setError(errorString);
    }

    /**
     * Only null and zero length count as empty; a string of spaces returns false.
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * The steps run in sequence with no rollback, so if one throws, the earlier ones stay done.
     * The failed-attempt count is reset to 0 and the pending clear-passcode command is cancelled,
     * and the method returns true whenever it finishes.
     */
    public static boolean completeSsoLogin(String packageName, String password){
        WorkspaceApp app = WorkspaceApp.getInstance();
        SsoUtility.getInstance().savePasscodeHash(packageName, password);
        String encryptedPasscode = WorkspaceKeyManager.acquireLock().encryptString(password);
        WorkspacePreferences.getInstance().setStringByKey("legacy_sso_value", encryptedPasscode);
        AppWrapperSettings.addPasscodeToHistory(app,
                packageName,
                password);
        SsoUtility.getInstance().updateAuthTimestampForPackage(packageName);
        SsoUtility.getInstance().setCurrentFailedAttempts(packageName, 0);
        SSOPreferences preferences = new SSOPreferences();
        preferences.setPasscodeModeChanged(false);
        WorkspacePreferences.getInstance().setClearPasscodeCmdPending(false);
        return true;
    }

    public static boolean validateLoginPasscodeHash(String packageName, String passcode){
        boolean valid = false;
        // In secure user PIN mode the stored hash is not consulted and legacy_sso_value is not
        // refreshed.
        if(KeyUtils.isSecureUserPinMode()){
            Logger.debug("validateLoginPasscodeHash with User pin ep1");
             valid = SecurePinUtils.checkPasscodeMatch(passcode);
        } else {
            String codeHash = CryptoStore.getCipher().hash(passcode, "SHA-256");
            String storedHash = SsoUtility.getInstance().getStoredPasscodeHash(packageName);

            // String.equals with a null stored hash returns false, so a package with no stored
            // hash fails validation. On a match the encrypted passcode is stored again under the
            // same key that completeSsoLogin writes.
            valid = codeHash.equals(storedHash);
            if(valid){
                String encryptedPasscode = WorkspaceKeyManager.acquireLock().encryptString(passcode);
                WorkspacePreferences.getInstance().setStringByKey("legacy_sso_value", encryptedPasscode);
            }
            Logger.debug("validateLoginPasscodeHash with hash");
        }
        return valid;
    }

    public static boolean checkPasscodeRules(String packageName, String passcode) {
        int val = SsoUtility.getInstance().validatePasscode(passcode, true, packageName);
        Logger.info("CheckPasscodeRules returned " + val + " for package : " + packageName + ". Passcode change is " + ((val < 0) ? "required." : "not required."));
        return val < 0 ? false : true;
    }

    public static boolean isPasscodeCheckedFor(String currentPackage, String expectedPackage){
        // Short-circuits: when passcodeChecked is false, currentPackage is not dereferenced, so a
        // null there only throws once the flag is true.
        return passcodeChecked &&currentPackage.equals(expectedPackage);
    }


}
