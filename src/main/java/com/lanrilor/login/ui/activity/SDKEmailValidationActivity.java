/*
 * Finds server settings from a work email. submitEmail passes the address to the settings updater,
 * which answers asynchronously in onSuccess (server URL and group id go back to the caller) or in
 * onFailure. Any failure except no network opens manual server URL entry under request code 5, and
 * an OK result from there is passed straight back. While a lookup runs, the next action view shows
 * progress and input is disabled. hideLoading re-enables input only on failure, because success
 * finishes the activity.
 */
package com.lanrilor.login.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.Properties;
import com.lanrilor.core.R;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.chains.SettingsUpdater;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.ui.activity.OpenSourceLicenseActivity;

/**
 * Activity that asks for a work email address to discover the server settings.
 * On success, the server URL and group id are returned to the caller.
 */
public class SDKEmailValidationActivity extends SDKLoginBaseActivity implements View.OnClickListener, AWSdkContextOps.ResultCallback, AWInputField.OnNextActionListener {
    private AWInputField emailField;
    private Button nextButton;
    /**
     * setupViews replaces this default with the application's display name when that value is
     * non-empty.
     */
    private String privacyUrl = "https://www.vendor.example/help/privacy.html";
    /**
     * Created at the end of setupViews and used by submitEmail.
     */
    private SettingsUpdater discoveryHelper;
    private TextView privacyLink;

    /**
     * Starts the discovery for the email address entered by the user.
     *
     * @param email user's email address
     */
    private void submitEmail(String email) {
        // Null or empty text shows an error and starts no request. Text that is non-empty but not
        // an email address is still submitted.
        if (TextUtils.isEmpty(email)) {
            showError(getString(R.string.registration_error_please_fill_out_your_email_address));
        } else {
            showLoading();
            discoveryHelper.fetchByKey(email);
        }
    }

    /**
     * Show an informative message about the error.
     *
     * @param message informative message.
     */
    private void showError(String message) {
        if (resumed) {
            ErrorDialogs.showErrorInfoDialog(getString(R.string.error), message, this);
        }
    }

    /**
     * Setup the views that are shown on the UI.
     */
    private void setupViews() {
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        emailField = (AWInputField) findViewById(R.id.email_field);
        emailField.setHint(getString(R.string.your_work_email));
        emailField.setContentDescription(getString(R.string.your_work_email));
        // brandLogoView and nextActionView are inherited fields that are assigned here.
        brandLogoView = (ImageView) findViewById(R.id.airlab);
        nextActionView = (AWNextActionView) findViewById(R.id.header_action);
        nextActionView.setOnClickListener(this);
        privacyLink = (TextView) findViewById(R.id.privacy_link);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        privacyLink.setOnClickListener(this);

        // Only an application that implements IntentProvider can override the privacy URL.
        if (getApplicationContext() instanceof AWSdkContextOps.IntentProvider) {
            if (!TextUtils.isEmpty(((AWSdkContextOps.IntentProvider) getApplicationContext()).getDisplayName())) {
                privacyUrl = ((AWSdkContextOps.IntentProvider) getApplicationContext()).getDisplayName();
            }
        }

        emailField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));
        emailField.addTextWatcher(new AWEmptyTextWatcher(nextActionView, emailField) {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    ScrollView scrollview = (ScrollView) findViewById(R.id.parent_scroll_view);
                    // Scrolls to the bottom so that the field and the next action stay in view.
                    scrollview.scrollTo(0, scrollview.getBottom());
                    emailField.getEditText().requestFocus();
                    nextActionView.setVisibility(View.VISIBLE);
                } else {
                    nextActionView.setVisibility(View.INVISIBLE);
                }
            }
        });
        discoveryHelper = new SettingsUpdater(this);
        emailField.getEditText().clearFocus();
        ActionBar actionBar = getSupportActionBar();
        // With Up navigation turned off, the screen is left through back or through a result.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
    }

    /**
     * Starts the activity for entering the server URL manually.
     */
    private void openServerUrlEntry() {
        Intent intent = new Intent(this, SDKServerURLActivity.class);
        // Request code 5 is matched in onActivityResult.
        startActivityForResult(intent, 5);
    }

    /**
     * Shows the privacy page in the Open Source License activity.
     */
    private void openPrivacyPolicy() {
        // Without IntentProvider, tapping the privacy link does nothing.
        if (getApplicationContext() instanceof AWSdkContextOps.IntentProvider) {
            Intent licenseActivity = new Intent(this, OpenSourceLicenseActivity.class);
            licenseActivity.putExtra("activity_title_name", R.string.privacy);
            licenseActivity.putExtra("is_activity_simplified_enrollment", true);
            licenseActivity.putExtra("open_source_url", privacyUrl);
            startActivity(licenseActivity);
        }
    }

    private void showLoading() {
        nextActionView.setProgressVisible(true);
        disableInput();
    }

    private void disableInput() {
        emailField.setEnabled(false);
        nextButton.setEnabled(false);
        // Moves focus away so that the disabled field does not keep it.
        nextActionView.requestFocus();
    }

    /**
     * Hides the progress on the next action and enables the input views again.
     */
    private void hideLoading() {
        nextActionView.setProgressVisible(false);
        enableInput();
    }

    private void enableInput() {
        emailField.setEnabled(true);
        emailField.requestFocus();
        nextButton.setEnabled(true);
    }

    @Override
    public void onSuccess(int requestCode, Object data) {
        Intent resolvedIntent = new Intent();
        // The cast assumes the updater delivers a Pair whose first item is the URL and whose
        // second is the group id.
        Pair<String, String> config = (Pair<String, String>) data;
        resolvedIntent.putExtra("server_url", config.first);
        resolvedIntent.putExtra("group_id", config.second);
        setResult(RESULT_OK, resolvedIntent);
        finish();
    }

    @Override
    public void onNextAction(TextView textView) {
        // The keyboard's next action submits in the same way as tapping the header action.
        submitEmail(emailField.getEditText().getText().toString());
    }

    @Override
    public void onFailure(LanriLorSDKException exception) {
        hideLoading();
        // No network keeps the user here with an error message, and every other failure opens
        // manual URL entry.
        switch (exception.getStatus()) {
            case SDK_CONTEXT_NO_NETWORK:
                showError(getString(R.string.no_network));
                break;
            default:
                openServerUrlEntry();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        // A result that is not OK from URL entry leaves this screen open so that the user can try
        // again.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, requestIntent);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The next button opens manual entry and the privacy link opens the policy. Any other
        // view, in practice the header action, submits the email and records email discovery mode,
        // even when the field is empty.
        if (v.getId() == R.id.next_button) {
            openServerUrlEntry();
        } else if (v.getId() == R.id.privacy_link) {
            openPrivacyPolicy();
        } else {
            submitEmail(emailField.getEditText().getText().toString());
            Analytics.getInstance().setSuperProperty("Login Discovery Mode",
                    Properties.EDISCOVERY_TYPE.EMAIL.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up its views.
        setContentView(R.layout.activity_corporate_email);
        setupViews();
    }
}
