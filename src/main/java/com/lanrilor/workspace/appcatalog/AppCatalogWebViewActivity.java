/*
 * Hosts the app catalog in a WebView: onCreate reads the catalog URL from the "AppCatalogUrl"
 * intent extra, and initializeUI configures and loads the WebView. If that URL is null or blank,
 * the activity shows an error toast and closes. CatalogWebViewClient keeps navigation inside the
 * view but hands Play links to an external viewer, and it shows loading indicators while a page
 * loads. Every download the page triggers goes to startAppDownload, which queues it with
 * AppDownloader under the URL's last path segment. The back key walks the WebView history, and the
 * current URL is saved and reloaded when the activity is recreated.
 */
package com.lanrilor.workspace.appcatalog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;

public class AppCatalogWebViewActivity extends Activity {

    /**
     * Read once in onCreate, and only loaded when it is non-blank after trimming.
     */
    private String catalogUrl;
    private ProgressBar progressBar;
    private WebView webView;
    private TextView loadingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_catalog_webview_activity);
        catalogUrl = getIntent().getStringExtra("AppCatalogUrl");
        Logger.debug("Loading the app catalog with URL: " + catalogUrl);
        // Must run after setContentView, because it looks up views from this layout.
        initializeUI();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initializeUI() {
        Logger.enter("AppCatalogWebViewActivity.initializeUI()");
        progressBar = (ProgressBar) findViewById(R.id.page_load_progress);
        webView = (WebView) findViewById(R.id.app_catalog_webview);
        loadingText = (TextView) findViewById(R.id.loading_page_text);
        webView.setWebViewClient(new CatalogWebViewClient());

        // JavaScript, script-opened windows, multiple windows and DOM storage are enabled for
        // catalog pages, while form data and passwords are never saved.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb, so newer devices keep pinch zoom with
        // the on-screen buttons hidden and older ones keep the default buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress value runs from 0 to 100, while CatalogWebViewClient controls when
                // the bar is visible.
                progressBar.setProgress(newProgress);
            }
        });

        if(catalogUrl != null && catalogUrl.trim().length() > 0) {
            webView.loadUrl(catalogUrl);

            // Set only when a URL was loaded, and the user agent, disposition, MIME type and
            // length are ignored.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    startAppDownload(url);
                }
            });

            Logger.exit("AppCatalogWebViewActivity.initializeUI()");
        } else {
            Toast.makeText(this, R.string.app_catalog_error_message, Toast.LENGTH_LONG).show();
            // finish() does not return from this method, so the log line below still runs.
            finish();
            Logger.debug("Invalid app catalog URL. Finishing AppCatalogWebViewActivity.");
        }
    }

    private class CatalogWebViewClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Open Google Play links outside the WebView
            if (url != null && url.contains("play.google.com")) {
                // Returning true tells the WebView the URL was handled, so it does not load it;
                // false lets it load in place.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.INVISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
        }
    }

    private void startAppDownload(String url) {
        // On Marshmallow and later, missing storage write permission leads to a settings prompt
        // and no download is queued.
        if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage()) {
            WorkspaceNotifier.showSettingsPrompt(AppCatalogWebViewActivity.this, getString(R.string.storage_permission_required));
            return;
        }
        File file = getDownloadFile(url);
        Logger.info("Starting apk download from App Catalog WebView");
        // Only the file name is passed on; the downloader gets no directory from here.
        AppDownloader.getInstance().enqueueFromCatalog(url, file.getName());
    }

    public File getDownloadFile(String apkUrl) {

        Uri uri = Uri.parse(apkUrl);
        File downloadDirectory = AppDownloader.getInstance().getDownloadDir();

        return new File(downloadDirectory, uri.getLastPathSegment());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history, and only when none is left does the default
        // handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved page replaces the catalog start page that initializeUI
        // already loaded.
        webView.loadUrl(savedInstanceState.getString("currentUrl"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("currentUrl", webView.getUrl());
        super.onSaveInstanceState(outState);
    }
}
