/*
 * Drives the single sign-on screens for the workspace and for other packages, all held in one
 * ViewFlipper: a message screen, username and password login, passcode entry, set passcode, change
 * passcode and change timeout. readIntentExtras turns the launching intent, enrollment,
 * connectivity and SSO settings into a dialogType. setupDialogView shows the matching child, and
 * onSubmit dispatches on the same dialogType. Wrong entries are counted in failedAttempts for
 * passcodes and offlineAttempts for credentials and pushed through SecurePinUtils, and reaching
 * the maximum can start a BREAK_MDM command. Success ends in savePasscode, setPasscode through
 * UserPinTask, or completeLogin, which finish with a result, while lifecycle calls are routed
 * through a replaceable ActivityDelegate.
 */
package com.lanrilor.workspace.sso.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.keymanagement.unifiedpin.tasks.ValidateCredentialsTask;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.sso.SSOPolicy;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.ui.activity.delegate.ActivityDelegate;
import com.lanrilor.workspace.ui.activity.delegate.DelegateUtils;
import com.lanrilor.workspace.ui.activity.delegate.SplashWaitDelegate;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinAttemptTracker;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.helpers.UserPinTask;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinActivity;
import com.lanrilor.workspace.utility.DeviceUtility;
import org.apache.commons.lang3.StringUtils;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class SSOLoginActivity extends BaseActionBarActivity implements ActivityDelegate
{
    /**
     * Read from the "from_SDK" extra in readIntentExtras; nothing else in this class reads it
     * after that.
     */
    private boolean fromSdk = false;
    private boolean validateCredentialsOnly = false;
    /**
     * Authentication type requested by the caller. It is consulted only when
     * validateCredentialsOnly is set and the dialog type is 20, where it takes priority over the
     * package's configured type.
     */
    private int authenticationType = 0;
    private boolean needsLogin = false;

    private boolean unenrollment = false;
    private boolean dateTimeError = false;

    private EditText usernameField = null;
    private EditText passwordField = null;
    private EditText oldPasscodeField = null;
    private EditText newPasscodeField = null;
    private EditText confirmPasscodeField = null;
    private EditText passcodeField = null;
    private EditText timeoutField = null;

    private ImageView loginLogo = null;
    private ImageView customLogo = null;
    private Button submitButton;
    /**
     * Screen selector shared by setupDialogView, onSubmit, setPasscodeInputTypes,
     * checkOfflineTimeout and onBackPressed. Values 1, 2, 0, 3, 5 and 15 each have a screen. 20
     * and the remapped values 10, 11, 12, 13, 4 and 14 are only resolved inside readIntentExtras
     * and never reach setupDialogView from there.
     */
    private int dialogType;
    private String pendingPasscode = null;
    private String username = null;
    private String password = null;
    private String dialogMessage = null;
    private String packageName = null;
    private String currentTimeoutText = null;

    private WorkspacePreferences workspaceSettings;
    private ViewFlipper viewFlipper;

    Animation upwardTopAnimation;
    Animation upwardBottomAnimation;
    Animation downwardTopAnimation;
    Animation downwardBottomAnimation;

    private TextView statusTextView = null;

    /**
     * Wrong passcode count for the passcode entry screen, persisted through
     * setCurrentFailedAttempts. onCredentialsResult compares it with maxAttempts to decide whether
     * a login that follows a lockout must go on to setting a new passcode.
     */
    private int failedAttempts;
    /**
     * The initial 4 is overwritten in initPasscodeState, and again in the passcode entry screen,
     * with the per-package value from SsoUtility.
     */
    private int maxAttempts = 4;
    /**
     * Counts failed username and password checks, both online and offline. It starts from the same
     * stored value as failedAttempts but is incremented separately in onCredentialsResult.
     */
    private int offlineAttempts = 0;
    private int maxTimeout = 0;

    private WorkspaceConstants.SSOPasscodeMode passcodeMode = WorkspaceConstants.SSOPasscodeMode.DISABLED;
    private int storedPasscodeMode = 0;

    /**
     * True only when the new passcode is policy compliant and the confirm field holds the same
     * text. updateSubmitEnabled uses it as the sole condition for enabling submit on the set and
     * change screens.
     */
    private boolean passcodesMatch = false;
    private boolean passcodeCompliant = false;
    /**
     * Set once the timeout receiver is registered in onResume2, so onStop only tries to unregister
     * a receiver that was registered at least once.
     */
    private boolean receiverRegistered = false;
    private boolean pbeAuthRequest;

    private ProgressDialog progressDialog;
    private SecurePinAttemptTracker attemptTracker;
    private Handler handler;
    /**
     * Target of every lifecycle call (onCreate2, onResume2, onPause2 and so on). handleRotation
     * can replace it before onCreate2 is routed, so the login screen may never be built for this
     * instance.
     */
    private ActivityDelegate lifecycleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The delegate has to exist before handleRotation, because handleRotation may overwrite
        // it, and the onCreate2 call that follows then goes to whichever delegate is current.
        lifecycleHelper = DelegateUtils.attachDelegate(this, this, true);
        handleRotation();
        lifecycleHelper.onCreate2(savedInstanceState);
    }

    private void handleRotation()
    {
        Intent intent = getIntent();
        ApplicationStateManager stateManager = ApplicationStateManager.getInstance();
        // Redirects to the secure pin screen only when the app is locked, a rotation is pending or
        // ensureSsoSession(1) holds, and an intent is present. Otherwise the normal login flow
        // continues with the delegate from attachDelegate.
        if (stateManager.isLocked() && (stateManager.isRotationPending(getApplicationContext()) || SecurePinUtils.ensureSsoSession(1))
                && intent != null)
        {
            int dialog = intent.getIntExtra("dialog_type", -1);
            String pkgName = intent.getStringExtra("PackageName");
            if (pkgName == null)
            {
                pkgName = WorkspaceApp.getPackageId();
            }
            String resolvedName = SsoUtility.getInstance().resolvePackageId(pkgName);
            int authType = SsoUtility.getInstance().getAuthenticationType(resolvedName);
            // All three must hold: dialog type 20, the resolved package uses passcode
            // authentication, and that package is this app itself. For example, a request for
            // another package returns here and the usual onCreate2 path runs.
            if (!(dialog == 20 && authType == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value && resolvedName.equals(getPackageName())))
                return;

            /*
             * Replace the delegate before onCreate2 is delegated and hand over to the secure pin screen.
             */
            lifecycleHelper = new SplashWaitDelegate(this, true);
            // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result duty to the secure pin
            // screen, so the original caller still gets a result after finish() below.
            startActivity(new Intent(this, SecurePinActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT).putExtra("fragment_type", 7).putExtra("force_token_creation", false));
            finish();
        }
        else
        {
            Logger.debug("SsoActivity getIntent or rotaion is not needed, so not proceeding for rotation!! ");
        }
    }

    @Override
    public void onCreate2(Bundle savedInstanceState)
    {
        // Builds the view tree first; every later findViewById, including those in
        // applyCompanyLogo and setupDialogView, depends on this layout.
        setContentView(R.layout.dialog_login);
        workspaceSettings = WorkspacePreferences.getInstance();
        handler = new Handler();
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        upwardTopAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.upward_top_half);
        upwardBottomAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.upward_bottom_half);
        downwardTopAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.downward_top_half);
        downwardBottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.downward_bottom_half);

        ((TextView) findViewById(R.id.forgot_passcode_link)).setOnClickListener(clickListener);
        // Copies the server policy's passcode mode into SSOPreferences before initPasscodeState,
        // so setPasscodeInputTypes later reads the current stored mode. An UNKNOWN policy mode
        // leaves the stored type as it was.
        WorkspaceConstants.SSOPasscodeMode serverPolicyMode = SecurePinUtils.getPolicyPasscodeMode();
        if (serverPolicyMode != WorkspaceConstants.SSOPasscodeMode.UNKNOWN)
        {
            SSOPreferences pref = new SSOPreferences();
            pref.setPasscodeType(serverPolicyMode.value);
        }
        // Sets the dialog state and shows the screen before the logo is applied. The logo step
        // only swaps two image views and does not depend on the dialog type.
        initPasscodeState();
        applyCompanyLogo();

    }

    @SuppressLint("NewApi")
    private void applyCompanyLogo()
    {
        // The custom logo is read from a file named company_logo in the app's internal files
        // directory. When the file is missing or branding is disabled, the default login logo
        // stays visible.
        File logoFile = new File(WorkspaceApp.getAppContext().getFilesDir().toString() + File.separator + "company_logo");
        boolean exists = false;
        loginLogo = (ImageView) findViewById(R.id.login_aw);
        customLogo = (ImageView) findViewById(R.id.custom_logo);
        if (workspaceSettings.isBrandingEnabled())
        {
            if (logoFile.exists())
            {
                FileInputStream inputStream = null;
                BitmapDrawable drawable = null;
                try
                {
                    Logger.info("Applying Company Logo");
                    inputStream = new FileInputStream(logoFile);
                    // Decodes a bitmap sampled down toward the company_logo dimensions rather than
                    // the full image. Any exception leaves exists false, so the default logo is
                    // kept.
                    Bitmap bitmap = UiUtils.decodeSampledBitmap(inputStream, getResources().getDimensionPixelSize(R.dimen.company_logo_width), getResources().getDimensionPixelSize(R.dimen.company_logo_height), "company_logo");
                    drawable = new BitmapDrawable(bitmap);
                    customLogo.setImageDrawable(drawable);
                    exists = true;
                    Logger.info("Applied Company Logo");
                }
                catch (Exception e)
                {
                    Logger.error("Exception while setting Company Logo " + e.getMessage());
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e)
                        {
                            Logger.info("Error in closing keystore stream:" + e.getMessage());
                        }
                    }
                }
            }
        }
        // The views are swapped only after a successful decode, so a failed or absent logo never
        // leaves an empty image slot.
        if (exists)
        {
            loginLogo.setVisibility(View.GONE);
            customLogo.setVisibility(View.VISIBLE);
        }
    }

    private void initPasscodeState()
    {
        readIntentExtras();
        // failedAttempts and offlineAttempts both start from the same stored count. This runs
        // after readIntentExtras because the package name it uses is resolved there.
        failedAttempts = getOfflineAttempts();
        offlineAttempts = getOfflineAttempts();
        // Replaces the default of 4 with the package's configured limit. maxTimeout bounds the
        // values accepted by saveTimeout.
        maxAttempts = SsoUtility.getInstance().getMaxFailedAttempts(packageName);
        maxTimeout = SsoUtility.getInstance().getMaxTimeoutPeriod(packageName);
        final SsoUtility instance = SsoUtility.getInstance();
        // Formatted here because setupDialogView, called next, puts it on the change timeout
        // screen.
        currentTimeoutText = getResources().getString(R.string.current_passcode_timeout_value, instance.getTimeoutPeriod(packageName));
        setupDialogView(dialogType);
        checkOfflineTimeout();
    }

    private void checkOfflineTimeout()
    {
        // Also called from onResume2, so returning to this activity while the package is still SSO
        // authenticated closes it with RESULT_OK. The exceptions are the change timeout, change
        // passcode, message and login screens, and validate-only requests.
        if (SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).isSsoAuthenticated(packageName))
        {
            // Still authenticated: close unless a login, change passcode, timeout or message screen is shown
            if (!(dialogType == 5
                    || dialogType == 3
                    || dialogType == 15
                    || dialogType == 1))
            {
                if (!validateCredentialsOnly)
                {
                    finishWithResult(Activity.RESULT_OK);
                }
            }
        }
    }

    private int getOfflineAttempts()
    {
        // In secure user pin mode the count comes from the shared auth metadata. Without metadata,
        // or outside that mode, the per-package count kept by SsoUtility is used.
        if (KeyUtils.isSecureUserPinMode())
        {
            AuthMetaData authMetaData = ApplicationStateManager.getInstance().getAuthMetaData();
            if (authMetaData != null)
                return authMetaData.currentOfflineAttempts;
        }
        return SsoUtility.getInstance().getCurrentFailedAttempts(packageName);
    }

    private void readIntentExtras()
    {
        // A missing "dialog_type" gives -1, which matches no case in setupDialogView, so no
        // flipper child is selected for it.
        dialogType = getIntent().getIntExtra("dialog_type", -1);
        unenrollment = getIntent().hasExtra("unenrollment");
        dateTimeError = getIntent().hasExtra("dateTimeError");
        fromSdk = getIntent().getBooleanExtra("from_SDK", false);

        packageName = getIntent().getStringExtra("PackageName");
        validateCredentialsOnly = getIntent().getBooleanExtra("validateCredentialsOnly", false);
        authenticationType = getIntent().getIntExtra("authenticationType", 0);
        pbeAuthRequest = getIntent().getBooleanExtra("pbe_authentication_request", false);

        // Resolved before any lookup, because every later SsoUtility call in this class is keyed
        // by the resolved package id.
        packageName = SsoUtility.getInstance().resolvePackageId(packageName);
        // Precedence: an unenrolled device always gets the message screen. When offline, the
        // message screen is shown if offline access is disabled or no longer allowed for the
        // package. A date time error also gets the message screen. A pending clear passcode
        // command forces the login screen.
        if (!workspaceSettings.isDeviceEnrolled())
        {
            dialogType = 15;
            dialogMessage = getResources().getString(R.string.login_dailog_workspace_unenrolled, getResources().getString(R.string.byod_workspace), getResources().getString(R.string.mdm_agent));
        }
        else
        {
            if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext()))
            {
                if (SsoUtility.getInstance().isOfflineAccessEnabled(packageName))
                {
                    if (!SsoUtility.getInstance().isOfflineAccessAllowed(packageName))
                    {
                        dialogType = 15;
                        dialogMessage = getResources().getString(R.string.login_dialog_max_offline_period_done, getResources().getString(R.string.byod_workspace));
                    }
                }
                else
                {
                    dialogType = 15;
                    dialogMessage = getResources().getString(R.string.connectivity_required);
                }
            }
            else if (dateTimeError)
            {
                dialogType = 15;
                dialogMessage = getResources().getString(R.string.error_date_time_modified);
            }
            else if (workspaceSettings.isClearPasscodeCmdPending())
            {
                // needsLogin makes a successful login continue to the set passcode screen instead
                // of finishing, as onCredentialsResult shows.
                needsLogin = true;
                dialogType = 1;
            }
        }

        // 20: pick the dialog from the authentication type
        if (dialogType == 20)
        {
            int type = SsoUtility.getInstance().getAuthenticationType(packageName);

            // In validate-only mode the caller's authenticationType decides first. With OFF, the
            // package's own type decides instead, and a type that is neither username/password nor
            // passcode ends with RESULT_OK without showing a screen.
            if (validateCredentialsOnly)
            {
                if (authenticationType == WorkspaceConstants.SSOAuthenticationType.OFF.value)
                {
                    if (type == WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value)
                    {
                        dialogType = 1;
                    }
                    else if (type == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value)
                    {
                        if (hasPasscode())
                        {
                            dialogType = 3;
                        }
                        else
                        {
                            dialogType = 2;
                        }
                    }
                    else
                    {
                        finishWithResult(Activity.RESULT_OK);
                    }
                }
                else if (authenticationType == WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value)
                {
                    dialogType = 1;
                }
                else if (authenticationType == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value)
                {
                    if (hasPasscode())
                    {
                        dialogType = 3;
                    }
                    else
                    {
                        dialogType = 2;
                    }
                }
            }
            else
            {
                // Here dialogType is still 20, so inside resolveDialogType the SSO enabled check
                // for the package alone picks the branch.
                resolveDialogType(type);
            }
        }

        // Intermediate values are remapped here, in the same call, to a screen that can be shown.
        // For example, dialog 20 with passcode auth enabled and no stored hash becomes 10, then
        // clears the session and becomes 0, the set passcode screen.
        if (dialogType == 12)
        {
            if (SsoUtility.getInstance().getStoredPasscodeHash(packageName) == null || SsoUtility.getInstance().getStoredPasscodeHash(packageName).length() == 0)
            {
                finishWithResult(Activity.RESULT_OK);
            }
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            dialogType = 2;
        }
        else if (dialogType == 13)
        {
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            dialogType = 3;
        }
        else if (dialogType == 10)
        {
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            dialogType = 0;
        }
        else if (dialogType == 11)
        {
            // Besides mapping to the login screen, needsLogin forces a new passcode to be set once
            // the login succeeds.
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            needsLogin = true;
            dialogType = 1;
        }
        else if (dialogType == 4)
        {
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            dialogType = 3;
        }
        else if (dialogType == 14)
        {
            SsoUtility.getInstance().clearSessionForPackage(packageName);
            dialogType = 1;
            postToast(getResources().getString(R.string.error_toast_403));
        }
    }

    private boolean hasPasscode()
    {
        // Returns the result of AppWrapperSettings.isPasscodeExpired for the package. Callers
        // choose the change passcode screen when it is true and the enter passcode screen when
        // false.
        return AppWrapperSettings.isPasscodeExpired(getApplicationContext(), packageName);
    }

    private void resolveDialogType(int type)
    {
        // When called from the timeout receiver, dialogType is a displayed screen, never 20, so
        // this first branch is always taken there. From readIntentExtras the branch depends only
        // on whether SSO is enabled for the package.
        if (SsoUtility.getInstance().isSsoEnabledForPackage(packageName) || dialogType != 20)
        {
            if (SsoUtility.getInstance().isPasscodeAuthEnabled())
            {
                // A null or empty stored hash means no passcode exists yet, giving 10, which
                // readIntentExtras remaps to the set passcode screen. A pending clear passcode
                // command gives 11, the login screen with needsLogin.
                if (SsoUtility.getInstance().getStoredPasscodeHash(packageName) == null || SsoUtility.getInstance().getStoredPasscodeHash(packageName).length() == 0)
                {
                    dialogType = 10;
                }
                else
                {
                    if (SSOPreferences.getInstance().isClearPasscodeCommand())
                    {
                        dialogType = 11;
                    }
                    else if (hasPasscode())
                    {
                        dialogType = 3;
                    }
                    else
                    {
                        dialogType = 2;
                    }
                }
            }
            else if (type == WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value)
            {
                dialogType = 1;
            }
            else
            {
                finishWithResult(Activity.RESULT_OK);
            }
        }
        else
        {
            if (type == WorkspaceConstants.SSOAuthenticationType.USERNAME_PASSWORD.value)
            {
                dialogType = 1;
            }
            else if (type == WorkspaceConstants.SSOAuthenticationType.PASSCODE.value)
            {
                // For this app's own package a stored hash is not required to show enter or change
                // passcode. Other packages without a hash get 10 so a passcode is set first.
                if (packageName.equalsIgnoreCase(getPackageName()) || ((SsoUtility.getInstance().getStoredPasscodeHash(packageName) != null) && (SsoUtility.getInstance().getStoredPasscodeHash(packageName).length() != 0)))
                {
                    if (hasPasscode())
                    {
                        dialogType = 3;
                    }
                    else
                    {
                        dialogType = 2;
                    }
                }
                else
                {
                    dialogType = 10;
                }
            }
            else
            {
                // Unlike the other branch, an authentication type that is neither
                // username/password nor passcode finishes with RESULT_FIRST_USER instead of
                // RESULT_OK.
                finishWithResult(Activity.RESULT_FIRST_USER);
            }
        }
    }

    private void setupDialogView(int dialog)
    {
        // Views are looked up again on each call, because the same method runs again when the
        // screen switches after forgot passcode, lockout, policy change or a timeout broadcast.
        submitButton = (Button) findViewById(R.id.submit);
        TextView forgotPasscodeLink = (TextView) findViewById(R.id.forgot_passcode_link);
        // Hidden on every call and shown again only by the enter passcode case, so the link never
        // stays on other screens after a switch.
        forgotPasscodeLink.setVisibility(View.GONE);
        TextView messageView = (TextView) findViewById(R.id.textview_message);

        switch (dialog)
        {
            // message only
            case 15:
                submitButton.setText(R.string.button_ok);
                viewFlipper.setDisplayedChild(5);
                messageView.setText(dialogMessage);
                break;

            // username and password login
            case 1:
                submitButton.setText(R.string.button_login);
                viewFlipper.setDisplayedChild(0);
                usernameField = (EditText) findViewById(R.id.username);
                passwordField = (EditText) findViewById(R.id.password);
                passwordField.setOnEditorActionListener(editorActionListener);
                // For validate-only the stored user name is shown and locked. prefillUsername
                // below still runs afterwards and can replace the text, but the enabled state set
                // here is not changed by it.
                if (validateCredentialsOnly)
                {
                    String userName = workspaceSettings.getEncryptedUserName();
                    usernameField.setText(userName);
                    usernameField.setEnabled(false);
                    passwordField.requestFocus();
                }
                else
                {
                    usernameField.setText("");
                    usernameField.setEnabled(true);
                    usernameField.requestFocus();
                }
                prefillUsername();
                break;

            // enter passcode
            case 2:
                submitButton.setText(R.string.button_login);
                viewFlipper.setDisplayedChild(3);
                passcodeField = (EditText) findViewById(R.id.passcode);
                passcodeField.setOnEditorActionListener(editorActionListener);
                passcodeField.requestFocus();
                // Must run after passcodeField is assigned, because for dialogType 2
                // setPasscodeInputTypes writes to that field.
                setPasscodeInputTypes();
                maxAttempts = SsoUtility.getInstance().getMaxFailedAttempts(packageName);
                SpannableString str = new SpannableString(getResources().getString(R.string.forgot_pin));
                str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
                forgotPasscodeLink.setText(str);
                forgotPasscodeLink.setVisibility(View.VISIBLE);
                break;

            // set a new passcode
            case 0:
                // The set and change screens keep the keyboard hidden at first and disable submit.
                // The watchers added by addPasscodeWatchers enable it only when the passcodes
                // comply and match.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                submitButton.setText(R.string.submit_action);
                submitButton.setEnabled(false);
                viewFlipper.setDisplayedChild(1);
                newPasscodeField = (EditText) findViewById(R.id.set_passcode);
                confirmPasscodeField = (EditText) findViewById(R.id.confirm_passcode);
                confirmPasscodeField.setOnEditorActionListener(editorActionListener);
                newPasscodeField.requestFocus();
                setPasscodeInputTypes();
                addPasscodeWatchers();
                break;

            // change passcode
            case 3:
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                submitButton.setText(R.string.submit_action);
                submitButton.setEnabled(false);
                viewFlipper.setDisplayedChild(2);
                oldPasscodeField = (EditText) findViewById(R.id.change_old_passcode);
                newPasscodeField = (EditText) findViewById(R.id.change_new_passcode);
                confirmPasscodeField = (EditText) findViewById(R.id.change_confirm_passcode);
                confirmPasscodeField.setOnEditorActionListener(editorActionListener);
                setPasscodeInputTypes();
                oldPasscodeField.requestFocus();
                addPasscodeWatchers();
                // The tracker is created only for the change screen. changePasscode and
                // getPasscodeError depend on it, so they must only run while dialogType is 3.
                attemptTracker = new SecurePinAttemptTracker(getApplicationContext());
                break;

            // change timeout
            case 5:
                submitButton.setText(R.string.submit_action);
                viewFlipper.setDisplayedChild(4);
                TextView currentTimeoutView = (TextView) findViewById(R.id.textview_current_timeout);
                currentTimeoutView.setText(currentTimeoutText);
                timeoutField = (EditText) findViewById(R.id.timeout);
                // The hint shows maxTimeout, the same upper bound that saveTimeout enforces.
                timeoutField.setHint(getString(R.string.change_timeout_hint, maxTimeout));
                timeoutField.setOnEditorActionListener(editorActionListener);
                timeoutField.requestFocus();
                break;
        }
        // Reassigned on every switch. The click listener reads dialogType when clicked, so it
        // always submits for the screen currently shown.
        submitButton.setOnClickListener(clickListener);
    }

    private void addPasscodeWatchers()
    {
        // Shows the policy rules before the watchers are attached, so the rule rows are visible
        // before any typing.
        showPasscodeRules(packageName);
        newPasscodeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                int result = -1;
                // validatePasscode is called with false here, without enforcing rules, and a
                // result of zero or less counts as non-compliant. Compliance is recomputed only as
                // the new field changes, and the confirm watcher reuses the last value.
                result = SsoUtility.getInstance().validatePasscode(s.toString(), false, packageName);
                if (result <= 0)
                    passcodeCompliant = false;
                else
                    passcodeCompliant = true;

                updateMatchState();
                updateSubmitEnabled();
                // Icons: both fields ticked when compliant and matching, only the new field ticked
                // when compliant but not yet matching, and a red cross on the new field when
                // non-compliant.
                if (passcodesMatch)
                {
                    Logger.info("Passcodes entered are compliant and matched");
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.green_tick, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.green_tick, 0);
                }
                else if (isPasscodeCompliant())
                {
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.green_tick, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
                }
                else
                {
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.red_x, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Clearing the field removes the status icon, so an empty field shows neither tick
                // nor cross.
                if (newPasscodeField.getText().toString().equals(""))
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
            }
        });

        confirmPasscodeField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Typing in the confirm field rechecks equality against the new field, using the
                // compliance value last computed by the new field's watcher.
                updateMatchState();
                updateSubmitEnabled();
                if (passcodesMatch)
                {
                    Logger.info("Passcodes entered are compliant and matched");
                    newPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.green_tick, 0);
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.green_tick, 0);
                }
                else
                {
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, R.drawable.red_x, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (confirmPasscodeField.getText().toString().equals(""))
                    confirmPasscodeField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.password, 0, 0, 0);
            }
        });
    }

    private void updateMatchState()
    {
        // A match counts only for a compliant passcode. For example, "1234" typed into both fields
        // is not a match while the new field's last validation result was zero or less.
        if (isPasscodeCompliant())
        {
            if (newPasscodeField.getText().toString().equals(confirmPasscodeField.getText().toString()))
            {
                passcodesMatch = true;
            }
            else
            {
                passcodesMatch = false;
            }
        }
        else
            passcodesMatch = false;
    }

    private boolean isPasscodeCompliant()
    {
        return passcodeCompliant;
    }

    private void setPasscodeInputTypes()
    {
        int newPasscodeType = 0;
        int newStoredPasscodeType = 0;
        // Two input types are derived. newPasscodeType follows the package's current passcode
        // mode, and newStoredPasscodeType follows the mode stored in SSOPreferences, which applies
        // to passcodes created earlier.
        passcodeMode = SsoUtility.getInstance().getPasscodeMode(packageName);
        storedPasscodeMode = SSOPreferences.getInstance().getPasscodeType();

        if (passcodeMode == WorkspaceConstants.SSOPasscodeMode.NUMERIC)
        {
            if (!UiUtils.isPreHoneycomb())
            {
                newPasscodeType = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;
            }
            else
            {
                newPasscodeType = InputType.TYPE_CLASS_NUMBER;
            }
        }
        else if (passcodeMode == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC)
        {
            newPasscodeType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        }
        else
        {
            newPasscodeType = InputType.TYPE_CLASS_TEXT;
        }

        // Numeric modes use the numeric password variation except where isPreHoneycomb is true,
        // which gets plain number input. Any mode other than numeric or alphanumeric falls back to
        // plain text.
        if (WorkspaceConstants.SSOPasscodeMode.fromValue(storedPasscodeMode) == WorkspaceConstants.SSOPasscodeMode.NUMERIC)
        {
            if (!UiUtils.isPreHoneycomb())
            {
                newStoredPasscodeType = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;
            }
            else
            {
                newStoredPasscodeType = InputType.TYPE_CLASS_NUMBER;
            }
        }
        else if (WorkspaceConstants.SSOPasscodeMode.fromValue(storedPasscodeMode) == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC)
        {
            newStoredPasscodeType = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
        }
        else
        {
            newStoredPasscodeType = InputType.TYPE_CLASS_TEXT;
        }

        // change passcode or set passcode
        if (dialogType == 3 || dialogType == 0)
        {
            // The old passcode field is set only on the change screen. On the set screen it is
            // still null unless a change screen was shown earlier.
            if (oldPasscodeField != null)
            {
                oldPasscodeField.setInputType(newStoredPasscodeType);
                oldPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            newPasscodeField.setInputType(newPasscodeType);
            newPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasscodeField.setInputType(newPasscodeType);
            confirmPasscodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // enter passcode
        else if (dialogType == 2)
        {
            // On the enter screen this app's own package uses the stored mode, while other
            // packages use their current mode.
            if (packageName.equals(WorkspaceApp.getPackageId()))
            {
                passcodeField.setInputType(newStoredPasscodeType);
                passcodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            else
            {
                passcodeField.setInputType(newPasscodeType);
                passcodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    private void onSubmit()
    {
        // Dispatches on the screen currently shown. An unmatched dialogType, such as -1, makes
        // submit do nothing.
        switch (dialogType)
        {
            case 1:
                submitCredentials();
                break;
            case 2:
                submitPasscode();
                break;
            case 0:
                submitNewPasscode();
                break;
            case 3:
                changePasscode();
                break;
            case 15:
                finishWithResult(Activity.RESULT_CANCELED);
                break;
            case 5:
                saveTimeout();
                break;
        }
    }

    private void onForgotPasscode()
    {
        // Offline, the forgot link only posts a toast, because the login it switches to needs the
        // network to check credentials.
        if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getAppContext()))
        {
            postToast(getResources().getString(R.string.connectivity_required));
            return;
        }
        viewFlipper.setOutAnimation(upwardTopAnimation);
        viewFlipper.setInAnimation(upwardBottomAnimation);
        // With needsLogin set, a successful login goes on to the set passcode screen rather than
        // finishing.
        needsLogin = true;
        dialogType = 1;
        setupDialogView(dialogType);
    }

    public void clearPasscodeFields()
    {
        // Each field is checked for null because only the fields of screens already shown have
        // been looked up.
        if (oldPasscodeField != null)
            oldPasscodeField.setText("");
        if (newPasscodeField != null)
            newPasscodeField.setText("");

        if (confirmPasscodeField != null)
            confirmPasscodeField.setText("");

        if (passwordField != null)
            passwordField.setText("");

        if (passcodeField != null)
            passcodeField.setText("");

        if (usernameField != null)
            usernameField.setText("");
    }

    private void saveTimeout()
    {
        int timeout = 0;
        String valueEntered = timeoutField.getText().toString();
        String errorMessage = null;
        try
        {
            // An unparsable entry leaves timeout at 0, so the range check below also sets an error
            // message. For example, with maxTimeout 60: "abc" or "0" gives the timeout error, "90"
            // gives the greater than maximum error, and "15" is saved.
            timeout = Integer.parseInt(valueEntered);
        }
        catch (NumberFormatException e)
        {
            Logger.error("NumberFormat Exception while parsing the new timeout value");
            errorMessage = getResources().getString(R.string.toast_msg_passcode_timeout_error);
        }
        // Overwrites any parse error message with a range message, so only one error is shown.
        if (timeout < 1)
            errorMessage = getResources().getString(R.string.toast_msg_passcode_timeout_error);
        else if (timeout > maxTimeout)
            errorMessage = getResources().getString(R.string.toast_msg_passcode_timeout_value_greater, maxTimeout);

        if (errorMessage != null)
        {
            timeoutField.setText("");
            timeoutField.setError(errorMessage);
            timeoutField.requestFocus();
        }
        else
        {
            // Saves only after both checks pass, then finishes without setting a result.
            SsoUtility.getInstance().setTimeoutPeriod(packageName, timeout);
            postToast(getResources().getString(R.string.toast_msg_set_sso_passcode_timeout));
            finish();
        }
    }

    private void submitNewPasscode()
    {
        String newPasscode = newPasscodeField.getText().toString();
        boolean isError = false;

        // Setting a passcode requires SsoUtility to report online. When offline nothing is saved
        // and the screen stays up.
        if (SsoUtility.getInstance().isOnline())
        {
            saveNewPasscode(newPasscode);
            // The mode is stored only for this app's own package, so a later old passcode field or
            // enter screen for it uses the mode this passcode was created with.
            if (packageName.equals(WorkspaceApp.getPackageId()))
            {
                SSOPreferences.getInstance().setPasscodeType(passcodeMode.value);
            }
            setPasscode(newPasscode);
        }
        else
        {
            Logger.info("Device is offline. Show the message to user.");
            postToast(getResources().getString(R.string.connectivity_required));
        }
        if (isError)
        {
            showToast(null);
            statusTextView.requestFocus();
        }
    }

    private void showToast(String errorMessage)
    {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    private void savePasscode(String newPasscode)
    {
        // The current package stores the passcode through savePasscode, and every other package
        // stores only a hash.
        if (SsoUtility.isCurrentPackage(packageName))
        {
            SsoUtility.getInstance().savePasscode(packageName, newPasscode);
        }
        else
        {
            SsoUtility.getInstance().savePasscodeHash(packageName, newPasscode);
        }

        // update the timestamp
        SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).updateAuthenticatedTimestamp(packageName);
        // reset attempts
        SsoUtility.getInstance().setCurrentFailedAttempts(packageName, 0);
        failedAttempts = 0;
        // Opens an SSO session with the new passcode and publishes a zero failure count before
        // finishing with RESULT_OK.
        SecurePinUtils.createSsoSession(newPasscode);
        SecurePinUtils.pushFailedAttempts(0);
        finishWithResult(Activity.RESULT_OK);
    }

    private boolean isPasscodeRuleSatisfied(String newPasscode)
    {
        // validatePasscode is called with true, so rules are enforced here. Any result of zero or
        // more counts as satisfied, and a negative result sends the user to the set passcode
        // screen in handlePasscodeEntry.
        final int rules = SsoUtility.getInstance().validatePasscode(newPasscode, true, packageName);
        Logger.info("CheckPasscodeRules returned " + rules + " for package : " + packageName + ". Passcode change is " + (rules < 0 ? "required." : "not required."));
        return rules >= 0;
    }

    private boolean isEmptyString(String data)
    {
        return ((data == null) || (data.length() == 0)) ? true : false;
    }

    private void changePasscode()
    {
        String errorMessage = null;
        EditText currentPasscode = null;
        // Submit is reachable only after the watchers report a compliant match, so only the old
        // passcode needs checking here.
        String oldPasscode = oldPasscodeField.getText().toString();
        String newPasscode = newPasscodeField.getText().toString();

        // An empty old passcode is reported without counting as a failed attempt. A wrong one goes
        // through getPasscodeError, which updates the attempt tracker.
        if (isEmptyString(oldPasscode))
        {
            errorMessage = getResources().getString(R.string.sso_field_required);
            currentPasscode = oldPasscodeField;
        }
        else if (!PasscodeHelper.validateLoginPasscodeHash(packageName, oldPasscode))
        {
            if (oldPasscodeField != null)
                oldPasscodeField.setText("");

            errorMessage = getPasscodeError();
            currentPasscode = oldPasscodeField;
        }
        else
        {
            // reset the failed attempts
            attemptTracker.resetAttempts();
            // Failures are reset before setPasscode starts, so an outcome reported later does not
            // see earlier wrong entries.
            if (progressDialog != null)
                progressDialog.dismiss();
            setPasscode(newPasscode);
        }
        if (errorMessage != null)
        {
            showToast(errorMessage);
            currentPasscode.requestFocus();
        }
    }

    private void saveNewPasscode(String newPasscode)
    {
        String toastMessage;
        // Stores the same way as savePasscode, then also records the passcode in history, clears
        // the pending clear passcode flags and resets the failure count.
        if (SsoUtility.isCurrentPackage(packageName))
        {
            SsoUtility.getInstance().savePasscode(packageName, newPasscode);
        }
        else
        {
            SsoUtility.getInstance().savePasscodeHash(packageName, newPasscode);
        }
        toastMessage = getResources().getString(R.string.toast_msg_passcode_meets_criteria);
        workspaceSettings.setCurrentDefaultHome(getPackageName());
        SSOPreferences.getInstance().setPasscodeModeChanged(false);
        AppWrapperSettings.addPasscodeToHistory(WorkspaceApp.getAppContext(), packageName, newPasscode);
        postToast(toastMessage);
        // finishWithResult only requests the finish, so the preference updates after it still run
        // in this call.
        finishWithResult(Activity.RESULT_OK);
        workspaceSettings.setClearPasscodeCmdPending(false);
        SSOPreferences.getInstance().setClearPasscodeCommand(false);
        // update the timestamp
        SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).updateAuthTimestampForPackage(packageName);
        // reset attempts
        SsoUtility.getInstance().setCurrentFailedAttempts(packageName, 0);
        failedAttempts = 0;
    }

    private void submitPasscode()
    {
        String errorMessage = null;
        String newPasscode = passcodeField.getText().toString();
        EditText currentPasscode = passcodeField;
        // An empty field is flagged without counting as a failed attempt.
        if (newPasscode == null || newPasscode.isEmpty())
        {
            errorMessage = getResources().getString(R.string.sso_field_required);
        }
        else
        {
            if (PasscodeHelper.validateLoginPasscodeHash(packageName, newPasscode))
            {
                handlePasscodeEntry(newPasscode);
            }
            else
            {
                // In validate-only mode a wrong passcode sets RESULT_CANCELED and requests the
                // finish, and the counting below still runs.
                if (validateCredentialsOnly)
                    finishWithResult(Activity.RESULT_CANCELED);

                // During unenrollment a wrong passcode finishes at once without counting it.
                if (unenrollment)
                {
                    postToast(getResources().getString(R.string.wrong_pin_try_again));
                    finish();
                    return;
                }
                // Example with maxAttempts 5: the third failure leaves 2 and shows the
                // two-remaining alert, the fourth leaves 1 and shows the last-chance alert, and
                // the fifth leaves 0. A difference below zero sets no message.
                failedAttempts += 1;
                SsoUtility.getInstance().setCurrentFailedAttempts(packageName, failedAttempts);
                SecurePinUtils.pushFailedAttempts(failedAttempts);
                if ((maxAttempts - failedAttempts) > 2)
                {
                    errorMessage = getResources().getString(R.string.toast_msg_invalid_credentials);
                }
                else if ((maxAttempts - failedAttempts) == 2)
                {
                    errorMessage = getResources().getString(R.string.toast_msg_invalid_credentials_alert, Integer.toString(2));
                }
                else if ((maxAttempts - failedAttempts) == 1)
                {
                    if (SsoUtility.isCurrentPackage(packageName))
                    {
                        errorMessage = getResources().getString(R.string.toast_msg_invalid_credentials_alert_1);
                    }
                    else
                    {
                        errorMessage = getResources().getString(R.string.toast_msg_invalid_credentials_alert_reset_1);
                    }
                }
                else if ((maxAttempts - failedAttempts) == 0)
                {
                    // At zero remaining, this app's own package marks the device unenrolled,
                    // cancels downloads, broadcasts UNENROLLING and runs BREAK_MDM. Other packages
                    // switch to the login screen with needsLogin.
                    if (SsoUtility.isCurrentPackage(packageName))
                    {
                        WorkspacePreferences.getInstance().setDeviceEnrolled(false);

                        if (UiUtils.isIceCreamSandwichOrNewer())
                        {
                            AppDownloader.getInstance().cancelRunningDownloads();
                        }
                        sendBroadcast(new Intent("lanrilor.intent.action.UNENROLLING"));
                        WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
                        postToast(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));
                        finish();
                    }
                    else
                    {
                        // After this login, onCredentialsResult sees failedAttempts equal to
                        // maxAttempts, or needsLogin, and shows the set passcode screen.
                        needsLogin = true;
                        dialogType = 1;
                        setupDialogView(dialogType);
                    }
                }
                // Runs on every wrong entry, clearing every passcode and login field that has been
                // looked up.
                clearPasscodeFields();
            }
        }
        if (errorMessage != null)
        {
            currentPasscode.setError(errorMessage);
            currentPasscode.requestFocus();
        }
    }

    private void handlePasscodeEntry(String newPasscode)
    {
        // A correct passcode leads one of three ways: BREAK_MDM during unenrollment; in
        // validate-only mode, setPasscode when a rotation is pending or for a PBE request,
        // otherwise a new session and RESULT_OK; otherwise the rule check.
        if (unenrollment)
        {
            SsoUtility.breakMdm();
        }
        else if (validateCredentialsOnly)
        {
            // Rotation or a PBE request routes the passcode through setPasscode so the user pin
            // task receives it. A plain validate-only request just opens the session.
            if (ApplicationStateManager.getInstance().isRotationPending(getApplicationContext()) || pbeAuthRequest)
            {
                setPasscode(newPasscode);
            }
            else
            {
                SecurePinUtils.createSsoSession(newPasscode);
                finishWithResult(Activity.RESULT_OK);
                workspaceSettings.setCurrentDefaultHome(getPackageName());
            }
        }
        else
        {
            // Only stored in this field. The rule check that follows decides between saving now
            // and forcing a new passcode.
            pendingPasscode = newPasscode;
            if (isPasscodeRuleSatisfied(newPasscode))
            {
                if (!ApplicationStateManager.getInstance().isRotationPending(getApplicationContext()))
                {
                    savePasscode(newPasscode);
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
                    progressDialog.show();
                }
                else
                {
                    setPasscode(newPasscode);
                }
            }
            else
            {
                // The passcode is correct but fails the current policy, so the set passcode screen
                // is shown with the upward animation and a toast.
                dialogType = 0;
                viewFlipper.setOutAnimation(upwardTopAnimation);
                viewFlipper.setInAnimation(upwardBottomAnimation);
                setupDialogView(dialogType);
                postToast(getResources().getString(R.string.set_passcode_after_policy_change));
            }
        }
    }

    private void submitCredentials()
    {
        String errorMessage = null;
        EditText currentField = null;
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();
        if (username == null || username.isEmpty())
        {
            errorMessage = getResources().getString(R.string.sso_field_required);
            currentField = usernameField;
        }
        else if (password == null || password.isEmpty())
        {
            errorMessage = getResources().getString(R.string.sso_field_required);
            currentField = passwordField;
        }
        else
        {
            if (progressDialog != null)
                progressDialog.dismiss();

            // Online, the check runs in ValidateCredentialsTask with a progress dialog shown.
            // Offline, the entries are compared to the values returned by getEncryptedUserName and
            // getEncryptedPassword.
            if (SsoUtility.getInstance().isOnline())
            {
                progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.please_wait), true);
                progressDialog.show();

                char[] activeUserPassword;
                if (password == null)
                {
                    activeUserPassword = new char[0];
                }
                else
                {
                    activeUserPassword = password.toCharArray();
                }
                Credentials credential = new Credentials(username, activeUserPassword);

                ValidateCredentialsTask.ValidateCredentialsParams params = new ValidateCredentialsTask.ValidateCredentialsParams(getApplicationContext(),
                        WorkspacePreferences.getInstance().getDeviceServicesHost(),
                        WorkspacePreferences.getInstance().getBeaconCustomerGroupCode(),
                        WorkspaceApp.getUserAgent(),
                        credential,
                        2);
                validateCredentials(credential, params);
            }
            else
            {
                // Both values must match exactly, including case, for the offline check to
                // succeed.
                if (username.equals(WorkspacePreferences.getInstance().getEncryptedUserName()) && (password.equals(WorkspacePreferences.getInstance().getEncryptedPassword())))
                {
                    onCredentialsResult(true);
                }
                else
                {
                    onCredentialsResult(false);
                }
            }
        }
        if (errorMessage != null)
        {
            currentField.setError(errorMessage);
            currentField.requestFocus();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored on the login and set passcode screens while a clear passcode command is pending
        if (!(dialogType == 1 || dialogType == 0))
            super.onBackPressed();
        else
        {
            // A null workspaceSettings, meaning onCreate2 never ran, always allows back.
            if (workspaceSettings == null || !workspaceSettings.isClearPasscodeCmdPending())
                super.onBackPressed();
        }
    }

    public void finishWithResult(int result)
    {
        // An empty intent is attached so callers always receive non-null data with the result
        // code.
        Intent intent = new Intent();
        setResult(result, intent);
        finish();
    }

    public void validateCredentials(final Credentials credential, ValidateCredentialsTask.ValidateCredentialsParams params)
    {
        // The anonymous subclass sends the task's result bundle to handleValidationResult. The
        // task is started with the single params object built in submitCredentials.
        new ValidateCredentialsTask("ValidateUserNamePasswordTask")
        {
            @Override
            protected void onResult(Bundle result)
            {
                SSOLoginActivity.this.handleValidationResult(result);
            }
        }.execute(new ValidateCredentialsTask.ValidateCredentialsParams[]{params});
    }

    private void handleValidationResult(Bundle result)
    {
        // An empty bundle counts as a failed login.
        if (!result.isEmpty())
        {
            final int responseStatus = result.getInt("response_status");
            String authorizationToken = result.getString("hmacToken", null);

            // A non-blank hmacToken is the only success signal, and it is saved as the
            // authorization token. Status 58 shows a network toast without counting a failure or
            // clearing the fields.
            if (!StringUtils.isBlank(authorizationToken))
            {
                WorkspacePreferences.getInstance().setAuthorizationToken(authorizationToken);
                onCredentialsResult(true);
            }
            // 58: network communication failure
            else if (responseStatus == 58)
            {
                postToast(getResources().getString(R.string.awsdk_message_invalid_network_communication));
            }
            else
            {
                onCredentialsResult(false);
            }
        }
        else
        {
            onCredentialsResult(false);
        }
    }

    private void onCredentialsResult(boolean isSuccess)
    {
        if (!isSuccess)
        {
            clearPasscodeFields();
            String message = "";
            if (progressDialog != null)
                progressDialog.dismiss();

            // Validate-only requests that are not PBE request RESULT_CANCELED, and the failure is
            // still counted below.
            if (validateCredentialsOnly && !pbeAuthRequest)
            {
                finishWithResult(Activity.RESULT_CANCELED);
            }

            // Example with maxAttempts 4 and a stored count of 2: the next failure makes 3 and
            // shows the last-chance alert, and the one after makes 4, runs BREAK_MDM and finishes.
            // Counts above the limit never equal it, so they only show the plain message.
            offlineAttempts += 1;
            SecurePinUtils.pushFailedAttempts(offlineAttempts);
            // Only exact equality runs BREAK_MDM. The sticky UNENROLLED broadcast is fetched with
            // a null receiver and removed, and the empty message then goes on the username field.
            if (offlineAttempts == maxAttempts)
            {
                WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
                final Intent intent = registerReceiver(null, new IntentFilter("lanrilor.intent.action.UNENROLLED"));
                removeStickyBroadcast(intent);
                postToast(WorkspaceApp.getAppContext().getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));
                finishWithResult(Activity.RESULT_CANCELED);
            }
            else
            {
                if ((maxAttempts - offlineAttempts) == 1)
                {
                    message = WorkspaceApp.getAppContext().getResources().getString(R.string.toast_msg_invalid_credentials_alert_1);
                }
                else
                {
                    message = WorkspaceApp.getAppContext().getResources().getString(R.string.toast_msg_invalid_credentials);
                }
            }
            // The error is always shown on the username field, whichever field was wrong.
            usernameField.setError(message);
            usernameField.requestFocus();
        }
        else
        {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Tells listeners that credentials changed. completeLogin may send the same broadcast
            // again.
            Intent intent = new Intent("com.lanrilor.sdk.INTENT_CREDENTIALS_UPDATED");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            WorkspaceApp.getAppContext().sendBroadcast(intent);

            if (!pbeAuthRequest)
            {
                if (validateCredentialsOnly)
                {
                    finishWithResult(Activity.RESULT_OK);
                }
            }

            // A login that follows a passcode lockout, or that needsLogin requested, goes on to
            // the set passcode screen. Only otherwise is the auth timestamp updated and the login
            // completed.
            if ((failedAttempts != 0) && (maxAttempts == failedAttempts))
            {
                dialogType = 0;
                setupDialogView(dialogType);
            }
            else if (needsLogin)
            {
                dialogType = 0;
                setupDialogView(dialogType);
            }
            else
            {
                SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).updateAuthenticatedTimestamp(packageName);
                completeLogin();
            }
        }
    }

    private void completeLogin()
    {
        dismissProgress();
        // Opens the SSO session with no passcode and publishes a zero failure count before any
        // finish.
        SecurePinUtils.createSsoSession(null);
        SecurePinUtils.pushFailedAttempts(0);
        if (!PasscodeHelper.getInstance().isEnrollmentRequired())
        {
            Intent intent = new Intent("com.lanrilor.sdk.INTENT_CREDENTIALS_UPDATED");
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            WorkspaceApp.getAppContext().sendBroadcast(intent);
        }
        // For a PBE request, a pending rotation or ensureSsoSession(2), a pin is derived from the
        // credentials and submitted. Otherwise the activity just finishes with RESULT_OK.
        if (pbeAuthRequest || ApplicationStateManager.getInstance().isRotationPending(getApplicationContext()) || SecurePinUtils.ensureSsoSession(2))
        {
            // The user name is lower cased in the English locale and the password appended
            // unchanged. For example, "Admin" and "pw1" give "adminpw1".
            setPasscode(username.toLowerCase(Locale.ENGLISH) + password);
        }
        else
        {
            finishWithResult(Activity.RESULT_OK);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (progressDialog != null)
            progressDialog.dismiss();

        // Any unregister failure is logged instead of thrown, so stopping the activity always
        // completes.
        if (receiverRegistered)
        {
            try
            {
                unregisterReceiver(offlineTimeoutReceiver);
            }
            catch (Exception e)
            {
                Logger.error("unable to unregister receiver");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // RESULT_OK opens the Launcher and records this package as default home. RESULT_CANCELED
        // just finishes, and any other code leaves the activity open.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                startActivity(new Intent(getApplicationContext(), Launcher.class));
                workspaceSettings.setCurrentDefaultHome(getPackageName());
                finish();
                break;
            case Activity.RESULT_CANCELED:
                finish();
                break;
        }
    }

    private BroadcastReceiver offlineTimeoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.info("Received OrderedBroadcast for expiration of Offline timeout. Show the message");
            // Always clears the session of the workspace package id, then recomputes the screen
            // for the current package as readIntentExtras would for dialog type 20.
            SsoUtility.getInstance().clearSessionForPackage(WorkspaceApp.getPackageId());
            packageName = SsoUtility.getInstance().resolvePackageId(packageName);
            final int authType = SsoUtility.getInstance().getAuthenticationType(packageName);
            // Called with the current dialogType, so resolveDialogType takes its first branch, and
            // setupDialogView then shows the recomputed screen.
            resolveDialogType(authType);
            setupDialogView(dialogType);

            // Aborting an ordered broadcast keeps it from reaching receivers of lower priority, so
            // only this screen handles the timeout while it is registered.
            if (isOrderedBroadcast())
            {
                abortBroadcast();
                Logger.info("Abort the broadcast and update the SSOLoginActivity directly.");
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.submit:
                    onSubmit();
                    break;
                case R.id.forgot_passcode_link:
                    onForgotPasscode();
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;
            // Only the Done action submits. Returning false for other actions leaves them to the
            // default editor handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                SSOLoginActivity.this.onSubmit();
                handled = true;
            }
            return handled;
        }
    };

    private void showPasscodeRules(String packageName)
    {
        // With no policy no rule rows are shown. Each row made visible here is never hidden again,
        // even when the screen is set up again.
        SSOPolicy policy = SsoUtility.getInstance().getPasscodePolicy(packageName);
        if (policy != null)
        {
            findViewById(R.id.passcode_heading).setVisibility(View.VISIBLE);
            if (policy.getPasscodeType() == WorkspaceConstants.SSOPasscodeMode.NUMERIC.value)
            {
                final int minLength = policy.getMinLength();
                findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.rule_one)).setText(getString(R.string.passcode_numeric, minLength));
                if (!policy.isPasscodeEnabled())
                {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_numeric_notsimple));
                }
            }
            else
            {
                final int minLength = policy.getMinLength();
                // This local shadows the activity's maxAttempts field, so the field is not
                // changed. Its value from the policy fills the characters rule, and zero or less
                // shows the zero symbols text instead.
                int maxAttempts = policy.getMaxAttempts();
                findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.rule_one)).setText(getString(R.string.passcode_alphanumeric, minLength));
                if (maxAttempts > 0)
                {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters, maxAttempts));
                }
                else
                {
                    findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters_zero_symbols));
                }
                if (!policy.isPasscodeEnabled())
                {
                    findViewById(R.id.passcode_layout_three).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.rule_three)).setText(getString(R.string.passcode_alphanumeric_notsimple));
                }
            }
            // The history row is shown only for a positive history count.
            int maxHistoryCount = policy.getHistoryCount();
            if (maxHistoryCount > 0)
            {
                findViewById(R.id.passcode_layout_four).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.rule_four)).setText(getString(R.string.passcode_history, maxHistoryCount));
            }
        }
    }

    private void updateSubmitEnabled()
    {
        // The only place besides setupDialogView that changes whether submit is enabled.
        if (passcodesMatch)
            submitButton.setEnabled(true);
        else
            submitButton.setEnabled(false);
    }

    private void setPasscode(final String entryPasscode)
    {
        // Shown before the task starts. The listener callbacks and the synchronous fallback
        // dismiss it or finish the activity.
        showProgress(getResources().getString(R.string.please_wait));
        final StateListener stateListener = new StateListener()
        {
            @Override
            public void onStateChanged(int state)
            {
                // State 0 completes the SSO login and saves the passcode, which itself finishes
                // with RESULT_OK. State 1 keeps the screen open with cleared fields so the user
                // can retry.
                switch (state)
                {
                    // success
                    case 0:
                        // The passcode is handed to PasscodeHelper before savePasscode resets the
                        // counts and opens the session.
                        PasscodeHelper.completeSsoLogin(packageName, entryPasscode);
                        savePasscode(entryPasscode);
                        String successMessage = getResources().getString(R.string.toast_msg_passcode_set_success);
                        postToast(successMessage);
                        finishWithResult(RESULT_OK);
                        dismissProgress();
                        break;
                    // failure
                    case 1:
                        dismissProgress();
                        String errorMessage = getResources().getString(R.string.toast_msg_passcode_set_failed);
                        postToast(errorMessage);
                        clearPasscodeFields();
                        break;
                }
            }
        };

        UserPinTask userPinTask = new UserPinTask(getApplicationContext(), stateListener);
        // Offline, any operation the task reports as eligible for unified handling is stopped with
        // a connectivity toast before any submit.
        if (!NetworkUtility.isNetworkConnected(getApplicationContext()) && userPinTask.isEligibleForUnifiedOperation(true))
        {
            postToast(getResources().getString(R.string.connectivity_required));
            return;
        }
        userPinTask.setSecureEncoding(true);
        // A false return means the task did not take the pin, so the SSO login is completed here
        // directly. Its result decides between RESULT_OK and RESULT_CANCELED.
        if (!userPinTask.submitUserPin(entryPasscode, true))
        {
            if (PasscodeHelper.completeSsoLogin(packageName, entryPasscode))
            {
                postToast(getResources().getString(R.string.toast_msg_passcode_set_success));
                finishWithResult(Activity.RESULT_OK);
            }
            else
            {
                postToast(getResources().getString(R.string.toast_msg_passcode_set_failed));
                finishWithResult(Activity.RESULT_CANCELED);
                clearPasscodeFields();
            }
        }
    }

    public void postToast(final String toastMessage)
    {
        // The handler is created in onCreate2 on the thread that ran it, so toasts from task
        // callbacks run there. The application context keeps the toast showing after the activity
        // finishes, and a null message shows nothing.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (toastMessage != null)
                {
                    Toast.makeText(WorkspaceApp.getAppContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showProgress(String message)
    {
        // The previous dialog is dismissed first, so at most one progress dialog is open through
        // this method.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = ProgressDialog.show(SSOLoginActivity.this, "", message, true);
        progressDialog.show();
    }

    public void dismissProgress()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        lifecycleHelper.onResume2();
    }

    @Override
    public void onResume2()
    {
        WorkspaceApp.activate();
        // register the receiver for offline timeout
        final IntentFilter filter = new IntentFilter("com.lanrilor.sdk.action.offlinetimedout");
        // Registered on each resume, and checkOfflineTimeout runs again so an SSO authentication
        // completed elsewhere closes this screen.
        registerReceiver(offlineTimeoutReceiver, filter);
        receiverRegistered = true;
        checkOfflineTimeout();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        lifecycleHelper.onPause2();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        lifecycleHelper.onDestroy2();
    }

    @Override
    public void onPause2()
    {
        WorkspaceApp.deactivate();
    }

    @Override
    public void onDestroy2()
    {

    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        lifecycleHelper.onPostResume2();
    }

    @Override
    public void onPostResume2()
    {

    }

    @Override
    public void onNewIntent2(Intent intent)
    {

    }

    @Override
    public void onSaveInstanceState2(Bundle bundle)
    {

    }

    public String getPasscodeError()
    {
        clearPasscodeFields();
        // Clears all fields before asking the tracker for the failure text, so a wrong old
        // passcode is never left on screen.
        String errorMessage = attemptTracker.getFailureMessage(this);

        // At the limit, a progress dialog with the unenroll message is left open and the tracker
        // clears the SSO session. The failure text is still returned for the toast.
        if (attemptTracker.isMaxAttemptsReached())
        {
            showProgress(getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts));
            attemptTracker.clearSsoSession();
        }
        return errorMessage;
    }

    private void prefillUsername()
    {
        final AppStatePreferences appStateDB = new AppStatePreferences(this.getApplicationContext());
        final String username = appStateDB.getUserName();

        // A stored user name replaces any text already in the field and moves focus to the
        // password. With none stored, the field is emptied.
        if (username != null)
        {
            usernameField.setText(username);
            passwordField.requestFocus();
        }
        else
        {
            usernameField.setText("");
        }
    }

}
