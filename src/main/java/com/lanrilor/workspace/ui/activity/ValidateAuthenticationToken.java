/*
 * Collects an enrollment authentication token, plus a captcha answer when the server asks for one,
 * and sends them to the enrollment server off the UI thread. onCreate reads the enrollment URL and
 * session id from the launching intent, and onClick checks the input, shows a wait dialog and
 * starts ValidateTokenTask. On success the task hands the response to EnrollmentStepLauncher. On
 * failure it stores the error, the new session id and the captcha state in this activity's fields,
 * which handleResult then reads on the UI thread to show an error dialog and show or hide the
 * captcha views.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.ValidateAuthenticationTokenMessage;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.ui.BaseActionBarActivity;
import com.lanrilor.workspace.utility.EnrollmentUtility;

public class ValidateAuthenticationToken extends BaseActionBarActivity implements View.OnClickListener
{
    private EditText authTokenEditText;
    private ProgressDialog progressDialog;
    private Button submitButton;
    /**
     * Filled from the intent extras in onCreate and reused for every submission; the task also
     * stores it as the enroll URL in preferences.
     */
    private String nativeUrl = "";
    /**
     * Replaced by the session id from each failed response, so the next attempt is sent with the
     * id the server last returned.
     */
    private String sessionId = "";
    private String authToken = "";
    /**
     * Written by the background task on failure and read by handleResult; reset to empty after the
     * dialog is shown, so a later result does not show an old error.
     */
    private String errorMessage = "";

    /**
     * Taken from the last failed response; decides in onClick whether a captcha answer must be
     * entered and in handleResult whether the captcha views are shown.
     */
    private boolean captchaRequired = false;
    private ImageView captchaImage;
    private TextView captchaTextView;
    private EditText captchaEditText;
    /**
     * Sent with every request; stays empty until the user has been asked for a captcha.
     */
    private String captchaText = "";
    /**
     * Holds the server's captcha value, which handleResult decodes as a Base64 bitmap.
     */
    private String captchaUrl = "";
    private ValidateTokenTask validateTask;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awenroll_validate_authentication_token);
        super.setPrimaryText(R.string.authenticate);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.incrementProgressBy(9);

        // The launching intent must supply the NativeUrl and SessionId extras; both are sent with
        // each validation request.
        Bundle intentExtras = getIntent().getExtras();
        nativeUrl = intentExtras.getString("NativeUrl");
        sessionId = intentExtras.getString("SessionId");

        //Token
        authTokenEditText = (EditText) findViewById(R.id.enrollment_auth_token_edit_text);
        submitButton = (Button) findViewById(R.id.enrollment_submit_auth_token_button);
        submitButton.setOnClickListener(this);

        //Captcha stuff
        captchaImage = ((ImageView) findViewById(R.id.captcha_image));
        captchaTextView = ((TextView) findViewById(R.id.captcha_text_view));
        captchaEditText = ((EditText) findViewById(R.id.captcha_edit_text));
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
        super.onPause();
        WorkspaceApp.deactivate();
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        if (validateTask != null)
        {
            validateTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View arg0)
    {
        // An empty token is ignored without any message, while an empty captcha answer gets an
        // inline error and focus, so a request goes out only when every required field has text.
        if (authTokenEditText != null)
        {
            authToken = authTokenEditText.getText().toString();
            if (authToken == null || authToken.length() == 0)
            {
                return;
            }

            if (captchaRequired)
            {
                captchaText = captchaEditText.getText().toString();
                if (captchaText == null || captchaText.length() == 0)
                {
                    captchaEditText.setError(getResources().getString(R.string.captcha_empty));
                    captchaEditText.requestFocus();
                    return;
                }
            }

            // The title-less, indeterminate wait dialog stays up until handleResult or onPause
            // dismisses it; the activity itself is passed to the task so the next step can be
            // launched from it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
            validateTask = new ValidateTokenTask();
            validateTask.execute(new Activity[]{this});
        }
    }

    /**
     * Raw AsyncTask whose single parameter and result are the same activity: doInBackground
     * performs the network exchange, and onPostExecute updates the views from what it left in the
     * outer fields.
     */
    private class ValidateTokenTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] args)
        {
            return validateToken((Activity[]) args);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            handleResult((Activity) result);
        }

        protected Activity validateToken(Activity... activities)
        {
            Activity activity = activities[0];
            try
            {
                WorkspacePreferences globalPrefs = WorkspacePreferences.getInstance();
                // The enroll URL is stored before sending, so it is saved even when the request
                // then fails.
                globalPrefs.setEnrollUrl(nativeUrl);
                ValidateAuthenticationTokenMessage msg = new ValidateAuthenticationTokenMessage(nativeUrl, sessionId, authToken, captchaText);
                msg.send();
                BaseEnrollmentMessage response = msg.parseResponse();
                if (response.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    globalPrefs.setEnrollmentType(3);
                    // On success no error is recorded, so handleResult does not dismiss the wait
                    // dialog; onPause dismisses it once the next step's screen covers this one.
                    EnrollmentStepLauncher.launchStep(activity, nativeUrl, response);
                }
                else
                {
                    errorMessage = response.getNotification();
                    // The failed response's session id, captcha flag and captcha value replace the
                    // current ones for the next attempt.
                    sessionId = response.getSessionId();
                    captchaRequired = response.isCaptchaRequired();
                    captchaUrl = response.getCaptchaValue();
                }
            }
            catch (Exception e)
            {
                Logger.error(e.getMessage());
            }
            return activity;
        }

        protected void handleResult(Activity activity)
        {
            super.onPostExecute(activity);

            // Only in the error case is the wait dialog dismissed here; the token field is cleared
            // so the user must type it again, and the captcha field as well when a captcha is due.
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
                authTokenEditText.setText("");

                if (captchaRequired)
                {
                    captchaEditText.setText("");
                }
            }

            // Captcha views are shown only when the value decodes to a bitmap; otherwise they keep
            // their previous visibility. When no captcha is required, all three are hidden.
            if (captchaRequired)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                Bitmap decodedByte = EnrollmentUtility.decodeBase64Bitmap(captchaUrl);
                if (decodedByte != null)
                {
                    captchaImage.setImageBitmap(decodedByte);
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
}
