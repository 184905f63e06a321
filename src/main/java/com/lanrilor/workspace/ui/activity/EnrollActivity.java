/*
 * Runs device enrollment from one screen. The server URL and group id come from a corporate email
 * whose domain is looked up, from direct entry, from a link intent or from a scanned QR code. Each
 * path starts a ConnectionTestTask against the server, either from onClick or, for a scan, from
 * parseScanResult. connectionReceiver handles the completion or browser-enrollment broadcast,
 * wipes stored app state, saves the tested host and starts EnrollmentTask, which calls
 * enrollWithServer off the UI thread. Details of a failed validation are kept in fields that the
 * task's onPostExecute shows and that the next onClick sends back.
 */
package com.lanrilor.workspace.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.keymanagement.KeyUtils;
import com.lanrilor.launcher.Launcher;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.ConnectionTestTask;
import com.lanrilor.util.PackageAuthorizer;
import com.lanrilor.util.Logger;
import com.lanrilor.util.SecurePreferenceUtils;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.data.access.AppStatePreferences;
import com.lanrilor.workspace.database.WorkspaceDatabaseUtils;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.enrollment.GetLocationGroupAndServerUrlMessage;
import com.lanrilor.workspace.enrollment.ValidateGroupIdentifierMessage;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.ui.wizard.AbstractPostEnrollWizardActivity;
import com.lanrilor.workspace.ui.wizard.StageChecks;
import com.lanrilor.workspace.utility.EnrollmentUtility;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * @Description Handles the Enrollment.
 */
@SuppressLint("NewApi")
public class EnrollActivity extends BaseActionBarActivity implements View.OnClickListener
{

    private EditText emailEditText;
    private EditText urlEditText;
    private EditText tokenEditText;
    private Button enrollButton;
    /**
     * Starts empty. After a failed validation it holds the session id the server returned, and
     * enrollWithServer sends it with the next validation request.
     */
    private String locationGroup = "";
    /**
     * Login name from a link or a QR code. When it is non-empty, enrollWithServer passes it to the
     * first native enrollment step under the "userName" key.
     */
    private String userName;
    /**
     * Copied from the last rejected validation response. When true, onClick will not proceed until
     * the captcha field has text, and EnrollmentTask shows the decoded captcha image.
     */
    private boolean captchaRequired = false;
    /**
     * Notification text from the last rejected validation. EnrollmentTask shows it as an error
     * dialog once enrollWithServer returns.
     */
    private String enrollError = "";
    /**
     * The user's captcha answer, read in onClick only when captchaRequired is set, and sent along
     * with the group id validation.
     */
    private String captchaText = "";
    /**
     * Base64 image data from a rejected validation, decoded into captchaImage by EnrollmentTask.
     */
    private String captchaImagePath = "";
    private ImageView captchaImage;
    private EditText captchaEditText;
    private TextView captchaTextView;
    /**
     * Picks the branch in onClick. True runs the email domain lookup; false checks the server URL
     * and group id fields and starts the connection test.
     */
    private boolean emailMode = true;
    /**
     * When true, onClick first calls validateFields, which can switch back to email mode if either
     * server field is blank.
     */
    private boolean showServerFields = false;
    private ProgressDialog progressDialog;
    /**
     * One of the EnrollmentType constants, read from the launch intent. In SCAN mode the OK button
     * of the error dialogs finishes the activity.
     */
    private int enrollmentType = EnrollmentType.ADVANCED;
    private String scanResult = null;
    private String groupId;
    /**
     * USER when the values come from a tap or keyboard action, AUTO_DISCOVERY when onClick gets a
     * null view from a deep link. The value is sent with the validation request.
     */
    private EnrollmentEnums.EnrollmentGroupIdSource groupIdSource;
    /**
     * Activation code from a QR code; the same value is copied into groupId.
     */
    private String activationCode;
    /**
     * Server taken from a QR code, either the host of a web link or its ServerURL parameter, and
     * passed to the connection test.
     */
    private String serverUrl;
    private String loginUserName;
    /**
     * Validates and enrolls after a successful connection test; onDestroy cancels it.
     */
    private EnrollmentTask enrollmentTask;
    /**
     * Holds the running ConnectionTestTask so that onDestroy can cancel it.
     */
    private AsyncTask<String, Void, Void> lookupTask;
    private ProgressBar progressBar;
    /**
     * Guards unregisterReceiver in onDestroy. onCreate skips registration for an unauthorized
     * package, and unregistering a receiver that was never registered throws.
     */
    boolean receiverRegistered = false;


    /**
     * Values of the "ChoosenEnrollmentType" intent extra that setupForType switches on. A missing
     * extra means ADVANCED.
     */
    private static class EnrollmentType
    {
        public final static int EMAIL = 1;
        public final static int ADVANCED = 2;
        public final static int SCAN = 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);

        // An unauthorized package gets only an error dialog, with no layout, no receiver and no
        // view fields assigned.
        if (isAppValid() == false)
        {
            showErrorMessage(R.string.enroll_prohibited);
        }
        else
        {
            setContentView(R.layout.awenroll_validate_server_gid_container);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setProgress(10);
            progressBar.setProgress(0);
            super.setPrimaryText(R.string.welcome);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lanrilor.intent.action.CONNECTION_TEST_COMPLETE");
            intentFilter.addAction("com.lanrilor.intent.action.USE_BROWSER_ENROLLMENT");

            // From API 33 the receiver is registered with the not-exported flag, so only
            // broadcasts from this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(connectionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                registerReceiver(connectionReceiver, intentFilter);
            }
            receiverRegistered = true;

