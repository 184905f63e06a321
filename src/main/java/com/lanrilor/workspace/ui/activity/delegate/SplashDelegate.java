/*
 * Runs the splash screen that decides where a launch leads: recovery, the default home, the
 * console, the welcome wizard or enrollment. onCreate2 either redirects at once or shows the
 * splash layout, starts AWService for an enrolled device and registers enrollReceiver, recording
 * that in registered so onDestroy2 unregisters only what was registered. onResume2 classifies the
 * starting intent by its action and dispatches it. Enrollment paths end by starting AWService with
 * a URL and token, and an enrollcomplete broadcast to enrollReceiver then opens the
 * post-enrollment wizard or an error dialog. Status text goes to the splash status view, which is
 * looked up lazily.
 */
package com.lanrilor.workspace.ui.activity.delegate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.compliance.CompromisedPolicyCheck;
import com.lanrilor.compliance.PolicyCheck;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.LanriLorSDKManager;
import com.lanrilor.sdk.SDKDataProvider;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceIntentService;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.GetManagedAppsListMessage;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.enrollment.CheckForEmailProfileService;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.ui.activity.AgentEnrolledActivity;
import com.lanrilor.workspace.ui.activity.RecoverActivity;
import com.lanrilor.workspace.ui.wizard.AbstractPostEnrollWizardActivity;
import com.lanrilor.workspace.ui.wizard.ConfiguringDeviceWizard;
import com.lanrilor.workspace.ui.wizard.SecuringDeviceWizard;
import com.lanrilor.workspace.ui.wizard.StageChecks;
import com.lanrilor.workspace.ui.wizard.WelcomeEnrollmentWizard;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIUtils;

public class SplashDelegate implements ActivityDelegate {

