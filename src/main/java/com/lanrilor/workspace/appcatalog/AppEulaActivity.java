/*
 * Shows an app's EULA and acts on the user's choice. onCreate reads the EULA id, URL-encoded HTML
 * text, package name, app name and a public-app marker from intent extras, then renders the
 * decoded HTML in a WebView. Accepting a public app opens its Play Store page. Accepting any other
 * app shows a progress dialog and starts EulaDownloadTask, which sends the acceptance message off
 * the main thread and passes the returned install URL to AppDownloader before finishing. Declining
 * simply finishes. onPause dismisses the dialog and cancels a running task, so leaving the screen
 * mid-request stops the download from starting.
 */
package com.lanrilor.workspace.appcatalog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.ui.BaseActivity;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AppEulaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent with the acceptance message together with packageName, and saved and restored across
     * recreation with the other extras.
     */
    private int eulaId = 0;
    private String eulaText = "";
    private String packageName;
    private Button acceptButton;
    private Button declineButton;
    private String appName;
    /**
     * Non-null only while the install URL request runs: onClick sets it, onPostExecute clears it,
     * and onPause cancels whatever is left.
     */
    private AsyncTask<String, Void, Void> downloadTask;
    private boolean isPublicApp = false;
    ProgressDialog progressDialog;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate_eula);
        super.applyHeaderBackground();
        findViewById(R.id.secondary_text).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.primary_text)).setText(getResources().getString(R.string.eula_terms));

        if (getIntent() != null && getIntent().getExtras() != null) {
            eulaId = getIntent().getExtras().getInt("eulaId");
            eulaText = getIntent().getExtras().getString("eulaText");
            packageName = getIntent().getExtras().getString("packageName"); //Package name of the application.
            appName = getIntent().getExtras().getString("appName");
            // True whenever the extra is present, whatever value it carries.
            isPublicApp = getIntent().hasExtra("isPublicApp");
        }

        WebView eulaTextView = (WebView) findViewById(R.id.eula_content);

        if (UiUtils.isHoneycombOrNewer()) {
            eulaTextView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null); // disable hardware acceleration for WebView
        }

        eulaTextView.getSettings().setDefaultTextEncodingName("utf-8");

        // The text arrives URL-encoded, so "%3Cb%3E" becomes "<b>"; if decoding fails, the encoded
        // text is shown unchanged.
        if (eulaText != null) {
            try {
                eulaText = URLDecoder.decode(eulaText, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("UnsupportedEncodingException encountered in App Eula content.");
            }

        }
        // A null base URL loads the HTML with no page origin, using the UTF-8 encoding also set as
        // the default above.
        eulaTextView.loadDataWithBaseURL(null, eulaText, "text/html", "utf-8", null);

        acceptButton = (Button) findViewById(R.id.eula_accept_button);
        acceptButton.setOnClickListener(this);
        declineButton = (Button) findViewById(R.id.eula_decline_button);
        declineButton.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("eulaId", eulaId);
        outState.putString("eulaText", eulaText);
        outState.putString("packageName", packageName);
        outState.putString("appName", appName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the values used by the acceptance request; the WebView was already filled from
        // the intent in onCreate.
        eulaId = savedInstanceState.getInt("eulaId");
        eulaText = savedInstanceState.getString("eulaText");
        packageName = savedInstanceState.getString("packageName");
        appName = savedInstanceState.getString("appName");
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so they are told apart by view id.
        if (acceptButton.getId() == v.getId()) {
            if(isPublicApp) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The market URI opens the store listing for packageName; if nothing handles it,
                // the error is logged and the activity stays open.
                i.setData(Uri.parse("market://details?id=" + packageName));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(i);
                    Logger.info("Public app Eula accepted. Taking user to Play Store.");
                } catch (ActivityNotFoundException anfe) {
                    Logger.error("Play store not available/disabled in the device.", anfe);
                }
            } else {
                // The indeterminate dialog blocks the screen until onPause dismisses it, which
                // also happens when the task calls finish().
                progressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
                downloadTask = new EulaDownloadTask();
                downloadTask.execute();
                Logger.info("Internal app Eula accepted. Fetching the apk Url.");
            }
        } else if (declineButton.getId() == v.getId()) {
            Logger.info("User has declined the EULA. Finishing AppEulaActivity. Stopping download " +
                    " process.");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WorkspaceApp.activate();
    }


    @Override
    protected void onPause() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
        WorkspaceApp.deactivate();

        if (downloadTask != null) {
            // Cancelling an AsyncTask means onPostExecute never runs, so no download is queued and
            // finish() is not reached from the task.
            downloadTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * doInBackground performs the network request off the main thread, and onPostExecute reads the
     * stored message on the main thread to start the download.
     */
    private class EulaDownloadTask extends AsyncTask<String, Void, Void> {
        GetApkUrlPostUserAcceptanceMessage message;


        protected Void doInBackground(String... params) {
            // The message is kept in a field because onPostExecute later reads its install URL.
            message = new GetApkUrlPostUserAcceptanceMessage(WorkspaceApp.getUserAgent(), eulaId, packageName);
            message.send();
            return null;
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared first, so the onPause that follows finish() has no finished task to cancel.
            downloadTask = null;
            // Download the app with the downloadUrl from the message object
            String downloadUrl = message.getInstallUrl();
            if (downloadUrl != null && downloadUrl.trim().length() > 0) {
                AppDownloader downloader = AppDownloader.getInstance();
                // The download-manager route needs Ice Cream Sandwich and mounted external
                // storage; otherwise installAppAsync is used with this activity as context.
                if(UiUtils.isIceCreamSandwichOrNewer() && isExternalStorageMounted()) {
                    downloader.enqueueWithShortcut(downloadUrl, appName, packageName);
                    Logger.info("Successfully fetched EULA and starting download in ICS+ device");
                } else {
                    downloader.installAppAsync(AppEulaActivity.this, downloadUrl, appName, packageName);
                    Logger.info("Successfully fetched EULA and starting download in below ICS device or a device whose external storage is not writeable.");
                }
            } else {
                Logger.error("App url is null or empty.");
            }
            // The activity closes whether or not a URL came back, and an empty URL is only logged.
            finish();
        }

        private boolean isExternalStorageMounted() {
            // Legacy download method is used if External Storage is not mounted.
            boolean isExternalStorageMounted = true;
            // Only MEDIA_MOUNTED counts, so read-only or removed storage selects the
            // installAppAsync route.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                isExternalStorageMounted = false;
                Logger.info("External Storage is not Writeable. Trying with legacy download method.");
            }
            return isExternalStorageMounted;
        }
    }
}
