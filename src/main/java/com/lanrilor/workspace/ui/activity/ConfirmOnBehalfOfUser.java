/*
 * Shows a confirmation form for enrolling on behalf of a user and sends it to the enrollment
 * server off the main thread. onCreate fills the fields from intent extras and locks the user
 * name. A tap on Continue copies the two email fields, shows a progress dialog and runs
 * EnrollTask, which sends a ConfirmOnBehalfOfUserMessage with the stored URL, session and user
 * name. On success it stores the user name and launches the next enrollment step; on failure it
 * keeps the server's notification in errorMessage, which showResult shows in a dialog and then
 * clears.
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
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.ConfirmOnBehalfOfUserMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

public class ConfirmOnBehalfOfUser extends BaseActionBarActivity implements View.OnClickListener {
    private EditText userField;
    private EditText emailAddressField;
    private EditText emailAccountField;
    /**
     * These start empty, are replaced by intent extras in onCreate, and the email values are
     * replaced again by the field contents on each Continue tap.
     */
    private String emailAccount = "";
    private String emailAddress = "";
    private Button continueButton;
    private String nativeUrl;
    private String sessionId;
    private String username = "";

    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private EnrollTask enrollTask;
    /**
     * Written by the background task and read by showResult on the main thread; an empty string
     * means there is no error to show.
     */
    private String errorMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awenroll_confirm_on_behalf_of_user_container);

        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(25);

        nativeUrl = getIntent().getExtras().getString("NativeUrl");
        sessionId = getIntent().getExtras().getString("SessionId");
        username = getIntent().getExtras().getString("Username");
        emailAccount = getIntent().getExtras().getString("EmailUserAccount");
        emailAddress = getIntent().getExtras().getString("EmailAddress");

        userField = (EditText) findViewById(R.id.confirm_behalf_of_user_edit_field);
        userField.setText(username);
        // The user name is shown but cannot be edited, and the value sent is always the extra,
        // never the field text.
        userField.setEnabled(false);
        
        emailAccountField = (EditText) findViewById(R.id.confirm_email_account_field);
        emailAccountField.setText(emailAccount);
        
        emailAddressField = (EditText) findViewById(R.id.confirm_email_address_field);
        emailAddressField.setText(emailAddress);

        continueButton = (Button) findViewById(R.id.confirm_behalf_of_continue_button);
        continueButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WorkspaceApp.activityResumed();
    }

    @Override
    protected void onPause() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.activityPaused();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (enrollTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so showResult never runs for a
            // destroyed activity.
            enrollTask.cancel(true);
        }
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Only the email fields are read again; each tap starts a new task and a new dialog.
        emailAccount = emailAccountField.getText().toString();
        emailAddress = emailAddressField.getText().toString();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        enrollTask = new EnrollTask();
        // The activity is passed in and returned unchanged, so onPostExecute gets it back to build
        // the dialog.
        enrollTask.execute(new Activity[]{this});
    }

    private class EnrollTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... enrolls) {
            return enrollInBackground((Activity[]) enrolls);
        }

        @Override
        protected void onPostExecute(Object enrolled) {
            showResult((Activity) enrolled);
        }

        protected Activity enrollInBackground(Activity... enrolls) {
            Activity enrolled = enrolls[0];

            try {
                ConfirmOnBehalfOfUserMessage enrollMessage = new ConfirmOnBehalfOfUserMessage(nativeUrl, sessionId, username, emailAccount, emailAddress);
                enrollMessage.send();
                BaseEnrollmentMessage responseMessage = enrollMessage.parseResponse();
                if (responseMessage.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS) {
                    WorkspacePreferences.getInstance().setEncryptedUserName(username);
                    EnrollmentStepLauncher.launchStep(enrolled, nativeUrl, responseMessage);
                } else {
                    errorMessage = responseMessage.getNotification();
                }
            } catch (Exception e) {
                // Exceptions are only logged, and errorMessage stays empty, so no dialog appears
                // and the user can tap Continue again.
                Logger.warn(e.getMessage());
            }
            return enrolled;
        }

        protected void showResult(Activity enrolled) {
            super.onPostExecute(enrolled);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (errorMessage.length() > 0) {
                WorkspaceNotifier.createDialogBuilder(enrolled).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setMessage(errorMessage).show();
                // Clearing the message lets the next attempt start without a stale error.
                errorMessage = "";
            }
        }
    }
}