    /**
     * Held as BaseActivity; the constructor casts, so passing any other Activity throws
     * ClassCastException.
     */
    private final BaseActivity activity;
    private final WorkspacePreferences settings =  WorkspacePreferences.getInstance();
    private ProgressDialog progDialog;
    private TextView statusView;
    /**
     * Set only in the splash branch of onCreate2, where enrollReceiver is registered. onDestroy2
     * reads it because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    boolean registered = false;


    public SplashDelegate(Activity activity) {
        this.activity = (BaseActivity) activity;
    }

    public void onCreate2(Bundle savedInstanceState) {
        // On an enrolled device with a stored upgrade manager version of 2 or less, the splash
        // hands over to RecoverActivity and finishes without looking at the starting intent.
        if (settings.getUpgradeManagerVersion() <= 2 &&  settings.isDeviceEnrolled()) {
            Intent intent = new Intent(activity, RecoverActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            //grab the starting intent
            Intent intent = activity.getIntent();
            //if launcher, the wizard must be accepted and the device enrolled
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)
                    && StageChecks.isCompleted() && settings.isDeviceEnrolled()) {
                //check to see if we were set as the default home
                PackageManager pm = activity.getPackageManager();
                // Resolving a HOME intent gives the component the system would pick as home; a
                // null result leaves packageName null and falls through to showConsole.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                ComponentName cn = homeIntent.resolveActivity(pm);
                String packageName = null;
                if (cn != null) {
                    packageName = cn.getPackageName();
                }
                if (packageName != null
                        && packageName.equalsIgnoreCase(activity.getPackageName())) {
                    // When this package is the default home, the package is recorded and the HOME
                    // intent is started in a new task. The splash then finishes so it does not
                    // stay on the back stack.
                    WorkspacePreferences.getInstance().setCurrentDefaultHome(activity.getPackageName());
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    activity.startActivity(homeIntent);
                    activity.finish();

                } else {
                    // Not the default home: showConsole launches Launcher only while the state
                    // manager reports isLocked, and otherwise launches nothing here.
                    showConsole();
                }
            } else {
                // Every other start shows the splash layout, and the progress bar is given a fixed
                // head start of 30.
                activity.setContentView(R.layout.splash);
                progressBar = (ProgressBar) activity.findViewById(R.id.progress_bar);
                progressBar.incrementProgressBy(30);

                // Only an enrolled device starts AWService here; an unenrolled one gets it later
                // from startEnrollment with the enroll action.
                if (WorkspacePreferences.getInstance().isDeviceEnrolled()) {
                    Intent serviceIntent = new Intent(activity, AWService.class);
                    activity.startService(serviceIntent);
                }
                //listen for enrollment and splash progress broadcasts
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.lanrilor.intent.action.enrollcomplete");
                filter.addAction("com.lanrilor.intent.action.SHOW_SPLASH_PROGRESS");
                filter.addAction("com.lanrilor.intent.action.SPLASH_PROGRESS_END");
                filter.addAction("com.lanrilor.intent.action.NATIVE_ENROLL_SPLASH_WS");
                filter.addAction("com.lanrilor.intent.action.ANCHOR_ENROLL_SPLASH_WS");
                // With registerReceiver, onReceive runs on the main thread while the splash lives.
                // registered must be set right after this, since onDestroy2 depends on it.
                activity.registerReceiver(enrollReceiver, filter);
                registered = true;
                // Initial text, shown until a progress broadcast or a progress intent replaces it.
                setStatusText(activity.getResources().getString(R.string.loading));
            }
        }
    }

    public void onStart2() {

    }

    @Override
    public void onResume2() {
        // onCreate2 may already have called finish for recovery or home; this guard skips
        // dispatching for a splash that is going away.
        if (!activity.isFinishing()) {
            // Paired with WorkspaceApp.deactivate in onPause2.
            WorkspaceApp.activate();
            Intent startingIntent = activity.getIntent();
            // onNewIntent2 does nothing, so each resume re-reads the intent the activity was
            // started with and repeats its branch.
            IntentSource source = resolveIntentSource(startingIntent);
            switch (source) {

                case NATIVE_ENROLL:
                    Logger.debug("Source was 'NATIVE_ENROLL'.");
                    startEnrollment(startingIntent);
                    break;

                case BROWSER:
                    Logger.debug("Source was 'BROWSER'.");
                    startEnrollment(startingIntent);
                    break;

                case LAUNCHER:
                    Logger.debug("Source was 'LAUNCHER'.");
                    // Launcher routing runs on a new thread. The checks are ordered so an enrolled
                    // agent takes precedence over this app's own enrollment state.
                    Thread appLoadThread = new Thread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (isAgentEnrolled()) {
                                        Intent agentSetupMessageIntent = 
                                        		new Intent(activity, AgentEnrolledActivity.class);
                                        activity.startActivity(agentSetupMessageIntent);
                                        activity.finish();
                                    } else if (!StageChecks.isCompleted() && settings.isDeviceEnrolled()) {
                                        // we were here before
                                        Intent completeEnrollment =
                                                AbstractPostEnrollWizardActivity.createIntent(activity);
                                        // Reached only when the agent is not enrolled, this device
                                        // is enrolled and StageChecks is not completed. The
                                        // post-enrollment wizard from createIntent then replaces
                                        // the splash.
                                        activity.startActivity(completeEnrollment);
                                        activity.finish();
                                    } else if (settings.isDeviceEnrolled()) {
                                        Logger.debug("Already enrolled, showing the console.");
                                        // showConsole launches nothing when the state manager is
                                        // not locked, which leaves the splash visible.
                                        showConsole();
                                    } else {
                                        Logger.debug("We are not enrolled, showing the Welcome screen.");
                                        showWelcome();
                                    }

                                }
                            }
                    );
                    appLoadThread.start();
                    break;
                case PROGRESS:
                    Logger.debug("Source was 'PROGRESS'.");
                    // An intent started with the progress action updates the status text the same
                    // way the broadcast does.
                    showSplashProgress(startingIntent);
                    break;
                case PROGRESS_END:
                    Logger.debug("Source was 'PROGRESS_END'.");
                    finishSplash();
                    break;
                case ANCHOR_ENROLL:
                    Logger.debug("Source was 'NATIVE_ENROLL'.");
                    // Reads enrollment details from the SDK on a background thread and continues
                    // through a native enrollment intent started by autoRegister.
                    startAnchorEnrollment();
                    break;
                case UNKNOWN:
                default:
                    break;
            }

        }
    }

    public void onPause2() {
        WorkspaceApp.deactivate();
    }

    public void onDestroy2() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
        if (registered) {
            activity.unregisterReceiver(enrollReceiver);
        }
    }

    public void onNewIntent2(Intent startingIntent) {
    }

    @Override
    public void onSaveInstanceState2(Bundle outState) {

    }

    /**
     * Runs after a successful enrollcomplete broadcast. It starts the email profile check, then
     * picks the wizard by whether passcode authentication is enabled; launchActivity finishes the
     * splash either way.
     */
    protected void startPostEnrollment() {
        Intent checkForEmailProfile = new Intent(activity, CheckForEmailProfileService.class);
        activity.startService(checkForEmailProfile);
        if(SsoUtility.getInstance().isPasscodeAuthEnabled()) {
            launchActivity(SecuringDeviceWizard.class);
        }
        else {
            launchActivity(ConfiguringDeviceWizard.class);
        }
    }

