/*
 * Hosts the secure PIN and SSO passcode screens in a single fragment container. It always starts
 * with a pre-processing fragment that carries the requested fragment type, then swaps screens when
 * fragments call replaceFragment or showFragment. Each swap tags the new fragment with the numeric
 * code stored in currentFragmentType, so later validation and activity results can reach the
 * visible fragment by that tag. Results from the unified PIN controller arrive in onDataResult and
 * onDataReceived and meet in handleValidation, which either unlocks through finishWithSuccess or
 * reports the rejection. A static StateListener receives outcome codes: 0 after unlock, 2 on back
 * press, and mapped error counts.
 */
package com.lanrilor.workspace.ui.activity.securepin;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.sso.SSOConstants;
import com.lanrilor.workspace.sso.SSOPolicy;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.sso.ui.PasscodeHelper;
import com.lanrilor.workspace.sso.ui.SSOEnterPasscodeFragment;
import com.lanrilor.workspace.sso.ui.SSOSetPasscodeFragment;
import com.lanrilor.workspace.sso.ui.SSOUserAuthenticationFragment;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.callback.StateChangeListener;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinCreatePasswordFragment;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinEnterPasscodeFragment;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinEnterPasswordFragment;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinForgotFragment;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinMessageFragment;
import com.lanrilor.workspace.ui.fragment.securepin.SecurePinPreProcessingFragment;
import com.lanrilor.workspace.utility.UiUtils;

