/*
 * Shows the agreement text passed in the EulaText extra and sends the user's acceptance to the
 * enrollment server. onCreate renders the text as HTML in a WebView. The accept button starts
 * AcceptEulaTask, which posts the agreement id with the session id and either launches the next
 * enrollment step or leaves an error message for handleResult to show. Declining only finishes the
 * activity, without contacting the server.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.ValidateEulaAcceptanceMessage;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.ui.BaseActionBarActivity;

public class ValidateEulaAcceptance extends BaseActionBarActivity implements View.OnClickListener
{

    ProgressDialog progressDialog;

    Button acceptButton;
    Button declineButton;
    private AcceptEulaTask acceptTask;

    private String nativeUrl = "";
    private String sessionId = "";
    /**
     * Id of the agreement shown, sent back unchanged on acceptance; stays 0 when the extra is
     * missing.
     */
    private int eulaId = 0;
    private String eulaText = "";
    private String errorMessage = "";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_validate_eula_acceptance);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(27);

        Intent launchIntent = getIntent();
        Bundle intentExtras = launchIntent.getExtras();
        nativeUrl = intentExtras.getString("NativeUrl");
        sessionId = intentExtras.getString("SessionId");
        eulaId = intentExtras.getInt("EulaId");
        eulaText = intentExtras.getString("EulaText");

        //populate eula content
        WebView contentView = (WebView) findViewById(R.id.eula_content);
        WebSettings settings = contentView.getSettings();
        // Loading with a null base URL and an explicit utf-8 encoding renders the string as HTML
        // and keeps non-ASCII characters intact.
        settings.setDefaultTextEncodingName("utf-8");
        contentView.loadDataWithBaseURL(null, eulaText, "text/html", "utf-8", null);

        // set up the accept button
        acceptButton = (Button) findViewById(R.id.eula_accept_button);
        acceptButton.setOnClickListener(this);
        // set up the decline button
        declineButton = (Button) findViewById(R.id.eula_decline_button);
        declineButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View arg0)
    {
        // The two buttons are told apart by view id; a click from any other view does nothing.
        if (acceptButton.getId() == arg0.getId())
        {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            acceptTask = new AcceptEulaTask();
            acceptTask.execute(new Activity[]{this});
        }
        else if (declineButton.getId() == arg0.getId())
        {
            // Declining sends nothing to the server and simply ends this step.
            closeScreen();
        }
    }

    private class AcceptEulaTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] args)
        {
            return acceptEula((Activity[]) args);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((Activity) result);
        }

        protected Activity acceptEula(Activity... activities)
        {
            Activity activity = activities[0];
            try
            {
                ValidateEulaAcceptanceMessage msg = new ValidateEulaAcceptanceMessage(nativeUrl, sessionId, eulaId);
                msg.send();
                BaseEnrollmentMessage response = msg.parseResponse();
                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    // On success the next step is launched, and the wait dialog stays up until
                    // onPause dismisses it.
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, response);
                }
                else
                {
                    errorMessage = response.getNotification();
                }
            }
            catch (Exception e)
            {
                // Exceptions are only logged; with no error message set, handleResult does
                // nothing.
                Logger.error("Exception in validating eula", e);
            }
            return activity;
        }

        protected void handleResult(Activity activity)
        {
            super.onPostExecute(activity);
            // The wait dialog is dismissed here only when there is an error to show; the message
            // is cleared afterwards so a retry starts without it.
            if (errorMessage.length() > 0)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
                WorkspaceNotifier.createDialogBuilder(activity).setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //Do nothing
                            }
                        }).setMessage(errorMessage).show();
                errorMessage = "";

            }
        }
    }

    public void closeScreen()
    {
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
        // Cancelling the pending request means onPostExecute is not called, so no dialog is built
        // for a destroyed activity.
        if (acceptTask != null)
        {
            acceptTask.cancel(true);
        }
        super.onDestroy();
    }
}
