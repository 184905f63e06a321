/*
 * Asks for the user to enroll on behalf of, sends that name with the URL and session id from the
 * launching intent on a background task, and either passes the response to EnrollmentStepLauncher
 * or shows the server's notification. onClick reads the field and starts a new task only for
 * non-empty input. The task writes errorMessage on failure, and handleResult on the UI thread
 * dismisses the progress dialog and then shows and clears that message. onPause and onDestroy
 * dismiss the dialog, and onDestroy also cancels a pending task.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.enrollment.ValidateOnBehalfOfUserMessage;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.utility.UiUtils;

/**
 * Validates the on-behalf-of user name entered during enrollment.
 */
public class ValidateOnBehalfOfUser extends BaseActionBarActivity implements View.OnClickListener {

    /**
     * Both come from intent extras and, unlike on the login screen, are never updated from a
     * response.
     */
    private String nativeUrl;
    private String sessionId;

    private EditText behalfOfUserEditText;
    private Button submitButton;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private OnBehalfOfValidationTask validationTask;
    /**
     * Read by the background thread, so onClick sets it before execute.
     */
    private String behalfOfUser = "";
    /**
     * An empty string means no error; handleResult resets it after showing the dialog.
     */
    private String errorMessage = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setContentViewWithTitleBar(this, R.layout.awenroll_validate_on_behalf_of_user);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Unlike ValidateLoginCredentials, this screen adds 18 to the progress bar rather than 12.
        progressBar.incrementProgressBy(18);
        nativeUrl = getIntent().getExtras().getString("NativeUrl");
        sessionId = getIntent().getExtras().getString("SessionId");
        behalfOfUserEditText = (EditText) findViewById(R.id.enroll_behalf_of_user_edit_field);
        submitButton = (Button) findViewById(R.id.enroll_behalf_of_continue_button);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before super.onPause().
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (validationTask != null) {
            // cancel(true) prevents onPostExecute from running for this task.
            validationTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        if (behalfOfUserEditText != null) {
            behalfOfUser = behalfOfUserEditText.getText().toString();

            if (behalfOfUser != null && behalfOfUser.length() != 0) {
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.please_wait), true);
                // A new task is created per click, because an AsyncTask runs only once.
                validationTask = new ValidateOnBehalfOfUser.OnBehalfOfValidationTask();
                validationTask.execute(this);
            }
        }
    }

    /**
     * Async Task to handle validation
     */
    private class OnBehalfOfValidationTask extends AsyncTask<Activity, Void, Activity> {

        protected Activity doInBackground(Activity... params) {
            return validateOnBehalfOfUser(params);
        }

        protected void onPostExecute(Activity params) {
            handleResult(params);
        }

        /**
         * Exceptions are logged by message only, leaving errorMessage empty, so the user sees the
         * progress dialog close with no explanation.
         */
        protected Activity validateOnBehalfOfUser(Activity... params) {
            Activity activity = params[0];
            try {
                // initiate validation
                ValidateOnBehalfOfUserMessage message = new ValidateOnBehalfOfUserMessage(
                        nativeUrl, sessionId, behalfOfUser);
                message.send();

                BaseEnrollmentMessage responseMessage = message.parseResponse();
                EnrollmentEnums.EnrollmentStatus status = responseMessage.getEnrollmentStatus();
                if (status == EnrollmentEnums.EnrollmentStatus.SUCCESS) {
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, responseMessage);
                } else {
                    errorMessage = responseMessage.getNotification();
                }

            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
            return activity;
        }

        /**
         * Unlike the login screen, this dismisses the progress dialog on every result, including
         * success.
         */
        protected void handleResult(Activity params) {
            super.onPostExecute(params);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (errorMessage.length() > 0) {
                WorkspaceNotifier.createDialogBuilder(params).setCancelable(false)
                        .setPositiveButton(ValidateOnBehalfOfUser.this.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                    }
                                }).setMessage(errorMessage).show();
                // Reset so the same message is not shown again after a later successful attempt.
                errorMessage = "";
            }
        }
    }
}