public class SecurePinActivity extends AppCompatActivity
        implements UnifiedPinController.Listener, StateChangeListener, SecurePinInterface {

    /**
     * Shows inline errors set by showError2; the focus listener added in onCreate clears the error
     * once the view loses focus.
     */
    private TextView messageView;
    /**
     * Created in onCreate on the main thread, so showError can post its toast from any calling
     * thread.
     */
    private Handler handler;
    /**
     * Holds the passcode rule rows. setGuidelineVisible shows it only for passcode-creation
     * screens and hides it for the others, and populatePasscodeRules fills it.
     */
    private LinearLayout guidelineLayout;
    /**
     * At most one dialog is tracked. showMessage dismisses the previous one before creating a new
     * one, and clearInput and onStop dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Passcode a fragment hands over through setPendingPasscode. finishWithSuccess uses it to
     * create the SSO session, then sets it back to null.
     */
    private String pendingPasscode;
    /**
     * Read from the launch intent with a default of true. Only when it is false can the
     * enter-SSO-passcode-and-create-token request skip to passcode creation.
     */
    private boolean forceTokenCreation;
    /**
     * Code of the fragment currently shown, also used as its tag for findFragmentByTag. It is -1
     * while the SSO user authentication screen is shown.
     */
    private int currentFragmentType;
    /**
     * Requested fragment type, written by resolveFragmentType and saved in onSaveInstanceState so
     * a recreated activity asks for the same screen.
     */
    private int fragmentType = -1;

    /**
     * Static, so notifyStateListener works without an instance and a listener set before launch
     * reaches whichever activity instance is running; it stays set until replaced.
     */
    private static StateListener stateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setContentViewWithToolbar(this, R.layout.activity_secure_pin, R.id.toolbar_main, true, false);
        messageView = (TextView) findViewById(R.id.secure_pin_activity_message);
        guidelineLayout = (LinearLayout)findViewById(R.id.passcode_guideline);
        // Drops the error icon set by showError2 as soon as focus moves away, so a stale error
        // does not linger.
        messageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    messageView.setError(null);

                }
            }
        });

        handler = new Handler();
        // Needed for onStateChanged, where code 1 finishes with success; onDestroy removes this
        // listener.
        ApplicationStateManager.getInstance().addListener(this);
        FragmentManager manager = getSupportFragmentManager();
        Intent intent = getIntent();

        if (intent != null) {
            // A missing extra counts as true, so token creation is forced unless the caller
            // explicitly passes false.
            forceTokenCreation = intent.getBooleanExtra("force_token_creation", true);
        }

        FragmentTransaction transaction = manager.beginTransaction();
        Logger.debug("SecurePinActivity.onCreate(). Beginning Fragment transaction.");
        // Always a pre-processing fragment; the requested type and silent-rotation flag reach it
        // only through its arguments.
        Fragment fragmentToDisplay = createFragment(getIntent(), savedInstanceState);
        // The pre-processing code is used as the tag so handleValidation and onActivityResult can
        // look this fragment up.
        currentFragmentType = SecurePinFragmentID.FRAGMENT_PRE_PROCESSING_PASSCODE.code;
        Logger.debug("SecurePinActivity.onCreate(). Got the fragment to display. Fragment : " + ((fragmentToDisplay!=null) ? fragmentToDisplay.getClass().getCanonicalName() : "null"));

        // On a fresh start the fragment is added. On recreation, whatever the system restored in
        // the container is replaced by a new pre-processing fragment, committed allowing state
        // loss.
        if(savedInstanceState == null) {
            if (fragmentToDisplay != null) {
                transaction.add(R.id.secure_pin_fragments_container, fragmentToDisplay, String.valueOf(currentFragmentType));
                Logger.debug("Fragment added");
                transaction.commit();
            }
        }
        else{
            Logger.info("SecurePinActivity", "securepinfragmenttype "+savedInstanceState.getInt("fragment_type",-1));
            transaction.replace(R.id.secure_pin_fragments_container, fragmentToDisplay,String.valueOf(currentFragmentType))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commitAllowingStateLoss();
        }

        // Subscribes to unified PIN controller callbacks such as onDataResult and onDataReceived;
        // onDestroy unsubscribes.
        WorkspaceApp.getInstance().getController().addListener(this);
        // For the pre-processing fragment getFragmentTitleRes matches no branch, so the title is
        // app_name.
        setActivityTitle(fragmentToDisplay, getFragmentTitleRes(fragmentToDisplay));
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see its extras; the displayed fragment is
        // not changed here.
        setIntent(intent);
    }

    /**
     * Builds the start fragment. Its arguments carry the resolved fragment type and, when an
     * intent exists, the perform_silent_rotation flag, which defaults to false.
     */
    private Fragment createFragment(Intent intent, Bundle savedInstanceState) {
        Fragment securePinPreprocessingFragment = new SecurePinPreProcessingFragment();
        Bundle fragmentArgs = new Bundle();
        int fragmentType = resolveFragmentType(intent, savedInstanceState);
        fragmentArgs.putInt("fragment_type", fragmentType);
        if(intent!=null){
            fragmentArgs.putBoolean("perform_silent_rotation",
                    intent.getBooleanExtra("perform_silent_rotation", false));
        }
        securePinPreprocessingFragment.setArguments(fragmentArgs);
        return securePinPreprocessingFragment;
    }

    /**
     * The intent extra wins; saved state is consulted only when the intent gives -1. Example: no
     * extra and a saved value of 4 yields 4, while an extra of 1 yields 1 whatever was saved.
     */
    private int resolveFragmentType(Intent intent, Bundle savedInstanceState) {
        int fragmentType = intent.getIntExtra("fragment_type", -1);
        if(fragmentType == -1 && savedInstanceState!=null) {
            fragmentType = savedInstanceState.getInt("fragment_type", -1);
        }
        // Kept in the field so onSaveInstanceState writes back the same value on the next save.
        this.fragmentType = fragmentType;
        return fragmentType;
    }

    /**
     * Replaces the current fragment with the requested SSO screen while a rotation is pending.
     * For other fragment IDs it has no effect.
     */

    @Override
    public void showFragment(SSOConstants.SSOFragmentID fragmentID) {

        // Both supported IDs are ignored unless a key rotation is pending.
        if (!ApplicationStateManager.getInstance().isRotationPending(getApplicationContext())) {
            return;
        }
        Fragment fragmentToDIsplay = null;
        int resID = -1;
        boolean isVisible = false;
        switch (fragmentID) {
            case FRAGMENT_USER_AUTHENTICATION:
                // The package name is set on the shared PasscodeHelper before any SSO passcode
                // fragment is created, here and in replaceFragment.
                PasscodeHelper.getInstance().setPackageName(getPackageName());
                fragmentToDIsplay = new SSOUserAuthenticationFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("authorize_to_create_passcode", true);
                fragmentToDIsplay.setArguments(bundle);
                resID = R.string.change_secure_user_passcode;
                // This screen is tagged "-1", so the tag lookups in handleValidation never treat
                // it as a PIN-entry screen.
                currentFragmentType = -1;
                break;

            case FRAGMENT_SET_PASSCODE:
                PasscodeHelper.getInstance().setPackageName(getPackageName());
                fragmentToDIsplay = new SSOSetPasscodeFragment();
                // Only the set-passcode screen shows the guideline rules.
                isVisible = true;
                currentFragmentType = SecurePinFragmentID.FRAGMENT_CREATE_SSO_PASSCODE.code;
                break;

            default:
                break;
        }

        if (null != fragmentToDIsplay) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.secure_pin_fragments_container, fragmentToDIsplay, String.valueOf(currentFragmentType))
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commitAllowingStateLoss();
            // A resID of -1 means no explicit title, so the title is derived from the fragment
            // class instead.
            setActivityTitle(fragmentToDIsplay, resID == -1 ? getFragmentTitleRes(fragmentToDIsplay) : resID);
            setGuidelineVisible(isVisible);
            Logger.info("from SSO sceens SecurePinActivity.replaceWith(). Got the fragment to replace. Fragment : " + ((fragmentToDIsplay!=null) ? fragmentToDIsplay.getClass().getCanonicalName() : "null"));
        }
    }

    @Override
    public void showMessage(String message) {
        if(progressDialog!=null) {
            progressDialog.dismiss();
        }
        // ProgressDialog.show already displays an indeterminate dialog with an empty title and
        // this message.
        progressDialog = ProgressDialog.show(SecurePinActivity.this, "", message, true);
        progressDialog.show();
    }

    @Override
    public void clearInput() {
        // Only dismisses the progress dialog; the input fields themselves are not touched.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showErrorCount(int errorCount) {
        // The error count is reduced to a code before it reaches the static listener: -1 becomes 0
        // and any other count becomes 1.
        notifyStateListener(mapResultCode(errorCount));
    }

    /**
     * Does nothing when no listener has been set through setStateHandler.
     */
    public static void notifyStateListener(int resultCode) {
        if (stateHandler != null) {
            stateHandler.onStateChanged(resultCode);
        }
    }

    /**
     * Maps -1 to 0 and every other value to 1. For example, 3 gives 1 and 0 gives 1.
     */
    private int mapResultCode(int code) {
        int resultCode = 1;
        switch (code) {
            case -1:
                resultCode = 0;
                break;
            default:
                break;
        }
        return resultCode;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed on stop so the dialog is not left attached while the activity is no longer
        // visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError(final String message) {
        // Posted to the main-thread handler so callers on background threads can report errors.
        // The toast uses the application context so it can outlive a finishing activity, and a
        // null message shows nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Toast.makeText(WorkspaceApp.getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setTitle2(String message) {
        // The message argument is not used; this behaves the same as showPasscodeGuidelineLayout.
        guidelineLayout = (LinearLayout)findViewById(R.id.passcode_guideline);
        guidelineLayout.setVisibility(View.VISIBLE);
        populatePasscodeRules();
    }
    /**
     * Shows the rule rows that match the current SSO policy. Rows are only ever made visible here,
     * never hidden, so a row shown on an earlier call stays visible. When there is no policy, the
     * whole guideline is hidden.
     */
    private void populatePasscodeRules() {
        SSOPolicy ssoPolicy = SsoUtility.getInstance().getPasscodePolicyFor(WorkspaceApp.getPolicyKey());
        if (ssoPolicy == null) {
            setGuidelineVisible(false);
            return;
        }
        // For a numeric policy: rule one gives the minimum length, rule two appears when
        // isPasscodeEnabled is false, and rule four appears only for a positive history count.
        // Rule three is not used.
        if (ssoPolicy.getPasscodeType() == WorkspaceConstants.SSOPasscodeMode.NUMERIC.value) {
            int minLength = ssoPolicy.getMinLength();
            findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.rule_one)).setText(getString(R.string.passcode_numeric, minLength));
            if(!ssoPolicy.isPasscodeEnabled()){
                findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_two)).setText(getString(R.string.passcode_numeric_notsimple));
            }
            int history = ssoPolicy.getHistoryCount();
            if(history>0){
                findViewById(R.id.passcode_layout_four).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_four)).setText(getString(R.string.passcode_history, history));
            }
        } else {
            int minLength = ssoPolicy.getMinLength();
            // The getMaxAttempts value is the count shown in the characters rule. A value of zero
            // or less shows the zero-symbols text instead, so rule two is always visible for
            // alphanumeric policies.
            int maxComplex = ssoPolicy.getMaxAttempts();
            findViewById(R.id.passcode_layout_one).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.rule_one)).setText(getString(R.string.passcode_alphanumeric, minLength));
            if(maxComplex>0){
                findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters, maxComplex));
            }else{
                findViewById(R.id.passcode_layout_two).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_two)).setText(getString(R.string.passcode_characters_zero_symbols));
            }
            if(!ssoPolicy.isPasscodeEnabled()){
                findViewById(R.id.passcode_layout_three).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_three)).setText(getString(R.string.passcode_alphanumeric_notsimple));
            }
            int history = ssoPolicy.getHistoryCount();
            if(history>0){
                findViewById(R.id.passcode_layout_four).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.rule_four)).setText(getString(R.string.passcode_history, history));
            }
        }
    }

    @Override
    public void validateInput(String receivedPassword, int field, EditText[] editTextArray){
        // A passcode whose mode cannot be determined makes every field a masked text password, so
        // nothing below runs.
        WorkspaceConstants.SSOPasscodeMode receivedPasscodeType = SecurePinUtils.getPasscodeMode(receivedPassword);

        if (receivedPasscodeType == WorkspaceConstants.SSOPasscodeMode.UNKNOWN) {
            maskPasswordFields(editTextArray);
        } else {
            SSOPreferences ssoPreferences = new SSOPreferences();
            int inputTypeReceived;
            int inputTypePreferred;

            // The preferred type comes from the stored SSO preferences and is used for the
            // new-passcode field, or when the received text equals the policy key.
            int preferredPasscodeType = ssoPreferences.getPasscodeType();

            /**
             * Determine input type with the received passcode value.
             */

            if(receivedPasscodeType == WorkspaceConstants.SSOPasscodeMode.NUMERIC) {
                // Before Honeycomb, plain number input is used without the number-password
                // variation.
                inputTypeReceived  = UiUtils.isPreHoneycomb() ?  InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            else if(receivedPasscodeType == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC){
                inputTypeReceived = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            else{
                inputTypeReceived = InputType.TYPE_CLASS_TEXT;
            }

            /**
             * Determine preferred input type from the stored passcode type.
             */
            if (WorkspaceConstants.SSOPasscodeMode.fromValue(preferredPasscodeType) == WorkspaceConstants.SSOPasscodeMode.NUMERIC) {
                inputTypePreferred  = UiUtils.isPreHoneycomb() ?  InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            }
            else if (WorkspaceConstants.SSOPasscodeMode.fromValue(preferredPasscodeType) == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC){
                inputTypePreferred = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            else{
                inputTypePreferred = InputType.TYPE_CLASS_TEXT;
            }


            /**
             * Supports for logic when entering the current and new passcode.
             */
            if ((editTextArray.length > 1 && field == 2) || field == 0) {
                if(editTextArray.length > 2) {
                    editTextArray[2].setInputType(inputTypePreferred);
                    editTextArray[2].setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                editTextArray[0].setInputType(inputTypeReceived);
                editTextArray[0].setTransformationMethod(PasswordTransformationMethod.getInstance());
                editTextArray[1].setInputType(inputTypeReceived);
                editTextArray[1].setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            else if(field == 1||field == 2){
                if(receivedPassword.equals(WorkspaceApp.getPolicyKey())) {
                    editTextArray[0].setInputType(inputTypePreferred);
                    editTextArray[0].setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else {
                    editTextArray[0].setInputType(inputTypeReceived);
                    editTextArray[0].setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        }
    }


    /**
     * The fragment argument is not used; only the resource ID sets the title.
     */
    private void setActivityTitle(Fragment fragmentToDIsplay,int resID2) {
            setTitle(resID2);
    }

    @Override
    public void showError2(String message) {
        // Requesting focus makes the error visible; the focus listener from onCreate clears it
        // once focus leaves.
        messageView.setError(message);
        messageView.requestFocus();
    }

    @Override
    public void showPasscodeGuidelineLayout() {
        guidelineLayout = (LinearLayout)findViewById(R.id.passcode_guideline);
        guidelineLayout.setVisibility(View.VISIBLE);
        populatePasscodeRules();
    }

    /**
     * Any fragment class not listed, such as the pre-processing or SSO enter-passcode screen, gets
     * app_name. The forgot-passcode title depends on whether a key rotation is pending.
     */
    private int getFragmentTitleRes(Fragment fragment) {
        int titleResID = R.string.app_name;

        if (fragment instanceof SecurePinCreatePasswordFragment) {
            titleResID = R.string.create_secure_user_password;
        } else if (fragment instanceof SecurePinEnterPasscodeFragment) {
            titleResID = R.string.enter_secure_user_passcode;
        } else if (fragment instanceof SecurePinEnterPasswordFragment) {
            titleResID = R.string.enter_secure_user_password;
        } else if (fragment instanceof SecurePinForgotFragment) {
            titleResID = SecurePinUtils.isKeyRotationPending() ? R.string.authenticate :
                    R.string.change_secure_user_passcode;
        } else if (fragment instanceof SecurePinMessageFragment) {
            titleResID = R.string.secure_user_message;
        } else if (fragment instanceof SSOSetPasscodeFragment)
        {
            titleResID = R.string.create_secure_user_passcode;
        }
        return titleResID;
    }

    @Override
    public void maskPasswordFields(EditText[] editTextArray) {
        for(EditText editText : editTextArray) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }


    /**
     *Replaces fragments of SecurePinActivity based on the fragmentID
     */
    @Override
    public void replaceFragment(SecurePinFragmentID fragmentID, Bundle args) {
        Fragment fragmentToDisplay = null;
        int resID = -1;
        boolean isLayoutVisible = false;

        // Three cases redirect by calling this method again and return before committing anything,
        // so only the final target screen is committed.
        switch (fragmentID) {
            case FRAGMENT_CREATE_PASSWORD:
            fragmentToDisplay = new SecurePinCreatePasswordFragment();

                if (args == null) {
                    resID = -1;
                } else {
                    // Callers that set authorize_to_create_passcode get the authenticate title;
                    // otherwise the title comes from the fragment class.
                    resID = args.getBoolean("authorize_to_create_passcode") ?
                            R.string.authenticate : -1;
                    fragmentToDisplay.setArguments(args);
                }
                currentFragmentType = SecurePinFragmentID.FRAGMENT_CREATE_PASSWORD.code;
                break;
            case FRAGMENT_ENTER_PASSCODE:
                // While a key rotation is pending, the enter-passcode request shows the
                // forgot-passcode screen with is_token_rotated set.
                if (SecurePinUtils.isKeyRotationPending()) {
                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putBoolean("is_token_rotated", true);
                    replaceFragment(SecurePinFragmentID.FRAGMENT_FORGOT_PASSCODE, fragmentArgs);
                    return;
                }

                fragmentToDisplay = new SecurePinEnterPasscodeFragment();
                currentFragmentType = SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE.code;
                resID = -1;
                break;
            case FRAGMENT_FORGOT_PASSCODE:
                fragmentToDisplay = new SecurePinForgotFragment();

                if(args == null){
                    resID = -1;
                }
                else {
                    fragmentToDisplay.setArguments(args);
                    // The key is read as spelled; when it is true the title becomes authenticate.
                    resID = args.getBoolean("auto_valication") ? R.string.authenticate : -1;
                }
                currentFragmentType = SecurePinFragmentID.FRAGMENT_FORGOT_PASSCODE.code;
                break;
            case FRAGMENT_SHOW_MESSAGE:
                fragmentToDisplay = new SecurePinMessageFragment();
                currentFragmentType = SecurePinFragmentID.FRAGMENT_SHOW_MESSAGE.code;
                resID = -1;
                break;
            case FRAGMENT_CREATE_SSO_PASSCODE:
                PasscodeHelper.getInstance().setPackageName(getPackageName());
                fragmentToDisplay = new SSOSetPasscodeFragment();
                // After a change of DB auth type, an unauthorized request is sent to
                // create-password with the authorize flag. A later request that carries the flag
                // skips this redirect and shows the set-passcode screen.
                if( KeyUtils.isDbAuthTypeChanged() && (args == null || !args.getBoolean("authorize_to_create_passcode"))) {
                    {
                        Bundle passcodeArgs = new Bundle();
                        passcodeArgs.putBoolean("authorize_to_create_passcode", true);
                        replaceFragment(SecurePinFragmentID.FRAGMENT_CREATE_PASSWORD, passcodeArgs);
                        return;
                    }
                }
                currentFragmentType = SecurePinFragmentID.FRAGMENT_CREATE_SSO_PASSCODE.code;
                isLayoutVisible = true;
                resID = -1;
                break;
            case FRAGMENT_ENTER_SSO_PASSCODE_AND_CREATE_TOKEN:
                PasscodeHelper.getInstance().setPackageName(getPackageName());
                boolean isAvailable = false;
                // Only when token creation is not forced can a missing SSO token redirect to
                // passcode creation. That redirect passes null args, so it may redirect again to
                // create-password.
                if(!forceTokenCreation){
                    isAvailable = SecurePinUtils.hasNoSsoToken();
                }
                if (isAvailable) {
                    replaceFragment(SecurePinFragmentID.FRAGMENT_CREATE_SSO_PASSCODE, null);
                    return;
                }

                fragmentToDisplay = new SSOEnterPasscodeFragment();
                Bundle fragmentArgs = new Bundle();
                // The force flag is forwarded so the SSO enter-passcode fragment knows whether it
                // must create a token.
                fragmentArgs.putBoolean("force_token_creation", forceTokenCreation);
                fragmentToDisplay.setArguments(fragmentArgs);
                currentFragmentType = SecurePinFragmentID.FRAGMENT_ENTER_SSO_PASSCODE_AND_CREATE_TOKEN.code;
                resID = -1;
                break;
            case FRAGMENT_PRE_PROCESSING_PASSCODE:
                fragmentToDisplay = new SecurePinPreProcessingFragment();
                currentFragmentType = SecurePinFragmentID.FRAGMENT_PRE_PROCESSING_PASSCODE.code;
                resID = -1;
                break;
            case FRAGMENT_ENTER_PASSWORD:
                fragmentToDisplay = new SecurePinEnterPasswordFragment();
                currentFragmentType = SecurePinFragmentID.FRAGMENT_ENTER_PASSWORD.code;
                resID = -1;
                break;
        }

        // Committed allowing state loss, so a replacement requested after the state has been saved
        // is still applied.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.secure_pin_fragments_container, fragmentToDisplay,String.valueOf(currentFragmentType))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss();
        // A resID of -1 derives the title from the fragment class; otherwise the explicit string
        // wins.
        setActivityTitle(fragmentToDisplay, resID == -1 ? getFragmentTitleRes(fragmentToDisplay) : resID);
        setGuidelineVisible(isLayoutVisible);
        Logger.info("SecurePinActivity.replaceWith(). Got the fragment to replace. Fragment : "
                + ((fragmentToDisplay!=null) ? fragmentToDisplay.getClass().getCanonicalName() : "null"));
    }

    /**
     * Replaces any earlier listener; there is one listener for all instances.
     */
    public static void setStateHandler(StateListener stateListener) {
        stateHandler = stateListener;
    }

    @Override
    public void onStateChanged(int i) {
        // Only state 1 completes the unlock; every other state is ignored.
        switch (i) {
            case 1:
            finishWithSuccess();
                break;
            default:break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations from onCreate are undone so the singletons stop calling into a
        // destroyed activity.
        ApplicationStateManager.getInstance().removeListener(this);
        WorkspaceApp.getInstance().getController().removeListener(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, UnifiedPinController unifiedPinController, TokenBase tokenBase) { }

    @Override
    public void onDataResult(boolean isVlid, byte[] pass) {
        Logger.debug("lock -- onValidateInit " + isVlid +" pass: "+pass);
        // Only the validity flag drives the outcome; the byte array is not used beyond the log
        // line.
        handleValidation(isVlid);
    }

    @Override
    public void onInitResult(boolean result) {
        // Initialization results are only logged and change no state.
        Logger.debug("lock -- onValidateInit "+result);
    }

    /**
     * On success, the visible PIN-entry fragment is told, the splash notification is cancelled,
     * and a key-rotation check runs; on its success callback the activity finishes only if still
     * locked. On failure, the dialog is dismissed and the fragment, or else a wrong-PIN notice,
     * reports the rejection.
     */
    private void handleValidation(boolean result) {
        if (result) {
            Logger.debug("lock -- has Passcode ");

            if(currentFragmentType == SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE.code ||
                    currentFragmentType == SecurePinFragmentID.FRAGMENT_ENTER_PASSWORD.code) {
                // The cast requires the enter-passcode and enter-password fragments to implement
                // SecurePinFragmentCallback.
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(currentFragmentType));
                if(currentFragment != null) {
                    ((SecurePinFragmentCallback)currentFragment).onPinValidated();
                }
            }

            NotificationHelper2.cancelSplashLaunchNotification();
            final ApplicationStateManager stateManager = ApplicationStateManager.getInstance();
            stateManager.checkForKeyRotationAsync(getApplicationContext())
                    .addSuccessCallback(new SuccessCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            // The Boolean result is not inspected. If the state manager no longer
                            // reports locked, the activity stays open and only the dialog is
                            // dismissed.
                            if (stateManager.isLocked()) {
                                finishWithSuccess();
                            }
                            clearInput();
                        }
                    });
        } else {
            clearInput();

            if(currentFragmentType == SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE.code ||
                    currentFragmentType == SecurePinFragmentID.FRAGMENT_ENTER_PASSWORD.code) {
                Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(currentFragmentType));
                if(currentFragment != null) {
                    ((SecurePinFragmentCallback)currentFragment).onPinRejected();
                }
            }
            else {
                SecurePinUtils.notifyPinEntered(this, getResources().getString(R.string.wrong_pin_try_again));
            }
            Logger.debug("lock -- onValidateInit is not false");
            // Outside secure-user-PIN mode, a rejected PIN also clears the session token.
            if (!KeyUtils.isSecureUserPinMode()) {
                SecurePinUtils.clearSessionToken();
            }
        }
    }

    @Override
    public void onDataReceived(boolean result, byte[] data) {
        Logger.debug("lock -- onValidateRotationResponse "+result + " pass: "+data);
        // Rotation responses go through the same handling as ordinary validation results.
        handleValidation(result);
    }

    private void finishWithSuccess(){
        // The session is created from pendingPasscode before it is cleared, so setPendingPasscode
        // must be called before validation succeeds.
        SecurePinUtils.createSsoSession(pendingPasscode);
        SsoUtility.getInstance().updateAuthenticatedTimestamp(WorkspaceApp.getInstance().getPackageName());
        pendingPasscode = null;
        AWService.getInstance().onUnlocked();
        setResult(RESULT_OK, new Intent());
        finish();
        // The listener is told 0 after finish has been requested, matching the RESULT_OK set just
        // before.
        notifyStateListener(0);
        clearInput();
    }

    @Override
    public void setPendingPasscode(String pendingPasscode) {
        this.pendingPasscode = pendingPasscode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Code 2 tells the listener the screen was dismissed; the result is set to cancelled after
        // the default back handling.
        notifyStateListener(2);
        setResult(RESULT_CANCELED, new Intent());
    }

    private void setGuidelineVisible(boolean isVisible) {
        if (isVisible) {
            guidelineLayout.setVisibility(View.VISIBLE);
        } else {
            guidelineLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards activity results to the currently displayed fragment.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes only to the fragment tagged with the current code; super is not called,
        // so other fragments do not receive it.
        FragmentManager fragManager = getSupportFragmentManager();
        if(fragManager != null){
            Fragment currentFragment = fragManager.findFragmentByTag(String.valueOf(currentFragmentType));
            if(currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the value is part of the saved bundle that resolveFragmentType
        // reads on recreation.
        outState.putInt("fragment_type",fragmentType);
        super.onSaveInstanceState(outState);
    }
}