    private ProgressBar progressBar;
    /**
     * Looks the status view up once and caches it. It expects R.layout.splash, set in onCreate2,
     * to be the current content.
     */
    private TextView getStatusView() {
        if (statusView == null) {
            statusView = (TextView) activity.findViewById(R.id.splash_status);
        }
        return statusView;
    }

    private void setStatusText(final String status) {
        getStatusView().setText(status);
    }

    /**
     * Only three of the five actions registered in onCreate2 are handled here; the native and
     * anchor enroll actions reach this receiver with no effect.
     */
    private BroadcastReceiver enrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.lanrilor.intent.action.enrollcomplete")) {
                    boolean succeeded = false;
                    // A missing extras bundle or a missing succeeded flag both count as failure.
                    if (intent.getExtras() != null && intent.getExtras().getBoolean("succeeded")) {
                        succeeded = true;
                    }
                    if (succeeded) {
                        startPostEnrollment();
                    } else {
                        String msg = activity.getString(R.string.an_error_occurred_while_enrolling);
                        // A restrictions flag that is present and true swaps in the message that
                        // names enrollment restrictions.
                        if (intent.getExtras().containsKey("restrictions") && intent
                                .getExtras().getBoolean("restrictions")) {
                            msg = activity.getString(R.string.an_error_occurred_while_enrolling_possibly_caused_by_enrollment_restrictions);
                        }
                        // The dialog cannot be cancelled, so the only way on is OK, which launches
                        // the welcome wizard and finishes the splash.
                        WorkspaceNotifier.createDialogBuilder(context)
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showWelcome();
                                    }
                                }).show();
                    }
                } else if (intent.getAction().equals("com.lanrilor.intent.action.SHOW_SPLASH_PROGRESS")) {
                    showSplashProgress(intent);
                } else if (intent.getAction().equals("com.lanrilor.intent.action.SPLASH_PROGRESS_END")) {
                    finishSplash();
                }
            }
        }
    };

    /**
     * Values resolveIntentSource can return. UNKNOWN covers a null intent, a null action and any
     * unrecognised action.
     */
    private static enum IntentSource {
        BROWSER,
        LAUNCHER,
        PROGRESS,
        PROGRESS_END,
        NATIVE_ENROLL,
        ANCHOR_ENROLL,
        UNKNOWN
    }

    /**
     * Determines from the action of the starting {@link android.content.Intent Intent}
     * where this splash load came from.
     */
    private IntentSource resolveIntentSource(Intent startingIntent) {
        // Actions compare case-insensitively; for example, ACTION_VIEW gives BROWSER and
        // ACTION_MAIN gives LAUNCHER. startEnrollment calls this again on the same intent to tell
        // native enrollment extras apart from a data URI.
        IntentSource source = IntentSource.UNKNOWN;
        Logger.debug("Determining intent source.");
        if (startingIntent == null) {
            Logger.debug("The starting intent was null, returning 'UNKNOWN'.");
        } else {
            String action = startingIntent.getAction();
            if (action == null) {
                Logger.debug("Action was null, returning 'UNKNOWN'.");
            } else if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Logger.debug("Action was 'VIEW'.");
                source = IntentSource.BROWSER;
            } else if (action.equalsIgnoreCase(Intent.ACTION_MAIN)) {
                Logger.debug("Action was 'MAIN'.");
                source = IntentSource.LAUNCHER;
            } else if (action.equalsIgnoreCase("com.lanrilor.intent.action.SHOW_SPLASH_PROGRESS")) {
                Logger.debug("Action was 'ACTION_SHOW_SPLASH_PROGRESS.");
                source = IntentSource.PROGRESS;
            } else if (action.equalsIgnoreCase("com.lanrilor.intent.action.SPLASH_PROGRESS_END")) {
                Logger.debug("Action was 'ACTION_SPLASH_PROGRESS_END'.");
                source = IntentSource.PROGRESS_END;
            } else if (action.equalsIgnoreCase("com.lanrilor.intent.action.NATIVE_ENROLL_SPLASH_WS")) {
                Logger.debug("Action was 'NATIVE_ENROLL_PROGRESS'.");
                source = IntentSource.NATIVE_ENROLL;
            } else if (action.equalsIgnoreCase("com.lanrilor.intent.action.ANCHOR_ENROLL_SPLASH_WS")) {
                Logger.debug("Action was 'ANCHOR_ENROLL_PROGRESS'.");
                source = IntentSource.ANCHOR_ENROLL;
            }
        }
        return source;
    }

    private void showWelcome() {

        launchActivity(WelcomeEnrollmentWizard.class);
    }

    /**
     * Every navigation from the splash goes through here and finishes it, so Back does not return
     * to the splash.
     */
    private void launchActivity(Class<?> clazz) {
        Intent launch = new Intent(activity, clazz);
        activity.startActivity(launch);
        activity.finish();
    }

    /**
     * Launches the launcher only while isLocked is true; otherwise it does nothing and the current
     * screen stays.
     */
    private void showConsole() {
        if (ApplicationStateManager.getInstance().isLocked()) {
            //launching the container
            launchActivity(Launcher.class);
        }
    }

    /**
     * Reads the optional message extra. For example, the message "Syncing" shows that text, while
     * an absent, null or empty message, or null extras, shows the please_wait string.
     */
    private void showSplashProgress(Intent startingIntent) {
        Bundle extras = startingIntent.getExtras();
        boolean messageExists = false;
        if (extras != null) {
            messageExists = extras.containsKey("message");
        }
        if (messageExists) {
            String message = extras.getString("message");
            if(message == null || "".equals(message)){
            	setStatusText(activity.getResources().getString(R.string.please_wait));
            }
            else{
            	setStatusText(message);
            }
        } else {
        	setStatusText(activity.getResources().getString(R.string.please_wait));
        }
    }

    private void finishSplash() {
        activity.finish();
    }

    /**
     * Shows the progress text, then gates enrollment. Without a received SDK profile, or with a
     * compromised-device violation, a non-cancellable error dialog appears whose OK executes
     * BREAK_MDM. Otherwise an unenrolled device collects a URL and token and starts enrolling,
     * while an enrolled one does nothing more.
     */
    private void startEnrollment(Intent intent) {
        String url = null;
        String token = null;
        setStatusText(activity.getResources().getString(R.string.enrollment_is_in_progress));

        if (!WorkspacePreferences.getInstance().isSdkProfileReceived()) {
            WorkspaceNotifier.createDialogBuilder(activity).setCancelable(false)
                    .setTitle(activity.getString(R.string.error))
                    .setMessage(activity.getString(R.string.no_sdk_settings))
                    .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
                        }
                    }).show();
        } else {
            CompromisedPolicyCheck compromisedPolicyCheck = new CompromisedPolicyCheck();
            // The compromise check is evaluated on each attempt; only STATUS_VIOLATION blocks, and
            // any other status continues.
            if(compromisedPolicyCheck.getStatus() == PolicyCheck.STATUS_VIOLATION) {
                WorkspaceNotifier
                        .createDialogBuilder(activity)
                        .setCancelable(false)
                        .setTitle(activity.getString(R.string.error))
                        .setMessage(activity.getString(R.string.enrollment_blocked_rooted))
                        .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
                            }
                        })
                        .show();
            }
            else if (!settings.isDeviceEnrolled()) {
                // Native enrollment carries the URL and token as extras; browser intents carry
                // them as the url and token query parameters of the data URI.
                if (resolveIntentSource(intent) == IntentSource.NATIVE_ENROLL) {
                    url = intent.getExtras().getString("enrollUrl");
                    token = intent.getExtras().getString("enrollToken");
                }
                else {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        // With the default port, the url parameter is used as is. Otherwise
                        // buildEnrollUrl rewrites its port, and a null result stops enrollment at
                        // the check below.
                        if(settings.isDefaultPortUsed()) {
                            url = uri.getQueryParameter("url");
                        }
                        else {
                            url = buildEnrollUrl(uri);
                        }
                        token = uri.getQueryParameter("token");
                    }

                }
                // Both values must be present; if either is missing, nothing further happens and
                // the splash keeps showing the progress text.
                if (url != null && token != null) {
                    //signal to finish the activities
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.lanrilor.workspace.action.FINISH_ACTIVITY"));
                    // Marks the first interrogator send, then starts AWService with the enroll
                    // action and the same extra names that native enrollment intents use.
                    WorkspacePreferences.getInstance().setInterrogatorSentFirstTime(true);

                    Intent serviceIntent = new Intent(activity, AWService.class);
                    serviceIntent.setAction("com.lanrilor.intent.action.enroll");
                    serviceIntent.putExtra("enrollUrl", url);
                    serviceIntent.putExtra("enrollToken", token);
                    activity.startService(serviceIntent);

                    // The timestamps and the initial-setup flag are written right after AWService
                    // is started.
                    settings.markAwServiceTimeStamp();
                    settings.markAppSampleTimeStamp();

                    // Mark the initial setup as done
                    settings.setInitialSetupDone(true);

                    // Get App Details using aw token
                    AppDetailsTask mAppDetailsTask = new AppDetailsTask(token);
                    // The token is non-null here because of the check above, so doInBackground
                    // skips its work only if the token is empty.
                    mAppDetailsTask.execute();

                    // Last step: asks WorkspaceIntentService for the user profile message.
                    Intent userProfileIntent = new Intent(activity, WorkspaceIntentService.class);
                    userProfileIntent.setAction("lanrilor.intent.action.INTENT_ACTION_USER_PROFILE_MESSAGE");
                    activity.startService(userProfileIntent);

                }
            }
        }
    }

    /**
     * Switches the splash texts to the configuring state, then runs autoRegister on a new thread.
     * The views it touches come from R.layout.splash.
     */
    private void startAnchorEnrollment() {
        setStatusText(activity.getResources().getString(R.string.enrollment_is_in_progress));
        activity.findViewById(R.id.secondary_text).setVisibility(View.GONE);
        TextView textView = (TextView) activity.findViewById(R.id.primary_text);
        textView.setText(activity.getResources().getString(R.string.configuring_workspace));
        Thread appLoadThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        autoRegister();
                    }
                }
        );
        appLoadThread.start();
    }

    /**
     * Rebuilds the url query parameter with the configured enrollment port, keeping its scheme,
     * host, path, query and fragment. For example, https on host h with path /e and port 8443
     * becomes https on h, port 8443, path /e. Returns null when the parameter is absent, or, after
     * logging, when createURI rejects the parts.
     */
    private String buildEnrollUrl(Uri uri) {
        int port = WorkspacePreferences.getInstance().getEnrollmentPort();

        String url = uri.getQueryParameter("url");
        if (url == null) {
            return null;
        }
        Uri uriWithHost = Uri.parse(url);

        URI convertedUri = null;
        try {
            convertedUri = URIUtils.createURI(uriWithHost.getScheme(), uriWithHost.getHost(), port, uriWithHost.getPath(), uriWithHost.getQuery(), uriWithHost.getFragment());
        } catch (URISyntaxException e) {
            Logger.error(String.format("Invalid Enrollment URI: %s", uri.toString()), e);
        }

        return convertedUri == null ? null : convertedUri.toString();
    }

    /**
     * Reads the enrollment details from the agent through the SDK and, if the device is not
     * enrolled yet, starts a native enrollment with them.
     */
    protected void autoRegister() {
        // Reads the server name, group id, authorization token and enrollment username from the
        // SDK. With a usable host and group id on an unenrolled device, it stores them and starts
        // a native enrollment activity; a null SDK manager ends the attempt silently.
        String awHost = null;
        String awGroupId = null;
        // Stays empty when reading the enrollment data fails, and that empty value is what gets
        // stored.
        String username = "";
        String awAuthorizationToken = null;
        try {
            Context context = WorkspaceApp.getAppContext();
            LanriLorSDKManager sdk = LanriLorSDKManager.getInstance(context);
            if(sdk != null) {
                SDKDataProvider dataProvider = sdk.getSDKDataProvider();
                awHost = sdk.getServerName();
                awGroupId = sdk.getGroupId();
                // The authorization token is the SDK setting keyed by this device's UID.
                awAuthorizationToken = dataProvider.getSetting(LanriLorDevice.getAwDeviceUid(context), true);
                try {
                    username = dataProvider.getEnrollmentData();
                } catch (Exception e) {
                    Logger.error("Error while getting enrollment username", e);

                }

                // A null or empty host or group id ends the attempt with only a log entry; no
                // welcome screen is shown in that case.
                if (awHost == null || awHost.length() == 0 ||
                        awGroupId == null || awGroupId.length() == 0) {
                    Logger.debug("Could not get the serverurl or the group id from the agent.");
                } else {
                    // Built with https and a fixed path on the agent's host; the group id is
                    // checked above but is not part of the URL.
                    String awUrl = "https://" + awHost + "/deviceservices/Enrollment/LanriLorEnroll.aws";
                    if (!WorkspacePreferences.getInstance().isDeviceEnrolled()) {

                        // These preferences are written before the enrollment intent starts.
                        WorkspacePreferences.getInstance().setDeviceServicesHost(awHost);
                        WorkspacePreferences.getInstance().setEncryptedUserName(username);
                        WorkspacePreferences.getInstance().setAnchorEnrollmentType(1);
                        WorkspacePreferences.getInstance().setAuthorizationToken(awAuthorizationToken);

                        // This action resolves to NATIVE_ENROLL in resolveIntentSource, so a
                        // splash started with it goes through startEnrollment and reads enrollUrl
                        // and enrollToken from the extras. NEW_TASK is required because an
                        // application context, not an activity, starts it.
                        Intent intent = new Intent("com.lanrilor.intent.action.NATIVE_ENROLL_SPLASH_WS");
                        intent.putExtra("enrollUrl", awUrl);
                        intent.putExtra("enrollToken", awAuthorizationToken);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the SDK calls lands here and falls back to the welcome wizard,
            // launched from this background thread.
            Logger.error("Container does not Support Auto Registration, Show Welcome Activity",e);
            showWelcome();
        }
    }
    
    /**
     * Check to see if the agent is present for use in anchor enrollment.
     * If so, checks if it is enrolled.
     * <p>True if the agent is present and enrolled for anchor enrollment,
     * false if the agent is not present or if the agent is not enrolled.
     */ 
	private boolean isAgentEnrolled() {

		try {
        PackageManager pm = activity.getPackageManager();
        // getPackageInfo throws NameNotFoundException instead of returning null when the package
        // is missing, so an absent agent ends in the catch and the method returns false.
        PackageInfo packInfo = pm.getPackageInfo("com.lanrilor.androidagent", 0);
        if (packInfo != null) {
            Context context = WorkspaceApp.getAppContext();
            LanriLorSDKManager sdkManager = LanriLorSDKManager.getInstance(context);
            // A missing SDK manager, or an agent that is present but not enrolled, also gives
            // false.
            if(sdkManager != null  && sdkManager.isEnrolled()) {
                return true;
            }
        }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Exception in initialising sdk", e);
        } catch (Exception e) {
            Logger.error("Exception in initialising sdk", e);
        }
        return false;
	}

	/**
	 * Carries one enrollment token for a single run of the background request.
	 */
	private class AppDetailsTask extends AsyncTask<Void, Void, Void> {

        String token;

        AppDetailsTask(String token) {
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With a null or empty token, nothing is stored or sent.
            if(token == null || token.length() == 0) {
                return null;
            }
            else {
                // Stores the token as the authorization token before building the managed apps
                // message, which is constructed with the activity.
                WorkspacePreferences.getInstance().setAuthorizationToken(token);
                GetManagedAppsListMessage getManagedAppsListMessage = new GetManagedAppsListMessage(activity);
                getManagedAppsListMessage.send();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground and only logs.
            onDetailsDownloaded(result);
        }

        protected void onDetailsDownloaded(Void v) {
            Logger.info("Completed app details download task");
        }
    }
}
