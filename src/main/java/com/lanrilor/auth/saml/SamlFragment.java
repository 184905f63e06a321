package com.lanrilor.auth.saml;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.Properties;
import com.lanrilor.core.AppResources;
import com.lanrilor.login.Credentials;
import com.lanrilor.login.ui.views.PasswordView;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.chains.ServerInfoFetcher;
import com.lanrilor.util.Logger;

public class SamlFragment extends Fragment implements AWSdkContextOps.ResultCallback
{
    private final String logTag = "Login: Saml Fragment: ";
    private PasswordView listener;
    private ProgressBar progressBar;
    private WebView webView;
    private String startUrl;

    /**
     * param1 is the start URL; onViewCreated reads it back.
     */
    public static SamlFragment newInstance(String param1)
    {
        SamlFragment fragment = new SamlFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadStartUrl()
    {
        // A null or empty start URL leaves the WebView blank.
        if (!TextUtils.isEmpty(startUrl))
        {
            webView.stopLoading();
            // Cookies are cleared before every load, including the reload after an error, so the
            // login page never sees an earlier session's cookies.
            clearCookies(getActivity());
            webView.loadUrl(startUrl);
        }
    }

    @SuppressWarnings("deprecation")
    private void clearCookies(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            // Passing null gives no completion callback; flush then persists the cleared cookie
            // store.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            // Older releases need CookieSyncManager around the removal for the change to be synced
            // to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void setupWebView()
    {
        webView.setWebViewClient(new SamlWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            webSettings.setDisplayZoomControls(false);
        }

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Keeps the WebView from storing form entries and passwords typed into the login page.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress runs from 0 to 100; visibility is toggled separately by the page start
                // and finish callbacks.
                progressBar.setProgress(newProgress);
            }
        });
    }

    private class SamlWebViewClient extends WebViewClient
    {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Matches the RedirectUrl header sent by LoginTypeCheckMessage. Returning true stops
            // the WebView from trying to load the custom scheme.
            if (url.startsWith("lanrilor://enroll?"))
            {
                handleEnrollUri(url);
                return true;
            }
            else
            {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * The dialog is not cancelable, so only its two buttons settle the request. Each button
         * calls exactly one of proceed or cancel on the handler.
         */
        @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm)
        {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = null;
            final View dialogView = inflater.inflate(AppResources.layout.http_auth_dialog, null);
            builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView).setTitle(getString(AppResources.ComplianceErrorCodes.http_auth_title)).setCancelable(false).setPositiveButton(getString(AppResources.ComplianceErrorCodes.proceed), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    EditText uName = (EditText) dialogView.findViewById(AppResources.id.username);
                    EditText pWord = (EditText) dialogView.findViewById(AppResources.id.password);
                    String u = uName.getText().toString();
                    String p = pWord.getText().toString();
                    handler.proceed(u, p);
                    dialog.dismiss();
                }
            }).setNegativeButton(getString(AppResources.ComplianceErrorCodes.cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    handler.cancel();
                }
            });

            builder.show();
        }
    }

    private void handleEnrollUri(String uri)
    {
        // Without a token query parameter the passcode stays null and the request is still sent.
        String credentialToken = Uri.parse(uri).getQueryParameter("token");
        char[] passcodeChars = null;
        if (credentialToken != null)
        {
            passcodeChars = com.lanrilor.crypto.derivation.AesCipher.decrypt(credentialToken.toCharArray(), Integer.valueOf(101));
        }

        Logger.d(logTag, "Enter validateAndInitiateLoginTask()");
        // The username is empty; only the decrypted passcode identifies the user.
        AWSdkContextOps.AuthRequest authRequest = new AWSdkContextOps.AuthRequest(new Credentials("", passcodeChars), 3);

        // The fetcher reports back through onSuccess or onFailure on this fragment.
        ServerInfoFetcher serverInfoFetcher = new ServerInfoFetcher(this);
        serverInfoFetcher.start(authRequest);
    }


    private void showError(String msg)
    {
        listener.showMessage(msg);
        // WebView calls must run on the UI thread, so the reload is posted there.
        getActivity().runOnUiThread(new Runnable()
         {
             @Override
             public void run()
             {
                 loadStartUrl();
             }
         });
    }

    private boolean isAttached()
    {
        // Both checks guard getString and getActivity, which need a live host.
        return getActivity() != null && isAdded();
    }

    @Override
    public void onSuccess(int requestId, Object returnData)
    {
        listener.dismiss();
        // Records the login auth type as a super property for later analytics events.
        Analytics.getInstance().setSuperProperty("Login Auth Type", Properties.EENROLL_AUTH_TYPE.UNPW);

        Logger.v(logTag, "SITHSaml authentication succeeded");
    }

    @Override
    public void onFailure(LanriLorSDKException error)
    {
        // The message embeds the numeric status code from the error. When detached, the failure is
        // only logged.
        if(isAttached())
            showError(getString(AppResources.ComplianceErrorCodes.authentication_error, String.valueOf(error.getStatus().getCode())));
        Logger.v(logTag, "SITHSaml authentication failed");
    }


    public SamlFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement PasswordView fails here with ClassCastException.
        listener = (PasswordView) activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the instance is retained, onCreate is not repeated on rotation, but onViewCreated
        // runs again with new views and reloads the start URL.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(AppResources.layout.saml_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The fragment must be created with arguments, as newInstance does; otherwise
        // getArguments() is null here.
        startUrl = getArguments().getString("param1");

        progressBar = (ProgressBar) view.findViewById(AppResources.id.progress_bar);
        webView = (WebView) view.findViewById(AppResources.id.web_view);
        setupWebView();
        loadStartUrl();
    }
}
