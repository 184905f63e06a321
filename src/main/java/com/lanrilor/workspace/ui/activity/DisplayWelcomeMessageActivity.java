/*
 * Shows a welcome header and HTML body taken from the launching intent, and sends a
 * welcome-message request in the background when the user presses the button. onCreate keeps the
 * whole extras bundle. On a SUCCESS reply the task passes that bundle, with the response, to
 * EnrollmentStepLauncher.launchStepWithExtras; otherwise the server's notification is shown in a
 * dialog. The wait dialog and the task are held in fields so that pause can dismiss the dialog and
 * destroy can also cancel the task.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.DisplayWelcomeMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

public class DisplayWelcomeMessageActivity extends BaseActionBarActivity implements View.OnClickListener {

    private String 				nativeUrl;
    private String 				sessionId;

    private Button 				messageButton;
    private ProgressBar progressBar;
    /**
     * Kept from onCreate so the same extras travel on to the next step.
     */
    private Bundle 				extras;

    private ProgressDialog progressDialog;
    /**
     * Written in the background, then read and reset on the UI thread; empty means there is
     * nothing to show.
     */
    private String errorMessage = "";
    private FetchWelcomeMessageTask fetchTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.awenroll_display_enrollment_message);
        super.setPrimaryText(R.string.authenticate);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(3);

        // Retrieve the native url string from the intent extras.
        extras = getIntent().getExtras();
        nativeUrl = extras.getString("NativeUrl");
        sessionId = extras.getString("SessionId");
        String header = extras.getString("WelcomeMessageHeader");
        String message = extras.getString("WelcomeMessage");

        TextView headerView = (TextView) findViewById(R.id.enrollment_message_header);
        headerView.setText(header);
        TextView bodyView = (TextView) findViewById(R.id.enrollment_message_body);
        // The body is rendered as HTML, so markup in WelcomeMessage shows as styled text.
        bodyView.setText(Html.fromHtml(message));

        // Set up the message button that on click will send a request to the server.
        messageButton = (Button) findViewById(R.id.enrollment_message_button);
        messageButton.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause() {
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onDestroy() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        // Cancelling before the task finishes stops its UI-thread handler from running after
        // destroy.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Send request to server and process response.
     */
    public void onClick(final View v) {

        // Show a progress dialog.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        // Each press starts a new task and replaces the stored reference, so onDestroy cancels
        // only the latest one.
        fetchTask = new FetchWelcomeMessageTask();
        // The activity is the only parameter and comes back as the result, so
        // onWelcomeMessageResult receives it.
        fetchTask.execute(new Activity[]{this});
    }

    private class FetchWelcomeMessageTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchWelcomeMessage((Activity[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onWelcomeMessageResult((Activity) o);
        }

        /**
         * Background step that sends DisplayWelcomeMessage with the URL and session id. Exceptions
         * are only logged and leave errorMessage empty, so no dialog follows them.
         */
        protected Activity fetchWelcomeMessage(Activity... params) {
            Activity context = params[0];

            try {
                DisplayWelcomeMessage message = new DisplayWelcomeMessage(nativeUrl, sessionId);
                message.send();
                BaseEnrollmentMessage response = message.parseResponse();

                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS) {

                    // Launch the next enrollment step.
                    EnrollmentStepLauncher.launchStepWithExtras(context, nativeUrl, response, extras);

                } else {
                    errorMessage = response.getNotification();
                }

            } catch (Exception e) {
                Logger.error("Exception in validating welcome message", e);
            }

            return context;
        }

        /**
         * The dialog is built inline here, and errorMessage is reset only when it was non-empty.
         */
        protected void onWelcomeMessageResult(Activity context) {
            super.onPostExecute(context);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If there is a notification returned then inform the user of the error.
            if(errorMessage.length() > 0)  {
                WorkspaceNotifier.createDialogBuilder(context)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setMessage(errorMessage)
                        .show();
                // Clear the error message.
                errorMessage = "";
            }
        }

    }
}
