/*
 * Shows a non-cancelable dialog that runs fingerprint authentication and reports success to its
 * host activity. onViewCreated binds the views and builds a FingerprintAuthCallback. Every
 * onResume then re-checks enrollment and starts listening, and the relayed events update the icon
 * and status text. On success the host activity decides the outcome; onAttach requires that
 * activity to implement DialogResultCallback. The dialog dismisses itself when the host's answer
 * arrives.
 */
package com.lanrilor.login.fingerprint;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;

public class FingerprintDialog extends DialogFragment implements FingerprintEventListener {

    private TextView statusText, hintText;
    private ProgressBar progressBar;
    private Button cancelButton;
    private ImageView statusIcon;

    /**
     * Created in onViewCreated and used from onResume onward.
     */
    private FingerprintAuthenticator authenticator;
    private AWInputField inputField;

    /**
     * Checks if fingerprint authentication is usable/present for this device
     *
     * @param context The module's context.
     * @param mode    The Password mode for the password field. Fingerprints are applicable only if
     *                this is 2.
     * @return 1 if usable, 2 if the hardware is present but no fingerprint is enrolled,
     *         3 otherwise.
     */
    public static int getFingerprintStatus(Context context, int mode) {
        // Example: mode 2 with a sensor but no enrolled fingerprint returns 2. Any other mode
        // returns 3 without querying the fingerprint manager.
        if (mode == 2) {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
            if (fingerprintManager.isHardwareDetected()) {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    return 2;
                }
                return 1;
            }
        }
        return 3;
    }

    public static FingerprintDialog newInstance(AWInputField inputField) {
        FingerprintDialog dialog = new FingerprintDialog();
        // Held in a field, not in fragment arguments. setRetainInstance in onCreate keeps it
        // across configuration changes.
        dialog.inputField = inputField;
        return dialog;
    }

    private void showError(CharSequence errString) {
        // Authentication events can arrive after the fragment is detached, when resources and
        // views are no longer usable.
        if (!isAdded()) {
            return;
        }
        statusIcon.setImageResource(AppResources.DrawableResources.fingerprintError);
        statusText.setText(errString);
        statusText.setTextColor(getResources().getColor(AppResources.ColorResources.errorColor));
    }

    private void showProgress(boolean show) {
        if (!isAdded()) {
            return;
        }
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the icon and text in the layout while the spinner is shown; GONE on the
        // spinner removes it.
        statusIcon.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        statusText.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    private void refreshAuthState() {
        // This runs on every resume, so after the user enrolls in security settings and returns,
        // listening starts without recreating the dialog.
        if (!authenticator.hasEnrolled()) {
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    authenticator.openSecuritySettings();
                }
            });
            SpannableString errorString = new SpannableString(
                    getString(AppResources.ComplianceErrorCodes.fingerprintNotEnrolled));
            // The underline marks the whole message as the tap target that opens security
            // settings.
            errorString.setSpan(new UnderlineSpan(), 0, errorString.length(), 0);
            showError(errorString);
            return;
        }
        // Removes the settings link left over from an earlier not-enrolled state.
        statusText.setOnClickListener(null);
        statusText.setText(AppResources.ComplianceErrorCodes.fingerprintListening);

        authenticator.startListening();
    }

    private void showSuccess() {
        if (!isAdded()) {
            return;
        }
        statusIcon.setImageResource(AppResources.DrawableResources.fingerprintSuccess);
        statusText.setTextColor(getResources().getColor(AppResources.ColorResources.successColor));
        statusText.setText(getResources().getString(AppResources.ComplianceErrorCodes.fingerprintRecognized));
    }

    @Override
    public void onAuthenticationFailed() {
        Logger.debug("FingerPrintDialog", "onAuthenticationFailed");
        if (!isAdded()) {
            return;
        }
        String failureString = getString(AppResources.ComplianceErrorCodes.fingerprintNotRecognized);
        showError(failureString);
    }

    @Override
    public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
        Logger.debug("FingerPrintDialog","onAuthenticationError code=" + errMsgId +
                " string =" + errString);
        if (!isAdded()) {
            return;
        }
        // 5: authentication canceled
        if (5 != errMsgId) {
            // Cancellation is not shown; every other code, including lockout, is displayed as an
            // error.
            showError(errString);
        }

        // 7: too many attempts, sensor locked out
        if (7 == errMsgId) {
            // Lockout closes the dialog after 3000 ms, leaving the message visible until then. The
            // dismissal is skipped if the dialog is no longer resumed.
            Runnable closeDialog = new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && isResumed()) {
                        dismiss();
                    }
                }
            };
            cancelButton.removeCallbacks(closeDialog);
            // The cancel button serves here only as a view on which to post the delayed runnable.
            cancelButton.postDelayed(closeDialog, 3000);
        }
    }

    @Override
    public void onAuthenticationSucceeded(
            final FingerprintManagerCompat.AuthenticationResult result) {
        Logger.debug("FingerPrintDialog", "onAuthenticationSucceeded");
        // Runs 750 ms after success: it swaps the status for a spinner and hides the cancel button
        // and hint while the host checks the result.
        Runnable onCompletion = new Runnable() {
            @Override
            public void run() {
                showProgress(true);
                cancelButton.setVisibility(View.GONE);
                hintText.setVisibility(View.GONE);
            }
        };

        // Without an attached activity there is no host to report to, and the success state is not
        // shown.
        if (!isAdded()) return;
        ((DialogResultCallback) getActivity()).onDialogResult(Activity.RESULT_OK,
                new SuccessCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isAuthenticationSuccess) {
                        // A rejected result clears the input field's drawables. In both outcomes
                        // the spinner is hidden and the dialog closes if it is still resumed.
                        if (inputField != null && !isAuthenticationSuccess) {
                            inputField.clearDrawables();
                        }
                        showProgress(false);
                        if (isAdded() && isResumed()) {
                            dismiss();
                        }
                    }
                });
        showSuccess();

        cancelButton.removeCallbacks(onCompletion);
        cancelButton.postDelayed(onCompletion, 750);
    }

    @Override
    public Context getAppContext() {
        // Valid only while attached, since getActivity() returns null otherwise.
        return getActivity().getApplicationContext();
    }

    FingerprintAuthenticator createAuthenticator() {
        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getAppContext());
        return new FingerprintAuthCallback(this, fingerprintManager);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This check backs the cast in onAuthenticationSucceeded; attaching to any other activity
        // throws.
        if (!(getActivity() instanceof DialogResultCallback)) {
            throw new IllegalArgumentException("activity must be instance of DialogResultCallBack");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps inputField, which exists only in memory, across
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.LayoutResources.fingerprintDialog, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshAuthState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelButton = (Button) view.findViewById(AppResources.IdResources.fingerprintCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        statusIcon = (ImageView) view.findViewById(AppResources.IdResources.fingerprintIcon);
        statusText = (TextView) view.findViewById(AppResources.IdResources.fingerprintStatus);
        progressBar = (ProgressBar) view.findViewById(AppResources.IdResources.fingerprintProgress);
        hintText = (TextView) view.findViewById(AppResources.IdResources.fingerprintHint);

        // Built here so it exists before the first onResume calls refreshAuthState.
        authenticator = createAuthenticator();
        // Back presses and outside touches cannot close the dialog. Within this class, dismissal
        // comes from the cancel button, the lockout timer or the host's answer.
        setCancelable(false);
    }
}
