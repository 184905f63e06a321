/*
 * Collects a user name, password, optional email account and address, and a captcha answer during
 * enrollment, then sends them on a background task with the URL and session id passed in the
 * launching intent's extras. On success the task stores the credentials and the enroll URL in the
 * preferences singleton and passes the parsed response to EnrollmentStepLauncher. On failure it
 * writes the server's notification, a new session id and the captcha state into activity fields.
 * handleResult then reads those fields on the UI thread to show an error dialog, clear the inputs
 * and show or hide the captcha widgets, so the next submission carries the updated session id and
 * captcha answer. The email fields are visible only when the intent's EnableEmailPrompt flag is
 * set.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.core.NetworkUtils;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.enrollment.ValidateLoginCredentialsMessage;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.utility.EnrollmentUtility;

public class ValidateLoginCredentials extends BaseActionBarActivity implements
        View.OnFocusChangeListener {

    /**
     * Read from the NativeUrl extra; it goes into every validation message and is saved as the
     * enroll URL on success.
     */
    private String nativeUrl = "";
    /**
     * Starts with the SessionId extra and is replaced by the response's session id after each
     * failed attempt, so a retry uses the session the server last returned.
     */
    private String sessionId = "";
    /**
     * Holds the intent's value for prefilling, then is overwritten with the field's text on every
     * submit; the background task reads these credential fields, so they must be set before
     * execute.
     */
    private String userName = "";
    private String password = "";
    /**
     * Keep their intent values unless the email prompt is enabled, in which case submitCredentials
     * overwrites them with the visible fields' text.
     */
    private String emailUser = "";
    private String emailAddress = "";
    /**
     * Written by the background task on failure and read then reset to empty by handleResult; a
     * non-empty value is what triggers the error dialog.
     */
    private String errorMessage = "";

    private boolean emailPromptEnabled = false;
    /**
     * Set from the failed response; when true, submitCredentials refuses an empty captcha answer
     * and handleResult shows the captcha widgets.
     */
    private boolean captchaRequired = false;
    private String captchaText = "";
    /**
     * Holds the response's captcha value, which handleResult decodes as a base64 bitmap.
     */
    private String captchaUrl = "";

    private EditText userNameEditText;

    private EditText passwordEditText;
    private EditText emailAccountEditText;

    private EditText emailAddressEditText;
    private EditText captchaEditText;
    private ImageView captchaImageView;
    private TextView captchaTextView;

    private Button submitButton;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * Kept so that onDestroy can cancel a validation still in progress.
     */
    private LoginValidationTask validationTask;

    private WorkspacePreferences credentialStore = WorkspacePreferences
            .getInstance();

    /**
     * Attached to the password and email address fields. The GO keyboard action submits just as
     * the button does, and returning false for other actions, such as NEXT, leaves the default
     * focus move in place.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitCredentials();
                handled = true;
            }
            return handled;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_validate_login_credentials);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(12);
        // getExtras() must be non-null here; a missing userName extra yields null, which
        // prefillUserName checks.
        nativeUrl = getIntent().getExtras().getString("NativeUrl");
        sessionId = getIntent().getExtras().getString("SessionId");
        userName = getIntent().getExtras().getString("userName");
        emailUser = getIntent().getExtras().getString("emailUser");
        emailAddress = getIntent().getExtras().getString(
                "emailAddress");

        userNameEditText = (EditText) findViewById(R.id.enrollment_user_edit_text);
        userNameEditText.setOnFocusChangeListener(this);
        passwordEditText = (EditText) findViewById(R.id.enrollment_password_edit_text);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        // A missing extra reads as false, which hides all four email views.
        emailPromptEnabled = getIntent().getExtras().getBoolean("EnableEmailPrompt");
        int visibility = emailPromptEnabled ? View.VISIBLE : View.GONE;

        if (visibility == View.VISIBLE) {
            userNameEditText.setHint(R.string.required_text_hint);
            passwordEditText.setHint(R.string.required_text_hint);
        }

        findViewById(R.id.enrollment_email_account_title).setVisibility(visibility);
        emailAccountEditText = (EditText) findViewById(R.id.enrollment_email_account_edit_text);
        emailAccountEditText.setVisibility(visibility);
        findViewById(R.id.enrollment_email_address_title).setVisibility(visibility);
        emailAddressEditText = (EditText) findViewById(R.id.enrollment_email_address_edit_text);
        emailAddressEditText.setVisibility(visibility);
        emailAddressEditText.setOnEditorActionListener(editorActionListener);

        // With the email prompt shown, the keyboard action on the password and email account
        // fields moves focus on to the next field, and the email address field's GO action
        // performs the submit.
        if (emailPromptEnabled) {
            passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            emailAccountEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        submitButton = (Button) findViewById(R.id.enrollment_submit_login_credentials_button);

        // Must run after both edit texts are looked up, because it writes to one and focuses the
        // other.
        prefillUserName();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCredentials();
            }
        });

        captchaImageView = (ImageView) findViewById(R.id.captcha_image);
        captchaTextView = (TextView) findViewById(R.id.captcha_text_view);
        captchaEditText = (EditText) findViewById(R.id.captcha_edit_text);

        // Any edit to the user name clears its error icon and message, so a stale validation error
        // disappears as soon as the user types.
        userNameEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // not used
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                userNameEditText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Any non-null value, including an empty string, is written to the field and moves focus to
     * the password field.
     */
    private void prefillUserName() {
        if (userName != null) {
            userNameEditText.setText(userName);
            passwordEditText.requestFocus();
        }
    }

    /**
     * User name is checked before password, so only one required-field error is shown at a time.
     * The captcha check runs first and returns early: with captchaRequired true, an empty name and
     * an empty captcha give only the captcha error.
     */
    private void submitCredentials() {
        // get credentials
        userName = userNameEditText.getText().toString();
        password = passwordEditText.getText().toString();
        String msg = null;
        EditText textField = null;

        // validate credentials
        if (userName == null || userName.length() == 0) {
            msg = getResources().getString(R.string.user_name_password_required);
            textField = userNameEditText;
        } else if (password == null || password.length() == 0) {
            msg = getResources().getString(R.string.user_name_password_required);
            textField = passwordEditText;
        }

        // The email fields are read only while visible; otherwise the intent's values are sent.
        if (emailPromptEnabled) {
            emailUser = emailAccountEditText.getText().toString();
            emailAddress = emailAddressEditText.getText().toString();
        }

        if (captchaRequired) {
            captchaText = captchaEditText.getText().toString();
            if (captchaText == null || captchaText.length() == 0) {
                captchaEditText.setError(getResources().getString(R.string.captcha_empty));
                captchaEditText.requestFocus();
                return;
            }
        }

        // msg and textField are set together, so a non-null msg always has a field to mark.
        if (msg != null) {
            textField.setError(msg);
            textField.requestFocus();

        } else {
            // credentials validated, proceed to next enrollment step
            // triggered within activity thread
            if (NetworkUtils.isNetworkAvailable(this)) {
                // The progress dialog is indeterminate; handleResult dismisses it on failure, and
                // onPause or onDestroy dismiss it otherwise.
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.please_wait), true);
                // A fresh task is created for each submit, because an AsyncTask instance can be
                // executed only once.
                validationTask = new ValidateLoginCredentials.LoginValidationTask();
                validationTask.execute(this);
            } else {
                // Offline, no request is sent; the OK listener is empty, so the button only closes
                // the dialog.
                WorkspaceNotifier.createDialogBuilder(this).setCancelable(false).setTitle(R.string.error).setMessage(R.string.error_in_connecting_to_host_please_try_again)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                            }
                        }).show();
            }
        }
    }

    /**
     * An asynchronous task to validate login credentials
     */
    private class LoginValidationTask extends AsyncTask<Activity, Void, Activity> {

        /**
         * Runs off the UI thread, so the message's send and parse must not touch views.
         */
        protected Activity doInBackground(Activity... params) {
            return validateCredentials(params);
        }

        /**
         * Runs on the UI thread and receives the activity returned by doInBackground.
         */
        protected void onPostExecute(Activity params) {
            handleResult(params);
        }

        /**
         * Sends the request synchronously and parses the response. An exception is only logged,
         * which leaves errorMessage empty and captchaRequired unchanged, so handleResult shows no
         * error dialog for that attempt.
         */
        protected Activity validateCredentials(Activity... params) {
            Activity activity = params[0];
            try {
                // initiate validation
                ValidateLoginCredentialsMessage message = new ValidateLoginCredentialsMessage(
                        nativeUrl, sessionId, userName, password, emailUser, emailAddress, captchaText);
                message.send();

                BaseEnrollmentMessage responseMessage = message.parseResponse();
                EnrollmentEnums.EnrollmentStatus status = responseMessage.getEnrollmentStatus();
                if (status == EnrollmentEnums.EnrollmentStatus.SUCCESS) {
                    // The credentials and URL are stored before the next step is launched.
                    WorkspacePreferences.getInstance().setEncryptedUserName(userName);
                    WorkspacePreferences.getInstance().setEncryptedPassword(password);
                    credentialStore.setEnrollUrl(nativeUrl);
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, responseMessage);
                } else {
                    errorMessage = responseMessage.getNotification();
                    sessionId = responseMessage.getSessionId();
                    captchaRequired = responseMessage.isCaptchaRequired();
                    captchaUrl = responseMessage.getCaptchaValue();
                }

            } catch (Exception e) {
                Logger.logException(
                        "Exception in validating login credentials", e);
            }
            // Returns the activity that was passed in, so that handleResult can use it as the
            // dialog context.
            return activity;
        }

        /**
         * Both branches can run on the same result. For example, a failure with a notification and
         * a captcha: the error dialog appears, all fields are cleared, and then the decoded
         * captcha image and input are shown, so the next submit must include an answer.
         */
        protected void handleResult(Activity params) {
            super.onPostExecute(params);
            if (errorMessage.length() > 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                WorkspaceNotifier.createDialogBuilder(params).setCancelable(false)
                        .setPositiveButton(ValidateLoginCredentials.this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                    }
                                }).setMessage(errorMessage).show();
                // Reset so that a later attempt with no notification does not show this message
                // again.
                errorMessage = "";
                passwordEditText.setText("");
                userNameEditText.setText("");
                userNameEditText.requestFocus();
                captchaEditText.setText("");
            }
            if (captchaRequired) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // If decoding returns null, the captcha widgets keep their current visibility even
                // though a captcha answer is still required on submit.
                Bitmap bitmap = EnrollmentUtility.decodeBase64Bitmap(captchaUrl);
                if (bitmap != null) {
                    captchaImageView.setImageBitmap(bitmap);
                    captchaImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    captchaImageView.setVisibility(View.VISIBLE);
                    captchaEditText.setVisibility(View.VISIBLE);
                    captchaTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // The captcha views are hidden whenever no captcha is required, including after
                // success or an exception that left the flag false.
                captchaImageView.setVisibility(View.GONE);
                captchaEditText.setVisibility(View.GONE);
                captchaTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with WorkspaceApp.deactivate() in onPause.
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkspaceApp.deactivate();
        // Dismissing the dialog here is what closes it after a successful attempt, since
        // handleResult dismisses it only on error or captcha.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (validationTask != null) {
            // cancel(true) interrupts the background thread, and a cancelled AsyncTask does not
            // call onPostExecute.
            validationTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(final View view, final boolean b) {
        if (passwordEditText.isFocused()) {
            passwordEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            passwordEditText.setError(null);
        } else if (userNameEditText.isFocused()) {
            userNameEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            userNameEditText.setError(null);
        }
    }
}
