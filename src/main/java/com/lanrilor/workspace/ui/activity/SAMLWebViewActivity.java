package com.lanrilor.workspace.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.enrollment.BaseEnrollmentMessage;
import com.lanrilor.workspace.enrollment.EnrollmentEnums;
import com.lanrilor.workspace.enrollment.EnrollmentStepLauncher;
import com.lanrilor.workspace.enrollment.ValidatePostSamlMessage;

/**
 * This activity handles the webview implementation for SAML
 * It extends {@link Activity}
 */
public class SAMLWebViewActivity extends Activity
{
    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Replaced in onCreate by the NativeUrl extra, which is null when that extra is absent. It is
     * passed to the validation message and the next enrollment step.
     */
    private String nativeUrl = "";
    /**
     * Set on the background thread when the status is not SUCCESS, then read and reset to "" on
     * the main thread. An empty value means no dialog.
     */
    private String errorMessage = "";
    private ProgressDialog progressDialog;
    /**
     * Kept so onDestroy can cancel a validation still in flight.
     */
    private SamlValidationTask validationTask;
    private String samlUrl= "";
    private String sessionId = "";
    private WorkspacePreferences settings = WorkspacePreferences.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saml_webview_layout);
        // The intent is expected to carry extras with SessionID and SamlUrl, since initWebView
        // calls trim on samlUrl.
        sessionId = getIntent().getExtras().getString("SessionID");
        samlUrl = getIntent().getExtras().getString("SamlUrl");
        nativeUrl = getIntent().getStringExtra("NativeUrl");

        initWebView();
    }

    /*
     * This method initialises the webview
     */
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    private void initWebView()
    {
        progressBar = (ProgressBar) this.findViewById(R.id.page_load_progress);
        webView = (WebView) this.findViewById(R.id.saml_webview);
        webView.setWebViewClient(new SamlWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript, script-opened windows and multiple windows are enabled for the login pages,
        // and DOM storage is on. Form data and passwords are not saved.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11, so pinch zoom works there without
        // on-screen buttons.
        if (Build.VERSION.SDK_INT >= 11)
        {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public void onProgressChanged(final WebView webView, int progress)
            {
                progressBar.setProgress(progress);
            }

        });
        // An empty or whitespace-only URL closes the activity at once.
        if (samlUrl.trim().length() > 0)
        {
            webView.loadUrl(samlUrl);
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            // Back steps through the WebView's history first and leaves the activity only when no
            // history is left.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // activate and deactivate are paired with onResume and onPause.
        WorkspaceApp.activate();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        WorkspaceApp.deactivate();
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
        if(validationTask != null)
        {
            // cancel(true) interrupts the background work, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so no error dialog appears.
            validationTask.cancel(true);
        }
        super.onDestroy();
    }

    private class SamlValidationTask extends AsyncTask<Activity, Void, Activity> {

        @Override
        protected Activity doInBackground(Activity... params) {
            return validateSamlMessage(params);
        }

        @Override
        protected void onPostExecute(final Activity activity) {
            onValidationDone(activity);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground.
            progressDialog = ProgressDialog.show(SAMLWebViewActivity.this, "", getString(R.string.please_wait), true);
        }

        /**
         * Returns the given activity in every case so the main-thread handler can show dialogs on
         * it. A thrown exception is only logged and leaves errorMessage unchanged.
         */
        protected Activity validateSamlMessage(Activity... params)
        {
            Activity launchDestination = params[0];
            try
            {
                ValidatePostSamlMessage message = new ValidatePostSamlMessage(nativeUrl, sessionId, settings.getBeaconCustomerGroupCode());
                message.send();
                BaseEnrollmentMessage baseMessage = message.parseResponse();

                if ( baseMessage.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
                {
                    settings.setSamlEnrollment(true);
                    // Hands the activity, the native URL and the parsed response to
                    // EnrollmentStepLauncher.
                    EnrollmentStepLauncher.launchStep(launchDestination, nativeUrl, baseMessage);
                }
                else
                {
                    errorMessage = baseMessage.getNotification();
                }
            }
            catch (Exception e)
            {
                Logger.error("Exception in validating saml message", e);
            }
            return launchDestination;
        }

        protected void onValidationDone(Activity destination)
        {
            super.onPostExecute(destination);
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }

            if (errorMessage.length()>0)
            {
                WorkspaceNotifier.createDialogBuilder(destination).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                }).setMessage(errorMessage).show();
                // Reset after showing, so the next validation starts with no error.
                errorMessage = "";
            }

        }

    }
    private class SamlWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                view.loadUrl(url);
            }
            else if (url.equals("aw://"))
            {
                WorkspacePreferences.getInstance().setSamlEnrollment(true);
                validationTask = new SamlValidationTask();
                validationTask.execute(SAMLWebViewActivity.this);
            }
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm)
        {
            // A non-cancelable dialog collects a username and password. OK passes them to
            // handler.proceed and Cancel calls handler.cancel, so one of the two always runs.
            final View dialogView = getLayoutInflater().inflate(R.layout.saml_auth_dialog, null);
            AlertDialog.Builder authDialogBuilder = new AlertDialog.Builder(SAMLWebViewActivity.this);
            authDialogBuilder.setView(dialogView).setTitle(getString(R.string.enter_credentials_heading))
                    .setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    EditText usernameField = (EditText) dialogView.findViewById(R.id.username);
                    EditText passwordField = (EditText) dialogView.findViewById(R.id.password);
                    String username = usernameField.getText().toString();
                    String pwd = passwordField.getText().toString();
                    handler.proceed(username, pwd);
                    dialog.dismiss();
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    handler.cancel();
                }
            });
            authDialogBuilder.show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The progress bar shows only between page start and page finish.
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

}
