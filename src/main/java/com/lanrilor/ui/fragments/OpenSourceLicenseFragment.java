package com.lanrilor.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a licence or policy page in a web view: the page at the "open_source_url" argument, else
 * the asset file named by the "open_source_file_name" argument.
 */
public class OpenSourceLicenseFragment extends Fragment {

    /**
     * The URL to load, or null when none is known.
     */
    protected String getPageUrl() {
        Bundle args = getArguments();
        return args == null ? null : toPageUrl(args.getString("open_source_url"), args.getString("open_source_file_name"));
    }

    protected static String toPageUrl(String url, String assetFileName) {
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return TextUtils.isEmpty(assetFileName) ? null : "file:///android_asset/" + assetFileName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.setWebViewClient(new WebViewClient());
        String url = getPageUrl();
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }
}
