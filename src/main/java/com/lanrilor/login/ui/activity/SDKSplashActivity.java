/*
 * Runs the login splash screen by building a LoginSplashChain, with a SecurityProviderHandler
 * inserted at position 0, and starting it from onResume. The chain reports each step back, and the
 * activity answers by launching the matching screen, asking for phone-state permission, or sliding
 * the login controls into view. Activity and permission results mostly set otherAppSucceeded, and
 * the next onResume then runs the saved currentHandler. currentStep and currentHandler link a
 * reported step to its continuation, and most launches and dialogs happen only while the inherited
 * resumed flag is true. onSuccess reports policies and analytics and then starts login; onFailure
 * turns the failure status into an error dialog.
 */
package com.lanrilor.login.ui.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.PolicyReporter;
import com.lanrilor.analytics.TrackingEvent;
import com.lanrilor.animation.ProgressBarAnimation;
import com.lanrilor.core.AppResources;
import com.lanrilor.login.AppAuthenticator;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.branding.ImageCallback;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.login.ui.enrollment.ConfirmDialogFragment;
import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.login.ui.views.LockView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.SsoSessionReturnCode;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.sdk.context.awsdkcontext.chains.LoginSplashChain;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.SecurityProviderHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.HandlerStep;
import com.lanrilor.timer.TimerManager;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class SDKSplashActivity extends SDKSplashBaseActivity implements LockView, AWSdkContextOps.ResultCallback, BaseStepHandler.StepListener, BaseHandler.StepListener {
    // Set when another activity or app returned a successful result; the current handler continues on resume.
    protected boolean otherAppSucceeded = false;

    /**
     * Assigned only in onCreate, and only when the application context implements SessionListener;
     * every later use expects it to be set.
     */
    private LoginSplashChain sdkController;
    private ProgressBar progressBar;

    private final int fadeDurationMs = 750;
    /**
     * Wait before the login controls slide in at step 11, in milliseconds.
     */
    private final int delayMs = 1500;
    /**
     * Used twice: as the wait after a primary-button click and as the length of both slide
     * animations.
     */
    private final int slideDurationMs = 750;
    private final int stepDurationMs = 750;
    private AppCompatButton primaryButton;
    private AppCompatButton secondaryButton;
    private ImageView brandImage;
    private TextView statusText;

    /**
     * The same fadeInAnimation instance is started on both primaryButton and statusText when the
     * controls appear.
     */
    Animation fadeOutAnimation;
    Animation fadeInAnimation;

    /**
     * Last step reported by onStep. It is reset to 0 once that step's activity is launched or its
     * handler is run, so a non-zero value left here means the step was not acted on (for example
     * while paused), and onResume replays it.
     */
    private int currentStep = 0;
    /**
     * The continuation to run once the current step is done; onResume, the permission flow and the
     * slide-out animation all run it.
     */
    private HandlerStep currentHandler;

    /**
     * True once the system permission request has been made. It is saved across recreation so that
     * a later denial with no rationale leads to the settings snackbar instead of a second request.
     */
    private boolean permissionChecked;
    /**
     * The rationale dialog, if one is showing; onPause cancels it, and a replay of step 10 can
     * show it again.
     */
    private AlertDialog permissionDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate under the same key.
        outState.putBoolean("is_permission_checked", permissionChecked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // the splash theme.
        setTheme(AppResources.Styles.splashTheme);
        super.onCreate(savedInstanceState);

        ActionBar rActionBar = getSupportActionBar();
        if (rActionBar != null) {
            rActionBar.hide();
        }

        setContentView(AppResources.Layouts.splashLayout);
        // The "Login" timer is started in onResume and after a permission result. It is stopped in
        // onPause, while waiting for permission and on success, where its elapsed time is logged
        // and tracked.
        TimerManager.getInstance().createTimer("Login");

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        // Sets the duration of the fade animation
        fadeInAnimation.setDuration(fadeDurationMs);
        fadeOutAnimation.setDuration(fadeDurationMs);

        brandImage = (ImageView) findViewById(AppResources.Ids.splashLogo);
        progressBar = (ProgressBar) findViewById(AppResources.Ids.splashProgress);
        primaryButton = (AppCompatButton) findViewById(AppResources.Ids.primaryButton);
        secondaryButton = (AppCompatButton) findViewById(AppResources.Ids.secondaryButton);

        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Waits slideDurationMs (750 ms) after the click before the controls slide out and
                // the current handler continues.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateLoginControlsOut();
                    }
                },slideDurationMs);
            }
        });

        statusText = (TextView) findViewById(AppResources.Ids.statusText);

        TypedValue typedValue = new TypedValue();
        // Resolves the splashProgressColor theme attribute to a resource id and tints the progress
        // drawable with it; onBrandingLoaded may later replace this with the branding primary
        // color.
        this.getTheme().resolveAttribute(AppResources.Attrs.splashProgressColor, typedValue, true);
        ((ProgressBar) findViewById(AppResources.Ids.splashProgress)).getProgressDrawable().setColorFilter(getResources().getColor(typedValue.resourceId), PorterDuff.Mode.SRC_IN);

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        if (savedInstanceState != null) {
            // Without saved state, permissionChecked keeps its default of false.
            permissionChecked = savedInstanceState.getBoolean("is_permission_checked", false);
        }

        // The chain needs the application as its SessionListener; if the application is not one,
        // no controller is built.
        if(getApplicationContext() instanceof SessionListener) {
            sdkController = new LoginSplashChain(this, this, (SessionListener) getApplicationContext(), this);
            List<BaseHandler> chains = new ArrayList<>();
            chains.add(new SecurityProviderHandler(this));
            // Places the security-provider handler at index 0 of the chain's handler list, ahead
            // of the handlers already in it.
            sdkController.insertChainsAt(chains, 0);
            initSdkContext(sdkController, sdkController.getListener());
        }
    }

    /**
     * Hands the controller the callback that the application builds around the given result callback.
     **/
    protected void initSdkContext(LoginSplashChain controller, AWSdkContextOps.ResultCallback resultCallback) {
        // The application context must also implement ChainCallbacks.Listener, or this cast
        // throws; the controller keeps the wrapped callback, not the one passed in.
        controller.setCallback(((ChainCallbacks.Listener) getApplicationContext()).wrapCallback(resultCallback));

    }

    @Override
    protected void onResume() {
        super.onResume();
        TimerManager.getInstance().getTimer("Login").start();

        // Three cases. If the chain is not active, it starts. If a result came back from another
        // screen, the flag is cleared and the saved handler runs. If a step arrived while paused
        // and was not launched, it is replayed.
        if (!sdkController.isSplashActive()) {
            sdkController.start();
        } else if (otherAppSucceeded) {
            otherAppSucceeded = false;
            if (currentHandler != null) {
                currentHandler.run();
            }
        } else if (currentHandler != null && currentStep != 0) {
            onStep(currentStep, currentHandler);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissErrorDialogFragment();
        TimerManager.getInstance().getTimer("Login").stop();

        if (permissionDialog != null) {
            permissionDialog.cancel();
            permissionDialog = null;
        }
    }

    /**
     * Lockout restarts the chain with the restart flag set; hideLockout restarts it with the flag
     * cleared.
     */
    @Override
    public void showLockout() {
        sdkController.setRestartFlag(true);
        sdkController.start();
    }

    @Override
    public void hideLockout() {
        sdkController.setRestartFlag(false);
        sdkController.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are the step numbers passed to startActivityWithFlags, so each case here
        // answers the step that launched the screen.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                case 8:
                case 9:
                // Codes 1, 8, 9 and 777 also tell the controller that the other app succeeded; 8
                // and 9 come from the other-app init snackbar.
                case 777: {
                    Logger.debug("SDKSplashActivity", "onActivityResult: receive result from other app for success.");
                    otherAppSucceeded = true;
                    sdkController.setOtherAppSucceeded(true);
                    break;
                }
                case 6: {
                    // Marks the server as typed by the user, so a later step 1 launch passes
                    // is_from_user_input as true.
                    sdkController.setServerSource(SDKDataModel.ServerSource.USER_INPUT);
                    otherAppSucceeded = true;
                    break;
                }
                // These steps only set the local flag, so onResume runs currentHandler without
                // informing the controller.
                case 2:
                case 3:
                case 5: {
                    otherAppSucceeded = true;
                    break;
                }
                case 12: {
                    // Step 12 marks the result as received even when the SDK context is idle and
                    // the login restarts.
                    sdkController.setResultReceived(true);

                    if (!isSdkActive()) {
                        // The SDK context is gone, so the login starts over.
                        SDKSessionManager.startSplashActivity(getApplicationContext());
                        finish();

                    } else {
                        Logger.debug("SDKSplashActivity", "onActivityResult: receive result from other app for success.");
                        otherAppSucceeded = true;
                        sdkController.setOtherAppSucceeded(true);
                    }
                    break;
                }
                case 13: {
                    if (!isSdkActive()) {
                        // The SDK context is gone, so the login starts over.
                        SDKSessionManager.startSplashActivity(getApplicationContext());
                        finish();

                    } else {
                        Logger.debug("SDKSplashActivity", "onActivityResult: receive result from other app for success.");
                        otherAppSucceeded = true;
                        sdkController.setOtherAppSucceeded(true);
                    }
                    break;
                }
            }
        } else if (resultCode == 100) {
            currentStep = 0;
            if (requestCode == 1 && data != null) {
                // onActivityResult runs before onResume, so resumed is forced on here; otherwise
                // showErrorDialog would show nothing.
                resumed = true;
                String errorMessage = data.getStringExtra("loginResult");
                showErrorDialog(errorMessage, false);
            } else {
                sdkController.setSplashActive(false);
            }
        } else {
            // Any other result code, including a cancel, ends the splash screen.
            Logger.debug("SDKSplashActivity", "onActivityResult: receive cancel for other activity.");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 matches requestPhoneStatePermission. A grant counts only while step 10 is
        // pending. On denial currentStep stays 10, so onResume replays the step and shows the
        // rationale or the settings snackbar.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && currentStep == 10) {
            otherAppSucceeded = true;
        }
        // Restarts the timer that checkPhoneStatePermission stopped while waiting on the user.
        TimerManager.getInstance().getTimer("Login").start();
    }

    /**
     * Animates the progress bar to the share of finished steps.
     */
    @Override
    public void onStep(int total, int current, String message) {
        // Integer percentage of finished steps: current 3 of total 8 gives 300 / 8 = 37. A total
        // of zero throws ArithmeticException.
        int progressStatus = ((int) (current * 100) / total);
        // Animates from the bar's present value to the new one over 300 ms, so progress moves
        // smoothly even when steps jump.
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), progressStatus);
        anim.setDuration(300);
        progressBar.startAnimation(anim);
        Logger.info("SDKSplashActivity", String.format("login progress current handler:%s progress %d from %d", message, current, total));
    }

    /**
     * Launches the screen or action that the given login step needs.
     *
     * @param previousStep The step, also used as request code for the activity result.
     * @param nextHandler  The handler to run once the step is done.
     */
    @Override
    public void onStep(int previousStep, HandlerStep nextHandler) {
        // Saved before the switch so that a step not launched now, because the activity is paused,
        // can be replayed by onResume.
        currentStep = previousStep;
        currentHandler = nextHandler;

        Intent intent = null;
        // Steps 2, 1, 3, 6 and 777 open a screen. Steps 4 and 7 work on the SSO session, 10 checks
        // permission and 11 shows the login controls. Any other value is stored but starts
        // nothing.
        switch (previousStep) {
            case 2: {
                intent = new Intent(this, SDKEulaActivity.class);
                break;
            }
            case 1: {
                intent = new Intent(this, SDKAuthenticationActivity.class);
                intent.putExtra("isLoginMode", true);
                intent.putExtra("is_from_user_input", sdkController.getServerSource() == SDKDataModel.ServerSource.USER_INPUT);
                break;
            }
            case 3: {
                intent = new Intent(this, SDKPasscodeActivity.class);
                break;
            }
            case 4:
            case 7: {
                handleSsoSessionStep(previousStep);
                break;
            }
            case 11: {
                // currentStep stays 11 here, so a later onResume runs this again;
                // animateLoginControlsIn does nothing once the button is visible.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        animateLoginControlsIn();
                    }
                }, delayMs);
                break;
            }
            case 6: {
                intent = new Intent(this, SDKEmailValidationActivity.class);
                break;
            }
            case 777: {
                intent = new Intent(this, SDKAuthenticationActivity.class);
                break;
            }
            case 10: {
                checkPhoneStatePermission();
                break;
            }
        }

        if (intent != null) {
            // The step doubles as the request code that onActivityResult switches on; SINGLE_TOP
            // avoids stacking a second copy of a screen already on top.
            startActivityWithFlags(intent, previousStep, Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
    }

    @Override
    public void onStepWithData(int previousStep, HandlerStep nextHandler, Object innerData) {
        Logger.debug("SDKSplashActivity", "getDetailsFromRemoteApp.");
        currentStep = previousStep;
        currentHandler = nextHandler;

        // Only steps 8 and 9 with AuthMetaData show the snackbar; other steps are just stored and
        // wait for onResume.
        if ((previousStep == 9 || previousStep == 8) && innerData instanceof AuthMetaData) {
            AuthMetaData metaData = (AuthMetaData) innerData;
            showOtherAppInitSnackbar(previousStep, metaData.sourcePackage, metaData.appName);
        }
    }

    @Override
    public void onSuccess(int status, Object passcode) {
        // Stopped before reading, so the logged and tracked duration covers only the running time
        // of the login flow.
        TimerManager.getInstance().getTimer("Login").stop();
        Logger.debug("SDKSplashActivity", "onSuccess : Time cost of login flow:" + TimerManager.getInstance().getTimer("Login").getElapsedTime());
        SdkSettingsStore sdkSettingsStore = SDKContextHolder.getInstance().getConfiguration();
        SharedPreferences sdkConfigPreferences = SDKContextHolder.getInstance().getSecurePreferences();
        PolicyReporter policyReporter = new PolicyReporter(sdkSettingsStore, sdkConfigPreferences);
        // Analytics is enabled before the policy report and the tracking event, so both are
        // recorded.
        Analytics.getInstance().setEnabled(true);
        policyReporter.reportPolicies(getApplicationContext());
        new TrackingEvent.Builder("SDK Initialized").withProperty("SDK Duration", TimerManager.getInstance().getTimer("Login").getElapsedTime()).build().track();

        // The SDK steps are done; the app login request follows.
        sendLoginRequest();
    }

    /**
     * Shows a snack bar that lets the user start the other app to init this app.
     *
     * @param step        The login step. Like login or passcode step.
     * @param packageName The other app's package name
     * @param appLabel    The other app's label/name
     */
    protected void showOtherAppInitSnackbar(final int step, String packageName, String appLabel) {
        // Build the intent to start
        final String initAction = packageName + (step == 8 ? ".login.SDKAuthenticationActivity.INIT" : ".login.SDKPasscodeActivity.INIT");

        Logger.debug("SDKSplashActivity", "showAskInitOtherAppSnackBar: show snack to trigger other app.");
        // Build text message to user.
        appLabel = TextUtils.isEmpty(appLabel) || "null".equals(appLabel) ? "Companion Application" : appLabel;

        // Create the snack bar with the ability to start other app for init.
        Snackbar snackbar = Snackbar.make
                (findViewById(android.R.id.content),
                        getString(AppResources.ComplianceErrorCodes.otherAppInitMessage, SDKLoginSettingsHelper.getAppLabel(
                                getApplicationContext()), appLabel), Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(getString(AppResources.ComplianceErrorCodes.otherAppInitAction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Logger.debug("SDKSplashActivity", "start other activitys for init.");
                    // Uses the step as the request code, so the other app's result returns as 8 or
                    // 9 and sets otherAppSucceeded.
                    startActivityWithFlags(buildOtherAppIntent(initAction), step, Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } catch (ActivityNotFoundException ex) {
                    Logger.warn("SDKSplashActivity", "Activity not found exception, the package for other activity may be removed");
                    // If no activity handles the action, the chain restarts rather than waiting on
                    // an app that cannot answer.
                    sdkController.start();
                }
            }
        }).show();
    }

    /**
     * Builds the intent that asks the other app to run its init step.
     *
     * @param action The action of the other app's component to start.
     * @return The built intent for other app.
     */
    private Intent buildOtherAppIntent(String action) {
        Logger.debug("SDKSplashActivity", "start other activity init step: " + action);
        // An implicit intent that carries only the action, so the system resolves which app
        // handles it.
        Intent intent = new Intent(action);
        intent.putExtra("init_result_from_other_aw_app", true);
        intent.putExtra("init_aes_wrap_token", true);
        return intent;
    }

    private void handleSsoSessionStep(int step) {
        // Acts only while resumed. Otherwise currentStep keeps its value and onResume replays the
        // step.
        if (resumed) {
            if (step == 7) {
                // Step 7 continues unless the SSO validation reports that authentication is still
                // in progress.
                if (SsoSessionReturnCode.AUTH_IN_PROGRESS != SDKManager.validateSSOSession(this)) {
                    currentHandler.run();
                }
            } else if (SsoSessionReturnCode.BROKER_APP_NOT_AVAILABLE == SDKManager.endSSOSessionAndPromptPasscod(this)) {
                currentHandler.run();
            }
            currentStep = 0;
        }
    }

    protected void startActivityWithFlags(Intent intent, int requestCode, int flags) {
        // No-op when not resumed, which leaves currentStep set for replay. setFlags replaces any
        // flags the intent already had.
        if (resumed) {
            intent.setFlags(flags);
            startActivityForResult(intent, requestCode);
            currentStep = 0;
        }
    }

    protected void showErrorDialog(String errorMessage, boolean isRetryVisible) {
        // Any open error dialog is removed before a new one is shown, so two do not stack.
        dismissErrorDialogFragment();
        if (resumed) {
            ErrorDialogs.showErrorDialogWithCallback(errorMessage, true, this, this, isRetryVisible);
        }
    }

    protected void checkPhoneStatePermission() {
        // If permission is already granted the step ends and the flow continues. Otherwise the
        // timer pauses and the user gets the rationale dialog, the first request, or the settings
        // snackbar if the request was already made.
        if (hasPhoneStatePermission()) {
            currentStep = 0;
            currentHandler.run();
        } else {
            TimerManager.getInstance().getTimer("Login").stop();
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                showPermissionRationaleDialog();
            } else if (!permissionChecked) {
                requestPhoneStatePermission();
            } else {
                showPermissionSettingsSnackbar();
            }
        }
    }

    protected void requestPhoneStatePermission() {
        // Set before the request, so a later denial with no rationale leads to the settings
        // snackbar instead of another request.
        permissionChecked = true;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                100);
    }

    protected boolean hasPhoneStatePermission() {
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    protected void showPermissionRationaleDialog() {
        // Shown only while resumed and when not already on screen; it cannot be cancelled, so only
        // its button, which repeats the request, closes it.
        if (resumed && (permissionDialog == null || !permissionDialog.isShowing())) {
            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(AppResources.ComplianceErrorCodes.permissionRationaleTitle))
                    .setMessage(getString(AppResources.ComplianceErrorCodes.permissionRationaleMessage))
                    .setCancelable(false)
                    .setPositiveButton(getString(AppResources.ComplianceErrorCodes.permissionRationaleButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPhoneStatePermission();
                        }
                    })
                    .show();
        }
    }

    protected void showPermissionSettingsSnackbar() {
        Snackbar.make
                (findViewById(android.R.id.content),
                        getString(AppResources.ComplianceErrorCodes.permissionDeniedMessage), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(AppResources.ComplianceErrorCodes.openSettingsLabel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens this app's details page in system settings. On return, onResume
                        // replays step 10 and checks the permission again.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    protected void dismissErrorDialogFragment() {
        // Only acts while resumed.
        if (resumed) {
            ConfirmDialogFragment fragmentDialog = (ConfirmDialogFragment) getFragmentManager().
                    findFragmentByTag("error_dialog");
            if (fragmentDialog != null) {
                fragmentDialog.dismiss();
            }
        }
    }

    /**
     * Hides the login controls and slides the top view back to its
     * original position, then runs the current handler.
     */
    protected void animateLoginControlsOut() {
        // Slides the top view from its present offset back to 0 over slideDurationMs. Only when
        // that ends does the flow continue, so the next screen never starts mid-animation.
        final View topView = (View) findViewById(AppResources.Ids.splashTopView);
        final ImageView logoImageView = (ImageView) findViewById(AppResources.Ids.splashLogo);

        primaryButton.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);

        ObjectAnimator slideUp = ObjectAnimator.ofFloat(topView, "translationY", topView.getTranslationY(), 0);
        slideUp.setDuration(slideDurationMs);
        slideUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // With no saved handler the slide finishes and nothing continues.
                if (currentHandler != null) {

                    currentStep = 0;
                    currentHandler.run();
                    progressBar.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        slideUp.start();
    }

    /**
     * Slides the top view up below the action bar height and
     * fades in the login controls.
     */
    protected void animateLoginControlsIn() {
        // Guards against a second slide-in when step 11 is replayed.
        if (primaryButton.getVisibility() != View.VISIBLE) {
            final View topView = (View) findViewById(AppResources.Ids.splashTopView);
            final ImageView logoImageView = (ImageView) findViewById(AppResources.Ids.splashLogo);

            progressBar.setVisibility(View.GONE);

            int[] attrTitleBar = new int[]{android.R.attr.actionBarSize};
            TypedArray ta = getApplicationContext().getTheme().obtainStyledAttributes(attrTitleBar);
            // The action bar height from the theme, in pixels, or 0 if the attribute is missing;
            // the TypedArray is recycled right after.
            int titleBarHeight = (int) ta.getDimension(0, 0);
            ta.recycle();

            int logoImageHeight = logoImageView.getTop();

            // Moves the top view up by the logo's top offset less the action bar height: logo top
            // 400 px and bar 56 px give translationY -344.
            ObjectAnimator slideUp = ObjectAnimator.ofFloat(topView, "translationY", 0, -logoImageHeight + titleBarHeight);
            slideUp.setDuration(slideDurationMs);
            slideUp.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The status line shows the server URL the chain resolved.
                    statusText.setText(sdkController.getServerUrl());
                    primaryButton.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    primaryButton.startAnimation(fadeInAnimation);
                    statusText.startAnimation(fadeInAnimation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

            });
            slideUp.start();
        }
    }

    protected void sendLoginRequest() {
        AppAuthenticator.getInstance(getApplicationContext()).login(this);
    }

    @Override
    public void onBrandingLoaded(Branding branding) {
        Integer primaryColor = branding.getPrimaryColor();
        // Without a branding primary color the theme tint and default button stay as they are; the
        // splash image still loads.
        if (primaryColor != null) {
            ((ProgressBar) findViewById(AppResources.Ids.splashProgress)).getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // ColorStateList takes the first matching state set, so the empty default set must
                // stay last.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed}, // pressed
                        new int[]{android.R.attr.state_focused}, // focused
                        new int[]{android.R.attr.state_activated}, // activated
                        new int[]{} // default
                };
                int[] colors = new int[]{
                        AppResources.Colors.buttonPressedColor,
                        AppResources.Colors.buttonPressedColor,
                        AppResources.Colors.buttonPressedColor,
                        primaryColor
                };
                final ColorStateList rippleColors = new ColorStateList(states, colors);
                // The ripple's content is a plain primary-color drawable with no mask.
                primaryButton.setBackground(new RippleDrawable(rippleColors, new ColorDrawable(primaryColor), null));
            } else {
                primaryButton.setBackgroundColor(primaryColor);
            }
        }

        branding.loadSplashScreen(new ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
                // A null bitmap keeps the logo from the layout.
                if (bitmap != null) {
                    brandImage.setImageBitmap(bitmap);
                }
            }
        });

    }

    @Override
    public void onFailure(LanriLorSDKException exception) {

        String errorMessage;
        // Only the gateway-related statuses make the retry option visible.
        boolean retryable = false;
        switch (exception.getStatus()) {
            case SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING:
                errorMessage = getString(AppResources.ComplianceErrorCodes.sdkSettingsFetchFailedError);
                break;
            case SDK_CONTEXT_NO_NETWORK:
                errorMessage = getString(AppResources.ComplianceErrorCodes.noNetworkError);
                break;
            case SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE:
                errorMessage = getString(AppResources.ComplianceErrorCodes.initializeFailedError);
                break;
            case SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING:
                errorMessage = getString(AppResources.ComplianceErrorCodes.appSettingsFetchFailedError);
                break;
            case SDK_CONTEXT_EULA_FETCH_FAILED:
                errorMessage = getString(AppResources.ComplianceErrorCodes.eulaFetchFailedError);
                break;
            case SDK_CONTEXT_MAG_FETCH_FAILED:
            case GATEWAY_FAILED_IN_CONFIGURING:
            case GATEWAY_INVALID_CONFIG:
            case GATEWAY_PROXY_NOT_ENABLED:
            case GATEWAY_PROXY_TYPE_NOT_SUPPORTED:
                // Gateway errors show the numeric status code inside the formatted message.
                errorMessage = String.format(getString(AppResources.ComplianceErrorCodes.gatewayErrorWithCode), exception.getStatus().getCode());
                retryable = true;
                break;
            case SDK_SERVER_COMMUNICATION_FAILED:
                errorMessage = getString(AppResources.ComplianceErrorCodes.serverCommunicationError);
                break;
            case SDK_CERT_PINNING_FAILED:
                errorMessage = getString(AppResources.ComplianceErrorCodes.certPinningFailedError);
                break;
            case SDK_NO_ANCHOR_APP_FAILED:
                errorMessage = getString(AppResources.ComplianceErrorCodes.noAnchorAppError);
                break;
            default:
                // Any status not listed falls back to a generic message that includes its code.
                errorMessage = getString(AppResources.ComplianceErrorCodes.genericErrorWithCode, String.valueOf(exception.getStatus().getCode()));
                break;
        }
        showErrorDialog(errorMessage, retryable);
    }
}
