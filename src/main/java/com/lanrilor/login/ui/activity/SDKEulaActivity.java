package com.lanrilor.login.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanrilor.core.R;
import com.lanrilor.log.eventreporting.Category;
import com.lanrilor.log.eventreporting.EventType;
import com.lanrilor.log.eventreporting.LogEvent;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.login.branding.Branding;
import com.lanrilor.login.session.SDKSessionManager;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.chains.ConfigFetcher;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.Logger;

/**
 * An activity to show the EULA text and let the user accept or reject it.
 */
public class SDKEulaActivity extends SDKSplashBaseActivity implements View.OnClickListener, AWSdkContextOps.ResultCallback {
    private AWNextActionView acceptAction;
    private WebView eulaView;
    private ConfigFetcher eulaManager;

    /**
     * Shows an error dialog with the given message on the UI thread
     *
     * @param message the error message
     */
    private void postError(final String message) {
        // Posts to the UI thread, so it may be called from any thread; resumed is checked when
        // the runnable runs, not when posted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resumed) {
                    ErrorDialogs.showErrorDialog(message, false, SDKEulaActivity.this);
                }
            }
        });
    }

    /**
     * Log an event depending on the EULA choice made by the user
     *
     * @param accepted whether the EULA was accepted
     */
    private void logEulaChoice(boolean accepted) {
        Logger.audit(LogEvent.builder().eventType(EventType.Information).category(Category.EULA).action(accepted ? "EULAAccepted" : "EULARefused").build());
    }

    /**
     * Load EULA information from the intent extras
     * Returns false if eula text comes up empty or null
     * @return determines if the EULA was from intent
     */
    private boolean loadEulaFromIntent() {
        // EULA text from the intent is loaded as a URL, and the accept and reject actions are not
        // set up in that case.
        if (hasEulaExtra()) {
            eulaView.setWebViewClient(new WebViewClient());
            eulaView.loadUrl(getIntent().getStringExtra("com.lanrilor.contentlocker.ui.EulaActivity.text"));
            return true;
        }
        return false;
    }

    /**
     * Checks whether the intent that started this activity carries EULA text
     *
     * @return true if the EULA extra is not empty
     */
    private boolean hasEulaExtra() {
        return getIntent() != null && !TextUtils.isEmpty((getIntent().getStringExtra("com.lanrilor.contentlocker.ui.EulaActivity.text")));
    }

    /**
     * If the sdk is active, sets up the EULA view. Otherwise, starts the splash
     * activity and finishes the current activity
     */
    private void initEula() {
        // When the SDK is not active, the splash screen is started and this activity finishes.
        if (isSdkActive()) {
            setupEulaView();
        } else {
            SDKSessionManager.startSplashActivity(getApplicationContext());
            finish();
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void setupEulaView() {
        acceptAction = (AWNextActionView) findViewById(R.id.header_action);
        acceptAction.setAction(getString(R.string.accept));
        acceptAction.setSecondaryAction(getString(R.string.reject));
        acceptAction.setOnClickListener(this);
        acceptAction.setOnClickListenerSecondaryAction(this);
        acceptAction.setVisibility(View.VISIBLE);
        eulaManager = new ConfigFetcher(this);

        String eula = eulaManager.getServerAddress();
        eulaView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        if (!TextUtils.isEmpty(eula)) {
            // The server EULA is rendered as inline HTML with no base URL; an empty one shows
            // placeholder text.
            eulaView.loadDataWithBaseURL(null, eula, "text/html", "utf-8", null);
        } else {
            eulaView.loadDataWithBaseURL(null, "noData", "text/html", "utf-8", null);
        }
    }

    /**
     * When the accept button is clicked, display the progress bar on the acceptance view
     * and start the EULA request
     */
    private void acceptEula() {
        acceptAction.setProgressVisible(true);
        // Progress stays visible until onSuccess or onFailure hides it.
        eulaManager.start();
    }

    @Override
    public void onSuccess(int requestCode, Object data) {
        acceptAction.setProgressVisible(false);
        acceptAction.setVisibility(View.INVISIBLE);
        // Accepting returns RESULT_OK with an empty intent once the server call succeeds.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBrandingLoaded(Branding branding) {
        branding.applyPrimaryColor(acceptAction);
    }

    @Override
    public void onFailure(LanriLorSDKException exception) {
        acceptAction.setProgressVisible(false);
        switch (exception.getStatus()) {
            case SDK_CONTEXT_NO_NETWORK:
                postError(getString(R.string.no_network));
                break;
            default:
                postError(getString(R.string.eula_error));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With an intent-supplied EULA back works normally; otherwise the task moves to the
        // background instead of finishing.
        if (hasEulaExtra()) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Rejecting finishes without setting a result, so the caller gets RESULT_CANCELED.
        if (v.getId() == R.id.accept_btn) {
            logEulaChoice(true);
            acceptEula();
        } else if (v.getId() == R.id.reject_btn) {
            logEulaChoice(false);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies to the views created
        // afterwards.
        setTheme(R.style.EULATheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        setupActionBar();
        eulaView = (WebView) findViewById(R.id.webView);
        // initEula runs only when the intent carries no EULA text.
        if (!loadEulaFromIntent()) {
            initEula();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