            emailEditText = (EditText) findViewById(R.id.corporate_email);
            enrollButton = (Button) findViewById(R.id.enroll_btn);
            enrollButton.setOnClickListener(this);
            urlEditText = (EditText) findViewById(R.id.enroll_url_text);
            tokenEditText = (EditText) findViewById(R.id.enroll_token_text);
            groupIdSource = EnrollmentEnums.EnrollmentGroupIdSource.USER;
            // The default of ADVANCED applies when the launcher did not pass a type.
            enrollmentType = getIntent().getIntExtra("ChoosenEnrollmentType", EnrollmentType.ADVANCED);
            captchaImage = (ImageView) findViewById(R.id.captcha_image);
            captchaTextView = (TextView) findViewById(R.id.captcha_text_view);
            captchaEditText = (EditText) findViewById(R.id.captcha_edit_text);

            // routeIntent runs before setupForType, so link data can fill the fields and start
            // enrollment through applyEnrollmentParams before the screen is arranged for the
            // chosen type.
            routeIntent();
            setupForType(enrollmentType);
            NotificationHelper2.cancelReenrollmentAgent();
        }
    }

    /**
     * Checks whether the app is valid
     */
    private boolean isAppValid()
    {
        // PackageAuthorizer decides from the app's own package name and package manager.
        return new PackageAuthorizer().isAuthorized(WorkspaceApp.getAppContext().getPackageName(),
                WorkspaceApp.getAppContext().getPackageManager());
    }


    /**
     * A new link delivered to a running instance is applied only while the device is not enrolled.
     * Once enrolled, the launcher opens and this screen closes.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (!WorkspacePreferences.getInstance().isDeviceEnrolled())
        {
            parseLinkParams(intent);
        }
        else
        {
            startActivity(new Intent(this, Launcher.class));
            finish();
        }
    }


    /**
     * Handles external enrollment requests passed as intent data.
     */
    private void routeIntent()
    {
        Intent intent = getIntent();

        // Only intents that carry data are routed here; a plain launch leaves the screen as
        // setupForType arranges it.
        if (intent.getData() != null)
        {
            if (WorkspacePreferences.getInstance().isDeviceEnrolled() == false)
            {
                parseEnrollmentUri(intent);
            }
            else
            {
                // An enrolled device with unfinished post-enroll stages goes to the wizard,
                // otherwise to the launcher. In both cases this activity finishes.
                if (StageChecks.isCompleted() == false && WorkspacePreferences.getInstance().isDeviceEnrolled() == true)
                {
                    startActivity(AbstractPostEnrollWizardActivity.createIntent(this));
                    finish();
                }
                else
                {
                    startActivity(new Intent(this, Launcher.class));
                    finish();
                }
            }
        }
    }


    /**
     * Handles an incoming Intent URI carrying enrollment parameters. The recognised
     * parameters are collected into a map and applied.
     *
     * @param intent
     */
    private void parseEnrollmentUri(Intent intent)
    {
        Uri uri = intent.getData();
        // The query may carry credentials, so it is left out of the log
        Logger.debug("EnrollActivity: parseUriEnrollment uri="
                + (uri != null ? uri.buildUpon().clearQuery().build() : null));
        Map<String, String> result = new HashMap<>();

        if (uri != null)
        {
            // The full link, query included, is stored as the enroll URL before any parameters are
            // read.
            WorkspacePreferences.getInstance().setEnrollUrl(uri.toString());

            Set<String> keySet = uri.getQueryParameterNames();
            // Only these parameter names are collected; any other query parameter is ignored.
            ArrayList<String> search =
                    new ArrayList<String>(Arrays.asList("serverurl",
                            "gid",
                            "un",
                            "pw")

                    );

            for (String key : keySet)
            {
                // Names are lowercased before the comparison, and the lowercased name is also the
                // one used to fetch the value.
                String keyToLower = key.toLowerCase();
                if (search.contains(keyToLower))
                {
                    String value = uri.getQueryParameter(keyToLower);
                    result.put(keyToLower, value);
                }
            }
        }
        // An empty map, from missing data or from no recognised names, leaves the screen as it is.
        applyEnrollmentParams(result);
    }

    /**
     * Fills the server fields from the collected values and submits with a null view, which
     * onClick records as AUTO_DISCOVERY. For example, serverurl=host and gid=G put host in the URL
     * field and G in the group id field, then start the connection test.
     */
    private void applyEnrollmentParams(Map<String, String> params)
    {
        if (!params.isEmpty())
        {
            this.emailMode = false;

            userName = params.get("un");
            urlEditText.setText(params.get("serverurl"));
            tokenEditText.setText(params.get("gid"));
            onClick(null);
        }
    }

    /**
     * Reads the enrollment link parameters from the intent data or, when there is none, from the extras.
     *
     * @param intent
     */
    private void parseLinkParams(Intent intent)
    {
        Uri uri = intent.getData();
        // The list is positional: server URL, group id, user name, and each entry may be null.
        List<String> params = new ArrayList<>();

        // With data, the values are read from query parameters by exact name; without data, the
        // same names are read from the intent extras.
        if (uri != null)
        {
            WorkspacePreferences.getInstance().setEnrollUrl(uri.toString());
            params.add(uri.getQueryParameter("serverurl"));
            params.add(uri.getQueryParameter("gid"));
            params.add(uri.getQueryParameter("un"));
        }
        else
        {
            params.add(intent.getStringExtra("serverurl"));
            params.add(intent.getStringExtra("gid"));
            params.add(intent.getStringExtra("un"));
        }

        if (params != null)
        {
            Logger.debug("Enrollment link params - " + params.toString());
            applyLinkParams(params);
        }
    }

    private void applyLinkParams(List<String> params)
    {
        // Null entries are dropped, so the size counts the values present and the switch assigns
        // them by position. Three values set userName, the group id field and the URL field; a
        // single value sets only the URL field.
        params.removeAll(Collections.singleton(null));
        if (!params.isEmpty())
        {
            this.emailMode = false;

            // Cases fall through so that every present value is applied
            switch (params.size())
            {
                case 3:
                    userName = params.get(2);
                case 2:
                    tokenEditText.setText(params.get(1));
                case 1:
                    urlEditText.setText(params.get(0));
                    break;
                default:
                    break;
            }
            // Submitting with the enroll button marks the group id as USER entered, unlike the
            // null view used for deep-link URIs.
            onClick(enrollButton);
        }
    }

    private void setupForType(int type)
    {

        switch (type)
        {
            // Email mode shows only the email box, and the keyboard's GO action on it submits.
            case EnrollmentType.EMAIL:
                emailMode = true;
                setFieldVisibility(false, false);
                primaryText.setText(getResources().getString(R.string.authenticate));
                emailEditText.setOnEditorActionListener(editorActionListener);
                break;

            // Advanced mode hides the email box and shows the server URL and group id fields. GO
            // on the group id field submits.
            case EnrollmentType.ADVANCED:
                emailMode = false;
                groupIdSource = EnrollmentEnums.EnrollmentGroupIdSource.USER;
                setFieldVisibility(true, false);
                primaryText.setText(getResources().getString(R.string.authenticate));
                tokenEditText.setOnEditorActionListener(editorActionListener);
                break;

            // The scan path reads the QR text from the "ScanResult" extra. parseScanResult starts
            // the connection test itself, without arranging fields or calling onClick.
            case EnrollmentType.SCAN:
                scanResult = getIntent().getStringExtra("ScanResult");
                parseScanResult(scanResult);
                break;

        }

    }

    /**
     * Switches to manual entry. With showServerFields false, setFieldVisibility hides the email
     * box and shows the server URL and group id fields.
     */
    public void showServerEntry()
    {
        this.emailMode = false;
        setFieldVisibility(true, this.showServerFields);
    }

    /**
     * hideEmail controls the email box. The server fields are hidden only when the email box is
     * shown and showServer is false. So (false, false) gives email only with GO, (true, false)
     * gives both server fields, and (false, true) shows all three with NEXT on the email box.
     */
    private void setFieldVisibility(boolean hideEmail, boolean showServer)
    {
        if (hideEmail)
        {
            emailEditText.setVisibility(View.GONE);

        }
        else
        {
            emailEditText.setVisibility(View.VISIBLE);
        }

        // The two server fields are looked up again here and reassigned, so later code uses these
        // views.
        urlEditText = (EditText) findViewById(R.id.enroll_url_text);
        tokenEditText = (EditText) findViewById(R.id.enroll_token_text);
        if (!hideEmail && !showServer)
        {
            if (!hideEmail)
            {
                emailEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
            urlEditText.setVisibility(View.GONE);
            tokenEditText.setVisibility(View.GONE);
        }
        else
        {
            if (!hideEmail && showServer)
            {
                emailEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            urlEditText.setVisibility(View.VISIBLE);
            tokenEditText.setVisibility(View.VISIBLE);
            // GO on the URL field submits with that field as the view, so onClick treats the group
            // id as USER entered.
            urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {

                    if (actionId == EditorInfo.IME_ACTION_GO)
                    {
                        onClick(v);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shared GO handler for the email and group id fields. Other IME actions return false so that
     * the default handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_GO)
            {
                onClick(v);
                return true;
            }
            return false;
        }
    };

    /**
     * WorkspaceApp.activate here pairs with WorkspaceApp.deactivate in onPause.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The dialog is dismissed when the screen leaves the foreground. onClick, parseScanResult
        // and connectionReceiver reuse the same instance and show it again.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        // cancel(true) keeps onPostExecute from running for either task, so no dialog or field is
        // touched after destruction.
        if (lookupTask != null)
        {
            lookupTask.cancel(true);
        }

        if (enrollmentTask != null)
        {
            enrollmentTask.cancel(true);
        }

        if (receiverRegistered)
        {
            unregisterReceiver(connectionReceiver);
        }

        super.onDestroy();
    }


    /**
     * Puts the lookup's "EnrollmentUrl" and "GroupId" values into the now visible fields, leaves
     * email mode and submits through the enroll button, so the connection test runs on the
     * discovered server.
     */
    private void applyServerLookupResult(Map<String, String> results)
    {
        urlEditText = (EditText) findViewById(R.id.enroll_url_text);
        urlEditText.setVisibility(View.VISIBLE);
        tokenEditText = (EditText) findViewById(R.id.enroll_token_text);
        tokenEditText.setVisibility(View.VISIBLE);

        urlEditText.setText(results.get("EnrollmentUrl"));
        tokenEditText.setText(results.get("GroupId"));
        emailMode = false;
        onClick(enrollButton);
    }


    /**
     * Parses the enrollment parameters from a scanned QR code.
     *
     * @param scanResult
     */
    void parseScanResult(String scanResult)
    {
        try
        {
            // A string that is not a valid URI lands in the catch below and shows the invalid QR
            // dialog.
            URI uri = new URI(scanResult);
            // Parameters come only from the query part; a code without a query is rejected as
            // invalid.
            List<NameValuePair> qrCodeParams = URLEncodedUtils.parse(uri, (String) null);

            if (!qrCodeParams.isEmpty())
            {
                // Web links go through the host step. Only the four custom link prefixes below are
                // accepted as they are, and any other form shows the invalid QR dialog and stops.
                if (scanResult.startsWith("http://") || scanResult.startsWith("https://"))
                {
                    // Take the host from http and https links
                    Pattern pattern = Pattern.compile("//(.*?)/");
                    Matcher matcher = pattern.matcher(scanResult);
                    if (matcher.find())
                    {
                        serverUrl = matcher.group(1);
                        Logger.debug("url is:" + serverUrl);
                    }

                }
                else if (scanResult.startsWith("lanrilor://enroll?")
                        || scanResult.startsWith("enroll?") || scanResult.startsWith("awagent.com?") ||
                        scanResult.startsWith("lanrilor://awagent.com?"))
                {
                    // Supported enrollment link formats
                }
                else
                {
                    //data is not in valid format.
                    showInvalidQrError();
                    return;
                }


                // Names are compared ignoring case, except Username, which must match exactly. A
                // ServerURL parameter overrides the host taken from a web link, and ActivationCode
                // and gid both set the group id, with the later one winning.
                for (NameValuePair param : qrCodeParams)
                {
                    if ("ServerURL".equalsIgnoreCase(param.getName()))
                    {
                        serverUrl = param.getValue();
                        Logger.debug(" url is: " + serverUrl);
                    }
                    else if ("ActivationCode".equalsIgnoreCase(param.getName()))
                    {
                        activationCode = param.getValue();
                        groupId = activationCode;
                        Logger.debug(" groupid is: " + activationCode);
                    }
                    else if ("gid".equalsIgnoreCase(param.getName()))
                    {
                        activationCode = param.getValue();
                        groupId = activationCode;
                        Logger.debug(" groupid is: " + activationCode);
                    }
                    else if ("Username".equals(param.getName()))
                    {
                        loginUserName = param.getValue();
                        userName = loginUserName;
                        Logger.debug("USER_NAME is: " + loginUserName);
                    }
                }
                // Either a server or an activation code is enough to go on, but only serverUrl is
                // passed to the connection test.
                if ((serverUrl != null && !"".equalsIgnoreCase(serverUrl))
                        || (activationCode != null && !"".equalsIgnoreCase(activationCode)))
                {
                    // The progress dialog is created on first use and reused after that.
                    if (progressDialog == null)
                    {
                        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
                    }
                    else
                    {
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.show();
                    }

                    // As with manual entry, the outcome comes back as a broadcast handled by
                    // connectionReceiver.
                    lookupTask = new ConnectionTestTask(WorkspaceApp.getAppContext());
                    lookupTask.execute(serverUrl);
                }
                else
                {
                    showInvalidQrError();
                }
            }
            else
            {
                showInvalidQrError();
            }

        }
        catch (URISyntaxException e)
        {
            Logger.error("Lanrilor Resolution error", e);
            showInvalidQrError();
        }
    }

    /**
     * The dialog's only button finishes the activity.
     */
    void showInvalidQrError()
    {

        WorkspaceNotifier.createDialogBuilder(this)
                .setTitle(this.getString(R.string.invalid_qrcode_format_title))
                .setMessage(getString(R.string.invalid_qrcode_format_message))
                .setPositiveButton(this.getString(R.string.dismiss), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();

                    }
                }).show();

    }

    /**
     * Clears the stored state, stores the tested server address and starts the enrollment task.
     *
     * @param intent
     */
    private void resetAndConfigure(Intent intent)
    {
        try
        {
            SDKContextHolder.getInstance();
            // Stored data, preferences, app state and tokens from any earlier enrollment are
            // cleared and the database re-initialised before the new host settings are written
            // below.
            LanriLorDevice.clearApplicationData(WorkspaceApp.getAppContext());
            WorkspaceDatabaseUtils.clearPreferences(WorkspaceApp.getAppContext());
            Logger.debug("EnrollActivity", "UnsecurePreference --key clear");
            new AppStatePreferences(WorkspaceApp.getAppContext()).clearAll();

            KeyUtils.clearTokenStorage(WorkspaceApp.getAppContext());
            ApplicationStateManager.getInstance().unlock((Context) WorkspaceApp.getAppContext());
            WorkspaceKeyManager.getStoredVersion();
            WorkspaceKeyManager.acquireLock();
            WorkspacePreferences.getInstance().setUpgradeManagerVersion(8);
            WorkspaceDatabaseUtils.initialize(WorkspaceApp.getAppContext());
            WorkspaceApp.getAppContext().getAppState().clearAll();

            // The tested address is built from the broadcast's "port", "scheme" and "host" extras.
            // Missing extras throw, and the catch below only logs the error.
            ServerAddress serverAddress = new ServerAddress();
            serverAddress.setPort(intent.getExtras().getInt("port"));
            serverAddress.setScheme(intent.getExtras().getString("scheme"));
            serverAddress.setHost(intent.getExtras().getString("host"));
            WorkspacePreferences prefs = WorkspacePreferences.getInstance();
            prefs.setHostConfig(serverAddress);
            prefs.setEnrollmentPort(serverAddress.getPort());
            // Whatever the group id field holds at this point is stored as the customer group
            // code.
            prefs.setBeaconCustomerGroupCode(tokenEditText.getText().toString());
            enrollmentTask = new EnrollmentTask();
            // The broadcast action is passed on so that the task can choose between browser
            // enrollment and server validation.
            enrollmentTask.execute(this, serverAddress, intent.getAction());
        }
        catch (Exception e)
        {
            Logger.error("Error in parsing URL.", e);
        }
    }

    /**
     * Validates the group id at the server and continues with native or web enrollment.
     *
     * @param serverAddress
     */
    private void enrollWithServer(final ServerAddress serverAddress)
    {
        try
        {
            SDKContextHolder.getInstance();
            // Cached SDK data is cleared using the key returned by acquireLock before the
            // validation request is built.
            SecurePreferenceUtils.clearSdkData(WorkspaceApp.getAppContext(),
                    WorkspaceKeyManager.acquireLock());
            WorkspacePreferences prefs = WorkspacePreferences.getInstance();
            String enrollUrl;
            prefs.setProtocolVersion(5);

            // The native enrollment path is set on the shared address, and the resulting string
            // becomes enrollUrl, the target of the validation request.
            serverAddress.setPath("/deviceservices/Enrollment/LanriLorEnroll.aws");
            enrollUrl = serverAddress.toString();

            // locationGroup and captchaText carry over from any earlier rejected attempt. groupId
            // is the last value read in onClick or taken from a QR code.
            ValidateGroupIdentifierMessage validateMessage =
                    new ValidateGroupIdentifierMessage(enrollUrl,
                            locationGroup, groupId,
                            groupIdSource,
                            LanriLorDevice.getOem(),
                            captchaText);
            validateMessage.send();

            // Without an OK response the browser enrollment is used
            if (validateMessage.getResponseStatusCode() == HttpURLConnection.HTTP_OK)
            {
                // The enroll URL is stored only after the native endpoint answered OK.
                WorkspacePreferences.getInstance().setEnrollUrl(enrollUrl);
                BaseEnrollmentMessage responseMessage = validateMessage.parseResponse();

                if (responseMessage.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    // extractVersion returns "major.minor" from the response header, or an empty
                    // string, which is not stored.
                    String consoleVersion = extractVersion(validateMessage);
                    if (consoleVersion.length() > 0)
                    {
                        WorkspacePreferences.getInstance().setConsoleVersion(consoleVersion);
                    }

                    float consoleVersionNumber = 0.0f;
                    try
                    {
                        // Letters, whitespace and hyphens are removed, then everything after the
                        // first dot is stripped of dots. For example, "10.0-beta" becomes "10.0"
                        // and parses as 10.0. An empty string gives "" and a
                        // NumberFormatException, which leaves 0.
                        consoleVersion = consoleVersion.trim().replaceAll("[a-zA-Z\\s-]", "");
                        int firstDot = consoleVersion.indexOf('.');
                        int indexSecondDot = firstDot + 1;
                        // to avoid consecutive decimal points in version string such as 6.5..19
                        consoleVersionNumber = Float.parseFloat(
                                consoleVersion.substring(0, indexSecondDot).trim() +
                                        consoleVersion.substring(indexSecondDot).trim()
                                                .replaceAll("[a-zA-Z\\s-.]", ""));
                        Logger.debug("version number" + consoleVersionNumber);
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.error(String.format("Device Service Version " + "'%s' cannot be formatted to a number. Returning 0.",
                        consoleVersion));

                    }

                    // Anything below 6.5 stops enrollment, including a missing or unparsable
                    // version that leaves 0. This method runs on the task's background thread, so
                    // the dialog is posted with runOnUiThread, and its OK button finishes the
                    // activity.
                    if (consoleVersionNumber < 6.5)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String errorMessage = EnrollActivity.this.getString(R.string.console_version_not_supported
                                        , EnrollActivity.this.getResources().getString(R.string.company_short));
                                WorkspaceNotifier.createDialogBuilder(EnrollActivity.this)
                                        .setMessage(errorMessage)
                                        .setCancelable(false)
                                        .setPositiveButton(EnrollActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        });

                    }
                    else if (responseMessage.getMode() == EnrollmentEnums.EnrollmentMode.WEB)
                    {
                        EnrollmentUtility.openEnrollment(this, serverAddress, validateMessage.getServiceUrl(),
                                tokenEditText.getText().toString());
                        finish();
                    }
                    else
                    {
                        // The native path records the services host and launches the first
                        // enrollment step, adding the user name when one came from a link or a QR
                        // code.
                        prefs.setDeviceServicesHost(serverAddress.getHost());
                        if (null != userName && userName.length() > 0)
                        {
                            Bundle steploginBundle = new Bundle();
                            steploginBundle.putString("userName", userName);
                            EnrollmentStepLauncher.launchStepWithExtras(this, enrollUrl, responseMessage, steploginBundle);
                        }
                        else
                        {
                            EnrollmentStepLauncher.launchStep(this, enrollUrl, responseMessage);
                        }
                    }
                }
                else
                {
                    // A rejected validation keeps its details for EnrollmentTask.onPostExecute and
                    // for the next attempt: the notification as the error text, the session id as
                    // locationGroup, and the captcha flag and image.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    enrollError = responseMessage.getNotification();
                    locationGroup = responseMessage.getSessionId();
                    captchaRequired = responseMessage.isCaptchaRequired();
                    captchaImagePath = responseMessage.getCaptchaValue();
                }
            }
            else
            {
                Logger.info("Native enrollment endpoint not found.  Attempting browser method.");
                // The path is cleared so that the browser flow gets the bare server address.
                serverAddress.setPath("");
                EnrollmentUtility.openEnrollment(this,
                        serverAddress,
                        validateMessage.getServiceUrl(),
                        tokenEditText.getText().toString());
                finish();
            }

        }
        catch (Exception e)
        {
            // Any exception is only logged and the progress dialog dismissed; no message is shown
            // to the user from here.
            Logger.error("Error while enrolling", e);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Reads the major and minor console version from the response header.
     *
     * @param message
     * @return the version as "major.minor", or an empty string
     */
    private String extractVersion(final HttpPostMessage message)
    {
        if (message == null)
        {
            return "";
        }
        List<String> versionHeader = message.getHeaderValue("x-aw-version");
        if (versionHeader.isEmpty())
        {
            return "";
        }

        String vNum = versionHeader.get(0);
        String[] seg = vNum.split("\\.");
        if (seg != null && seg.length >= 2)
        {
            String warning_version = seg[0] + "." + seg[1];
            return warning_version;
        }
        return "";
    }

    /**
     * Extracts the domain from the email address string
     *
     * @param email String with email to extract the domain from
     * @return domain part of the email or null if it isn't possible to extract it
     */
    private String extractDomain(final String email)
    {
        final int length = email.length();

        final int firstAt = email.indexOf('@');
        final int lastAt = email.lastIndexOf('@');
        final int firstDotAfterAt = email.indexOf('.', lastAt + 1);
        final int lastDot = email.lastIndexOf('.');

        // The code below only checks that there's one '@' sign and at least one '.' after this sign,
        // with characters between them and after the last '.'.
        // This is not exactly complete e-mail validation.
        if (firstAt <= 0 || firstAt != lastAt || lastAt + 1 >= firstDotAfterAt || firstDotAfterAt > lastDot
                || lastDot >= length - 1)
        {
            // Examples that fail the checks: "@corp.com" because firstAt is 0, "a@.com" because
            // the dot directly follows '@', "a@corp" because no dot follows '@', and "a@corp."
            // because the last dot is the final character.
            return null;
        }

        final String[] emailParts = email.split("@");
        return emailParts[emailParts.length - 1].trim();
    }


    /**
     * Display error dialog based on the resource id passed
     */
    private void showErrorMessage(final int stringResourceId)
    {
        final String error = getString(stringResourceId);

        if (error != null && error.length() > 0)
        {
            WorkspaceNotifier.createDialogBuilder(EnrollActivity.this)
                    .setTitle(getString(R.string.error))
                    .setMessage(error)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // In scan mode OK finishes the activity; in the other modes the user
                            // stays on the screen to edit and retry.
                            if (enrollmentType == EnrollmentType.SCAN)
                            {
                                finish();
                            }
                        }
                    })
                    .show();
        }
    }


    /**
     * Falls back to the email mode when the server url or the group id is missing.
     */
    private void validateFields()
    {
        // Starts from server-entry mode and falls back to email mode when either view is missing
        // or either field is empty. For example, a filled URL with a blank group id gives email
        // mode.
        this.emailMode = false;
        if (urlEditText != null && tokenEditText != null)
        {
            String server = urlEditText.getText().toString();
            if (server == null || server.length() == 0)
            {
                this.emailMode = true;
            }
            else
            {
                String token = tokenEditText.getText().toString();
                if (token == null || token.length() == 0)
                {
                    this.emailMode = true;
                }
            }
        }
        else
        {
            this.emailMode = true;
        }
    }


    /**
     * Looks up the server url and group id by the domain of the entered email.
     */
    private void lookupByEmail()
    {
        String email = emailEditText.getText().toString();
        if (email != null && email.length() != 0)
        {
            /**
             * Taking each email and finding the domain name out of it
             */
            String textEmail = extractDomain(email);
            // An address without a usable domain only shows a toast, and no lookup starts.
            if (textEmail == null)
            {
                Toast.makeText(EnrollActivity.this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
            }
            else
            {
                // A new progress dialog is created here. GroupLookupTask dismisses it on failure
                // or hands over to onClick on success.
                progressDialog = ProgressDialog.show(EnrollActivity.this, "", getString(R.string.please_wait), true);
                try
                {
                    // Only the domain, not the full address, is sent to the lookup.
                    new GroupLookupTask().execute(textEmail);
                }
                catch (Exception e)
                {
                    Logger.error("Error in getting server url and Location group details", e);
                }
            }
        }
    }

    /**
     * Validates the input and starts the enrollment.
     *
     * @param v clicked view, or null when the parameters came from an enrollment link
     */
    @Override
    public void onClick(View v)
    {
        boolean valid = true;
        int focusOn = 0;
        String error = null;

        // The view argument records where the values came from: null for a deep link, a view for a
        // tap or a keyboard action.
        this.groupIdSource = (v == null) ? EnrollmentEnums.EnrollmentGroupIdSource.AUTO_DISCOVERY
                : EnrollmentEnums.EnrollmentGroupIdSource.USER;
        if (showServerFields)
        {
            validateFields();
        }
        if (emailMode)
        {
            String email = emailEditText.getText().toString();
            if (email == null || email.length() == 0)
            {
                error = getString(R.string.email_address_required);
                focusOn = 1;
            }
            // focusOn says which field gets the error: 1 for the email or URL field, 2 for the
            // group id field.
            if (focusOn == 1)
            {
                emailEditText.setError(error);
            }
            else
            {
                lookupByEmail();
            }
        }
        else
        {
            if (urlEditText != null)
            {
                String server = urlEditText.getText().toString();
                // groupId is read here and later sent by enrollWithServer.
                groupId = tokenEditText.getText().toString();

                if (server == null || server.length() == 0)
                {
                    error = getResources().getString(R.string.server_gid_required);
                    focusOn = 1;
                    valid = false;
                }

                else if (groupId == null || groupId.length() == 0)
                {
                    error = getResources().getString(R.string.server_gid_required);
                    focusOn = 2;
                    valid = false;
                }
                if (!valid)
                {
                    if (focusOn == 1)
                    {
                        urlEditText.setError(error);
                        urlEditText.requestFocus();
                    }
                    else
                    {
                        tokenEditText.setError(error);
                        tokenEditText.requestFocus();
                    }
                }
                else
                {
                    // When the last validation asked for a captcha, an empty answer ends the click
                    // without any message.
                    if (captchaRequired)
                    {
                        captchaText = captchaEditText.getText().toString();
                        if (captchaText == null || captchaText.length() == 0)
                        {
                            return;
                        }
                    }

                    // If canReadDeviceId reports the device id as unreadable, a settings prompt is
                    // shown and no connection test starts.
                    boolean isPhonePermissionGranted = canReadDeviceId();
                    if (!isPhonePermissionGranted)
                    {
                        WorkspaceNotifier.showSettingsPrompt(EnrollActivity.this,
                                getString(R.string.phone_permission_required));
                        return;
                    }

                    if (progressDialog == null)
                    {
                        progressDialog = ProgressDialog.show(EnrollActivity.this, "",
                                getString(R.string.please_wait), true);
                    }
                    else
                    {
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.show();
                    }
                    // The connection test runs against the typed server, and connectionReceiver
                    // picks up its broadcast.
                    lookupTask = new ConnectionTestTask(WorkspaceApp.getAppContext());
                    lookupTask.execute(server);
                }
            }
        }
    }

    /*
     * On Marshmallow and above, checks whether the device IMEI can be read
     * if the device has the telephony feature.
     *
     * @return false only if the device id could be read as null.
     */
    private boolean canReadDeviceId()
    {
        // The result starts as true, so devices below Marshmallow or without telephony pass. A
        // SecurityException is only logged and also leaves it true.
        boolean hasDeviceIDPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
        {
            try
            {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                hasDeviceIDPermission = telephonyManager.getDeviceId() != null;
            }
            catch (SecurityException exception)
            {
                Logger.error("Security Exception during checking IMEI");
            }
        }

        return hasDeviceIDPermission;
    }

    /**
     * Connection receiver for the broadcasts sent on completion of the
     * connection test or for a browser enrollment.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both filtered actions take the same path, and the "succeeded" extra alone decides
            // whether it counts as success.
            if (intent != null && intent.getAction() != null)
            {
                boolean successfulConnectionTest = false;
                if (intent.getAction().equalsIgnoreCase("com.lanrilor.intent.action.CONNECTION_TEST_COMPLETE") ||
                        intent.getAction().equalsIgnoreCase("com.lanrilor.intent.action.USE_BROWSER_ENROLLMENT"))
                {
                    if (intent.getExtras() != null && intent.getExtras().getBoolean("succeeded"))
                    {
                        if (progressDialog != null)
                        {
                            // A showing dialog just gets the new message. A hidden one, for
                            // example after onPause dismissed it, is shown again with that
                            // message.
                            if (progressDialog.isShowing())
                            {
                                progressDialog.setMessage(getString(R.string.authentication_in_progress));
                            }
                            else
                            {
                                progressDialog.dismiss();
                                progressDialog.setMessage(getString(R.string.authentication_in_progress));
                                progressDialog.show();
                            }
                        }
                        successfulConnectionTest = true;
                        // The whole intent, with its action and address extras, is passed on to
                        // resetAndConfigure.
                        resetAndConfigure(intent);
                    }
                    else
                    {
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                        WorkspaceNotifier.createDialogBuilder(EnrollActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.error_in_connecting_to_host_please_try_again))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // In scan mode OK finishes the activity; otherwise the
                                        // user can correct the fields and submit again.
                                        if (enrollmentType == EnrollmentType.SCAN)
                                        {
                                            finish();
                                        }
                                    }
                                })
                                .show();
                    }
                }

                // Every unsuccessful case, including an action that is neither of the two, ends
                // with the progress dialog dismissed.
                if (!successfulConnectionTest)
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Runs the enrollment after a successful connection test and shows its errors.
     */

    private class EnrollmentTask extends AsyncTask<Object, Void, Activity>
    {
        @Override
        protected Activity doInBackground(Object... params)
        {
            return prepareEnrollment(params);
        }

        @Override
        protected void onPostExecute(Activity result)
        {
            showPostEnrollErrors(result);
        }

        /**
         * params are the activity, the tested ServerAddress and the broadcast action, in the order
         * resetAndConfigure passes them. The activity is returned unchanged for onPostExecute.
         */
        protected Activity prepareEnrollment(Object... params)
        {
            Activity activity = (Activity) params[0];
            ServerAddress server = (ServerAddress) params[1];
            String reconfigureAction = (String) params[2];
            // The browser enrollment action opens the browser flow with an empty service URL and
            // the current group id, then finishes. Any other action validates on the server.
            if (reconfigureAction.
                    equalsIgnoreCase("com.lanrilor.intent.action.USE_BROWSER_ENROLLMENT"))
            {
                EnrollmentUtility.openEnrollment(EnrollActivity.this, server, "",
                        tokenEditText.getText().toString());
                EnrollActivity.this.finish();
            }
            else
            {
                // enrollWithServer runs here on the background thread, and its network request
                // blocks this thread until it answers.
                enrollWithServer(server);
            }
            return activity;

        }

        /**
         * Runs on the UI thread after enrollWithServer and reads the error and captcha fields it
         * wrote.
         */
        protected void showPostEnrollErrors(Activity result)
        {
            super.onPostExecute(result);
            // After an error the group id and captcha inputs are cleared, so the user must enter
            // them again.
            if (enrollError != null && enrollError.length() > 0)
            {
                WorkspaceNotifier.createDialogBuilder(EnrollActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(enrollError)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (enrollmentType == EnrollmentType.SCAN)
                                {
                                    finish();
                                }
                            }
                        })
                        .show();

                tokenEditText.setText("");
                captchaEditText.setText("");
            }

            // The captcha views are shown only when the image decodes, and hidden whenever no
            // captcha is required.
            if (captchaRequired)
            {
                Bitmap decodedImage = EnrollmentUtility.decodeBase64Bitmap(captchaImagePath);
                if (decodedImage != null)
                {
                    captchaImage.setImageBitmap(decodedImage);
                    captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    captchaImage.setVisibility(View.VISIBLE);
                    captchaEditText.setVisibility(View.VISIBLE);
                    captchaTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                captchaImage.setVisibility(View.GONE);
                captchaEditText.setVisibility(View.GONE);
                captchaTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the server URL and group id for an email domain off the UI thread, then fills the
     * fields or falls back to manual entry.
     */
    private class GroupLookupTask extends AsyncTask<String, Void, Map<String, String>>
    {
        /**
         * Set in doInBackground and read in onPostExecute for its status code. AsyncTask runs
         * these two calls in that order.
         */
        GetLocationGroupAndServerUrlMessage lookupMessage;

        @Override
        protected Map<String, String> doInBackground(String... params)
        {
            return fetchLocationGroup(params);
        }

        @Override
        protected void onPostExecute(Map<String, String> result)
        {
            handleLookupResult(result);
        }

        protected Map<String, String> fetchLocationGroup(String... params)
        {
            lookupMessage = new GetLocationGroupAndServerUrlMessage(params[0]);
            lookupMessage.send();
            return lookupMessage.getResult();
        }

        protected void handleLookupResult(Map<String, String> results)
        {
            // A non-OK status, a null map or a map with other than two entries all end in the
            // failure path.
            if (lookupMessage.getResponseStatusCode() != HttpURLConnection.HTTP_OK)
            {
                Logger.debug("HTTP Response not OK. Couldn't retrieve Group ID and Server Url");
                showLookupFailure();
            }
            else if (results != null && results.size() == 2)
            {
                applyServerLookupResult(results);
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                showLookupFailure();
            }
        }

        /**
         * After the error dialog the screen switches to manual server entry, so the user can type
         * the URL and group id.
         */
        private void showLookupFailure()
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            showErrorMessage(R.string.enroll_error_lookup_failed);
            // Clearing showServerFields keeps onClick from running validateFields and switching
            // back to email mode.
            showServerFields = false;
            showServerEntry();
        }

    }
}
