/*
 * Reads the device status log file from the app's external Downloads directory and shows it in a
 * WebView, wrapped in a minimal HTML page with a sans-serif body. The view is built in
 * onCreateView, and the file is loaded in onActivityCreated, after the WebView field has been set.
 * Links tapped in the page open in the same WebView.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceStatusLogViewFragment extends PreferenceFragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.awsdk_fragment_open_source_license, container, false);
        webView = (WebView) view.findViewById(R.id.awsdk_web_view_open_source_text);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keep clicked links inside this WebView
                view.loadUrl(url);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run after onCreateView, which assigns the webView field that loadLogs uses.
        loadLogs();
    }

    private void loadLogs() {
        String data = readLogFile(DeviceStatusLogHelper.DEVICE_STATUS_FILENAME);
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    private String readLogFile(String filename) {
        String OutputData = "";
        try {
            File externalFile = new File(WorkspaceApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // logs it and returns an empty string, leaving a blank page.
            InputStream file = new FileInputStream(externalFile);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int length;
            // Bytes are copied one read at a time until read returns -1, then decoded by
            // baos.toString() with the platform default charset.
            length = file.read();
            while (length != -1) {
                baos.write(length);
                length = file.read();
            }
            file.close();

            OutputData = wrapInHtml(baos.toString());
        } catch (IOException e) {
            Logger.error("Exception while Fetching device status logs", e.getMessage());
        }
        return OutputData;
    }

    private String wrapInHtml(String outputData) {
        return "<html><head><style> body { font-family: sans-serif; }</style></head>" + "<body>" + outputData
                + "</body></html>";
    }
}
