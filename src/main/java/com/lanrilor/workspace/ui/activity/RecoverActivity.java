/*
 * Decides on start whether the app's integrity HMAC is still valid and routes the user to
 * recovery. HmacCheckTask runs in the background while a progress dialog shows. A valid HMAC runs
 * the upgrader and relaunches SplashActivity. Otherwise, enrollment types 1 and 2 get a
 * credentials form, and LoginTask derives a new HMAC, fetches the escrowed key and stores tokens.
 * All other types wipe preferences and restart. Both tasks share progressDialog, derivedKey and
 * failedAttempts with the activity, and three failed logins also trigger the wipe.
 */
package com.lanrilor.workspace.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.NetworkUtils;
import com.lanrilor.crypto.openssl.OpenSSLLoadException;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.WorkspaceUpgrader;
import com.lanrilor.workspace.crypto.GetEscrowedKeyMessage;
import com.lanrilor.workspace.crypto.WorkspaceKeyManager;
import com.lanrilor.workspace.database.WorkspaceDatabaseUtils;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;

public class RecoverActivity extends AppCompatActivity {

    private Button submitButton;
    private TextView statusView;
    private EditText usernameField;
    private EditText passwordField;
    /**
     * Counts failed LoginTask results. It is not saved, so it goes back to zero if the activity is
     * recreated.
     */
    private int failedAttempts = 0;
    private LinearLayout credentialsLayout;
    /**
     * Reassigned each time a task starts; onPause and the result handlers dismiss whichever dialog
     * is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Written on LoginTask's background thread with the result of requestNewHmac. The same value
     * becomes the SSO package id and the authorization token.
     */
    private String derivedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover);
        Logger.debug("Entered Recover activity");

        usernameField = (EditText)findViewById(R.id.recover_username);
        passwordField = (EditText)findViewById(R.id.recover_password);
        statusView = (TextView)findViewById(R.id.status);
        submitButton = (Button)findViewById(R.id.recover_submit);
        credentialsLayout = (LinearLayout)findViewById(R.id.recover_user_pass_layout);

        // Indeterminate dialog shown before the check starts; handleHmacResult or onPause
        // dismisses it.
        progressDialog = ProgressDialog.show(RecoverActivity.this, "", getString(R.string.please_wait), true);
        // The result comes back on the main thread through onPostExecute to handleHmacResult.
        new HmacCheckTask().execute();

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptLogin();
            }
        });
    }

    /**
     * Reached only after the user acknowledges the "enter your credentials" dialog.
     */
    private void showCredentials()
    {
        statusView.setVisibility(View.GONE);
        credentialsLayout.setVisibility(View.VISIBLE);
    }

    private void wipeAppDataAndRestart()
    {
        // Databases are deleted only while the upgrade manager version is below 2; preferences are
        // cleared in every case before the splash relaunch.
        if(WorkspacePreferences.getInstance().getUpgradeManagerVersion() < 2)
        {
            deleteDatabases();
        }
        WorkspaceDatabaseUtils.clearPreferences(WorkspaceApp.getAppContext());
        launchSplash();

    }

    private void deleteDatabases()
    {
        Context context = WorkspaceApp.getAppContext();
        context.deleteDatabase("LanriLor");
        context.deleteDatabase("appwrapper.db");
        context.deleteDatabase("LanriLorWorkspace.db");
        context.deleteDatabase("launcher.db");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Dismissing on pause keeps the dialog from outliving the activity's window.
        if(progressDialog != null & progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        // Whenever the device is not enrolled, leaving this screen ends the activity rather than
        // keeping it in the back stack.
        if(!WorkspacePreferences.getInstance().isDeviceEnrolled())
        {
            finish();
        }
    }

    private class HmacCheckTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return checkHmac(params);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            handleHmacResult(success);
        }

        /**
         * Runs on the background thread. It returns true only when no recovery is needed, after
         * the upgrade has run there; otherwise it returns false and does nothing else.
         */
        protected Boolean checkHmac(Void... params)
        {
            boolean ret = false;

            if( !WorkspaceNotifier.isHmacRecoveryRequired())
            {
                Logger.info("valid hmac retrived starting application");

                new WorkspaceUpgrader().upgrade(WorkspaceApp.getAppContext());
                ret = true;
            }

            return ret;
        }

        /**
         * Runs on the main thread, so it can show dialogs directly.
         */
        protected void handleHmacResult(final Boolean success)
        {
            if(progressDialog != null & progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            if(success)
            {
                launchSplash();
            }
            else
            {
                int enrollmentType = WorkspacePreferences.getInstance().getEnrollmentType();
                // Only enrollment types 1 and 2 can recover with credentials; every other value
                // takes the wipe path.
                if(enrollmentType == 1 || enrollmentType == 2)
                {
                    Logger.info("invalid hmac retrived starting username password screen");

                    // Not cancelable, so the user must press OK, which reveals the credentials
                    // form.
                    WorkspaceNotifier.createDialogBuilder(RecoverActivity.this).
                            setTitle(getString(R.string.error)).
                            setMessage(getString(R.string.enter_your_credentials)).setCancelable(false).
                            setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            showCredentials();

                                        }
                                    }).show();


                }
                else
                {
                    Logger.info("invalid hmac retrived , un-enrolling");

                    // Also not cancelable, so acknowledging always wipes app data and restarts.
                    WorkspaceNotifier.createDialogBuilder(RecoverActivity.this).
                            setTitle(getString(R.string.reenrollment_agent_title)).
                            setMessage(getString(R.string.reenrollment_agent_message)).setCancelable(false).
                            setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            wipeAppDataAndRestart();

                                        }
                                    }).show();
                }
            }
        }
    }

    private void launchSplash()
    {
        Intent intent = new Intent(this, SplashActivity.class);
        // ACTION_MAIN with CATEGORY_LAUNCHER makes the splash start look like a normal app launch,
        // and finish removes this activity from the back stack.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(intent);

        finish();
    }

    /**
     * Checks input on the main thread before any network work. An empty username is reported
     * first; the password is checked only when a username is present.
     */
    private void attemptLogin()
    {
        String userName = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String errorMsg = null;
        TextView errorView = null;

        // Check that user name and password are given.
        if (userName == null || userName.length()== 0)
        {
            errorMsg = getResources().getString(R.string.user_name_password_required);
            errorView = usernameField;
        }
        else if(password == null || password.length()== 0)
        {
            errorMsg = getResources().getString(R.string.user_name_password_required);
            errorView = passwordField;
        }

        if(errorMsg!=null)
        {
            // errorView is always set together with errorMsg, so it is non-null here.
            errorView.setError(errorMsg);
            errorView.requestFocus();
        }

        else if (!NetworkUtils.isNetworkConnected(RecoverActivity.this))
        {
            // With no connection the OK button only closes the dialog, and the typed credentials
            // stay for a retry.
            WorkspaceNotifier.createDialogBuilder(RecoverActivity.this).
                    setCancelable(false).setTitle(R.string.error).setMessage(R.string.error_in_connecting_to_host_please_try_again).
                    setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            }).show();
        }
        else
        {
            // A new progress dialog replaces the field. onAuthResult dismisses it on failure, and
            // on success launchSplash finishes the activity, which pauses it.
            progressDialog = ProgressDialog.show(RecoverActivity.this, "", getString(R.string.please_wait), true);
            new LoginTask().execute();
        }
    }
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return authenticate(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onAuthResult(success);
        }

        /**
         * Steps run in order: request a new HMAC from the credentials, set it as the SSO package
         * id, initialize OpenSSL, send GetEscrowedKeyMessage, then persist the results. An empty
         * HMAC, a non-200 reply, an empty escrowed key or any exception all yield false.
         */
        protected Boolean authenticate(Void... params)
        {
            Boolean success = false;
            try
            {
                derivedKey = WorkspaceKeyManager.requestNewHmac(usernameField.getText().toString(), passwordField.getText().toString());
                if (!isEmpty(derivedKey))
                {
                    SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext()).setCurrentPackageId(derivedKey);

                    String returnedDerivedkey = null;

                    try
                    {
                        // A failed OpenSSL load is only logged, and the escrow request is still
                        // attempted.
                        OpenSSLManager.initialize(WorkspaceApp.getAppContext());
                    }
                    catch (OpenSSLLoadException e)
                    {
                        Logger.error("Exception in initializing openssl", e);
                    }
                    try
                    {
                        GetEscrowedKeyMessage message = new GetEscrowedKeyMessage(derivedKey);
                        message.send();
                        // Any other status leaves returnedDerivedkey null, so the login counts as
                        // failed.
                        if (message.getResponseStatusCode() == HttpURLConnection.HTTP_OK)
                        {
                            returnedDerivedkey = message.getEscrowedKey();
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.error("Exception in getting escrow key", e);
                    }
                    if (returnedDerivedkey != null && returnedDerivedkey.length() > 0)
                    {
                        // The temporary token is cleared before the escrowed key is stored. The
                        // key manager is then initialized with the device uid and an empty string,
                        // the new HMAC is saved as the authorization token, and the upgrade runs
                        // last.
                        SSOPreferences.getInstance().setTempDerivedToken(null);
                        SSOPreferences.getInstance().setDerivedKey(returnedDerivedkey);
                        WorkspaceKeyManager.initializeWithCredentials(WorkspaceApp.getAppContext(), LanriLorDevice.getAwUniqueUid(WorkspaceApp.getAppContext()), "");
                        WorkspacePreferences.getInstance().setAuthorizationToken(derivedKey);

                        new WorkspaceUpgrader().upgrade(WorkspaceApp.getAppContext());
                        success = true;

                    }


                }
            }
            catch (Exception e)
            {
                Logger.error("Error in authenticating user: " + e.getMessage(), e);
            }
            return success;
        }

        protected void onAuthResult(final Boolean success)
        {

            if (success)
            {
                launchSplash();
            }
            else
            {
                if(progressDialog != null & progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

                // Both fields are cleared on every failure.
                usernameField.setText("");
                passwordField.setText("");
                failedAttempts++;
                // Worked trace: the first failure shows username_do_not_match, the second shows
                // the alert_1 toast, and the third wipes and restarts.
                if(failedAttempts > 2)
                {
                    wipeAppDataAndRestart();
                }
                else if(failedAttempts == 2)
                {
                    Toast.makeText(RecoverActivity.this,getString(R.string.toast_msg_invalid_credentials_alert_1),Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(RecoverActivity.this, getString(R.string.username_do_not_match), Toast.LENGTH_LONG).show();
                }

            }
        }


    }

    /**
     * Treats null and the empty string alike.
     */
    private boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }
}
