/*
 * Collects a server URL and group ID and hands them to a SettingsUpdater to set up the SDK. The
 * values come from manual entry, from a scanned QR code, or from another activity's result.
 * Success finishes with RESULT_OK, and each failure status is shown as an error dialog. Results
 * from other activities are stored in pendingDiscoveryMode and its fields and processed in
 * onPostResume. Loading, error and input-enable changes act only while the inherited resumed flag
 * is set.
 */
package com.lanrilor.login.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrilor.analytics.Analytics;
import com.lanrilor.analytics.Properties;
import com.lanrilor.core.AppResources;
import com.lanrilor.login.ErrorDialogs;
import com.lanrilor.qrcode.ui.QRCodeCaptureActivity;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.chains.SettingsUpdater;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.Logger;

public class SDKServerURLActivity extends SDKLoginBaseActivity implements View.OnClickListener, AWSdkContextOps.ResultCallback {

    /**
     * Hold values returned by other activities until onPostResume submits them.
     */
    private String serverUrl, groupId, scannedQrCode;
    private ScrollView scrollView;
    private TextWatcher inputTextWatcher;
    /**
     * 0 means nothing pending, 1 a scanned QR code, 2 a URL and group ID pair; it is reset to 0
     * after each onPostResume.
     */
    private int pendingDiscoveryMode = 0;
    private AWInputField serverUrlField, groupIdField;
    /**
     * Built with this activity as its ResultCallback, so outcomes arrive in onSuccess and
     * onFailure.
     */
    private SettingsUpdater discoveryManager;
    private TextView discoveryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutResources.serverUrlActivity);
        initViews();
    }

    private void initViews() {
        scrollView = (ScrollView) findViewById(AppResources.IdResources.scrollView);

        serverUrlField = (AWInputField) findViewById(AppResources.IdResources.serverUrlInput);
        serverUrlField.setHint(getString(AppResources.ComplianceErrorCodes.serverUrlHint));
        serverUrlField.setContentDescription(getString(AppResources.ComplianceErrorCodes.serverUrlHint));

        groupIdField = (AWInputField) findViewById(AppResources.IdResources.groupIdInput);
        groupIdField.setHint(getString(AppResources.ComplianceErrorCodes.groupIdHint));
        groupIdField.setContentDescription(getString(AppResources.ComplianceErrorCodes.groupIdHint));
        groupIdField.getEditText().setImeActionLabel("GO", EditorInfo.IME_ACTION_GO);

        brandLogoView = (ImageView) findViewById(AppResources.IdResources.brandLogo);

        nextActionView = (AWNextActionView) findViewById(AppResources.IdResources.nextAction);
        nextActionView.setAction(getString(AppResources.ComplianceErrorCodes.nextActionLabel));
        nextActionView.setOnClickListener(this);

        // One watcher is shared by both fields so it sees both inputs together.
        inputTextWatcher = new AWEmptyTextWatcher(scrollView, nextActionView, serverUrlField, groupIdField);
        serverUrlField.addTextWatcher(inputTextWatcher);
        groupIdField.addTextWatcher(inputTextWatcher);

        groupIdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard GO or NEXT key submits only while the next button is visible, so it
                // follows the same gate as tapping the button.
                if ((actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) && nextActionView.getVisibility() == View.VISIBLE) {
                    submitServerDetails(serverUrlField.getEditText().getText().toString(), groupIdField.getEditText().getText().toString());
                    return true;
                }
                return false;
            }
        });

        discoveryButton = (TextView) findViewById(AppResources.IdResources.qrCodeDiscovery);
        // The QR option is hidden completely on devices ErrorDialogs reports as not capable, and
        // it never gets a click listener.
        if (!ErrorDialogs.isDeviceCapable(getApplicationContext())) {
            discoveryButton.setVisibility(View.GONE);
        } else {
            discoveryButton.setOnClickListener(this);
        }

        discoveryManager = new SettingsUpdater(this);

        serverUrlField.requestFocus();
    }

    @Override
    public void onClick(View view) {
        // Every other registered click source, which is nextActionView, counts as manual entry.
        if (view.getId() == AppResources.IdResources.qrCodeDiscovery) {
            requestCameraPermissionAndScan();
        } else {
            submitServerDetails(serverUrlField.getEditText().getText().toString(), groupIdField.getEditText().getText().toString());
            // track analytics
            Analytics.getInstance().setSuperProperty("Login Discovery Mode", Properties.EDISCOVERY_TYPE.MANUAL.toString());
        }
    }

    /**
     * The scanned code goes to removeByKey on the discovery manager, while the loading state is
     * shown.
     */
    private void discoverServerByUrl(String key) {
        // show loading state and submit the scanned qr code
        showLoadingState();
        discoveryManager.removeByKey(key);
    }

    /**
     * TextUtils.isEmpty catches both null and empty input. The URL is checked first, so with both
     * fields empty only the server URL message appears. Only when both are present does loading
     * start and saveSetting run.
     */
    private void submitServerDetails(String serverUrl, String groupId) {
        if (TextUtils.isEmpty(serverUrl)) {
            showErrorDialog(getString(AppResources.ComplianceErrorCodes.serverUrlRequired));
        } else if (TextUtils.isEmpty(groupId)) {
            showErrorDialog(getString(AppResources.ComplianceErrorCodes.groupIdRequired));
        } else {
            showLoadingState();
            discoveryManager.saveSetting(serverUrl, groupId);
        }
    }

    @Override
    public void onSuccess(int resultCode, Object payload) {
        // An empty intent with RESULT_OK tells the caller that setup succeeded.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onFailure(LanriLorSDKException e) {
        // Progress is cleared before the dialog, and showErrorDialog re-enables the inputs.
        hideLoadingState();
        switch (e.getStatus()) {
            case SDK_CONTEXT_NO_NETWORK:
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.noNetworkError));
                break;
            case SDK_CONTEXT_GROUP_VALIDATION_FAILED:
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.groupValidationFailed));
                break;
            case SDK_CONTEXT_URL_NOT_VALID:
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.invalidUrlError));
                break;
            case SDK_CONTEXT_VALIDATE_QR_CODE_FAILED:
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.qrCodeValidationFailed));
                break;
            case SDK_CERT_PINNING_FAILED:
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.certPinningFailed));
                break;
            default:
                // Unlisted statuses show a generic message containing the numeric status code.
                showErrorDialog(getString(AppResources.ComplianceErrorCodes.genericErrorWithCode, String.valueOf(e.getStatus().getCode())));
                break;
        }
    }

    /**
     * When not resumed, no dialog appears and the inputs keep their current enabled state.
     */
    private void showErrorDialog(String errorMessage) {
        if (resumed) {
            ErrorDialogs.showErrorInfoDialog(getString(AppResources.ComplianceErrorCodes.errorDialogTitle), errorMessage, this);
            setInputsEnabled(true);
        }
    }

    private void setInputsEnabled(boolean enable) {
        // Focus moves to the next button and then to the URL field's parent before the fields are
        // disabled, so no disabled field keeps focus.
        if (!enable) {
            nextActionView.requestFocus();
            ((View)serverUrlField.getParent()).requestFocus();
        } else {
            serverUrlField.requestFocus();
        }
        serverUrlField.setEnabled(enable);
        groupIdField.setEnabled(enable);
        discoveryButton.setEnabled(enable);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // process callbacks from other activities
        if (pendingDiscoveryMode == 1) {
            discoverServerByUrl(scannedQrCode);
        } else if (pendingDiscoveryMode == 2) {
            submitServerDetails(serverUrl, groupId);
        }
        pendingDiscoveryMode = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the submission itself is deferred to onPostResume
        if (requestCode == 1 && resultCode == RESULT_OK) {
            pendingDiscoveryMode = 1;
            scannedQrCode = data.getStringExtra("SCAN_RESULT");

            // track analytics
            Analytics.getInstance().setSuperProperty("Login Discovery Mode", Properties.EDISCOVERY_TYPE.QR.toString());
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            pendingDiscoveryMode = 2;
            serverUrl = data.getStringExtra("server_url");
            groupId = data.getStringExtra("group_id");
        }
    }

    @Override
    public void onBackPressed() {
        // After normal back handling, supportFinishAfterTransition finishes through any
        // shared-element exit transition.
        super.onBackPressed();
        supportFinishAfterTransition();
    }

    /**
     * Always true, so the base onCreate never redirects this screen to the splash activity.
     */
    @Override
    public boolean isSdkActive() {
        return true;
    }

    /**
     * Shows an indefinite Snackbar after the camera is denied, with an action that opens the
     * system application settings. Its request code 0 is not handled in onActivityResult.
     */
    private void registerRunningStateListenerWithSnackbar() {
        // offer a shortcut to the app settings after the camera permission was denied
        Snackbar.make(findViewById(android.R.id.content),
                getString(AppResources.ComplianceErrorCodes.cameraPermissionDenied), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(AppResources.ComplianceErrorCodes.settingsAction), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(Settings.ACTION_APPLICATION_SETTINGS), 0);
                    }
                }).show();
    }

    private void hideLoadingState() {
        if (resumed) {
            nextActionView.setProgressVisible(false);
        }
    }

    private void startQrCodeCapture() {
        final Intent i = new Intent(getApplicationContext(), QRCodeCaptureActivity.class);
        startActivityForResult(i, 1);
    }


    /**
     * Scans at once when the camera is already granted; otherwise asks for it with request code
     * 101, answered in onRequestPermissionsResult.
     */
    private void requestCameraPermissionAndScan() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    101);

        } else {
            startQrCodeCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // An empty result array, as when the request is interrupted, does nothing: no scan
                // and no Snackbar.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Logger.verbose("SDKServerURLActivity Login: SplashActivity: camera permission get accept");
                        startQrCodeCapture();
                    } else {
                        registerRunningStateListenerWithSnackbar();
                        Logger.verbose("SDKServerURLActivity Login: SplashActivity: camera permission get deny");
                    }
                }
            }
        }
    }

    /**
     * Shows progress and disables the inputs together; hideLoadingState only clears progress, and
     * showErrorDialog re-enables the inputs.
     */
    private void showLoadingState() {
        if (resumed) {
            nextActionView.setProgressVisible(true);
            setInputsEnabled(false);
        }
    }
}
