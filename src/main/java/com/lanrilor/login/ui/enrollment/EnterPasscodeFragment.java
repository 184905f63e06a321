/*
 * Collects a passcode from the user and checks it through the host activity, which must implement
 * both StatusListener and PasscodeInputView. Views are wired only when the host reports the SDK
 * active. The input mode, hint and submit-button visibility then depend on the host's getMaxLength
 * value and on whether the application context has a unified-pin host configured. The next action
 * or the editor action derives a value from the entered text and passes it to checkStrength; a
 * failing result clears the field and shows the error text as its hint.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.login.ui.views.PasscodeInputView;
import com.lanrilor.simplifiedenrollment.views.AWEmptyTextWatcher;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.Logger;

/**
 * A simple {@link android.app.Fragment} subclass. Use the {@link EnterPasscodeFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class EnterPasscodeFragment extends BrandedFragment implements View.OnClickListener, AWInputField.OnNextActionListener
{

    private AWInputField passcodeField;
    private PasscodeInputView enrollmentHost;
    private boolean isChangeMode;
    private boolean showForgotLink;
    private AppCompatButton submitButton;
    private TextWatcher passcodeWatcher;

    /**
     * Sets the options directly on the fields instead of in an arguments bundle; they survive
     * activity recreation only because onCreate retains the instance.
     */
    public static EnterPasscodeFragment newInstance(boolean isChangeMode, boolean showForgotLink)
    {
        EnterPasscodeFragment fragment = new EnterPasscodeFragment();
        fragment.showForgotLink = showForgotLink;
        fragment.isChangeMode = isChangeMode;
        return fragment;
    }

    private void setupViews(View root)
    {
        passcodeField = (AWInputField) root.findViewById(AppResources.id.passcode_field);
        passcodeField.requestFocus();
        if (!isChangeMode)
        {
            passcodeField.setHint(getString(AppResources.ComplianceErrorCodes.enter_passcode_hint));
            passcodeField.setContentDescription(getString(AppResources.ComplianceErrorCodes.enter_passcode_description));
        }
        else
        {
            passcodeField.setHint(getString(AppResources.ComplianceErrorCodes.change_passcode_hint));
            passcodeField.setContentDescription(getString(AppResources.ComplianceErrorCodes.change_passcode_description));
        }
        // Reassigns the field already set by BrandedFragment.onViewCreated, from the same view id.
        nextActionView = (AWNextActionView) root.findViewById(AppResources.id.next_action_view);
        nextActionView.setOnClickListener(this);

        passcodeWatcher = new AWEmptyTextWatcher(nextActionView, passcodeField);
        passcodeField.addTextWatcher(passcodeWatcher);
        submitButton=(AppCompatButton)root.findViewById(AppResources.id.submit_button);
        passcodeField.setMaxLength(513);

        // A value of 1 selects numeric input and 2 selects alphanumeric input; any other value
        // leaves the field's default input mode.
        int minimumpasscodelen = enrollmentHost.getMaxLength();

        if (minimumpasscodelen == 1)//numeric only
        {
            passcodeField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_NUMERIC);
        }
        else if (minimumpasscodelen == 2)//aphanumeric
        {
            passcodeField.setInputMode(AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC);
        }
        passcodeField.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));

        // Without a configured host the button is hidden with INVISIBLE, so it still takes its
        // layout space but gets no click listener.
        if(hasPasscodeConfig())
            submitButton.setOnClickListener(this);
        else{
            submitButton.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasPasscodeConfig(){

      Context context = getActivity().getApplicationContext();
      // True only when the application context is a UnifiedPinAppContext whose pin settings have a
      // non-empty host.
      return  context instanceof UnifiedPinAppContext &&
              !TextUtils.isEmpty(((UnifiedPinAppContext) context).getPinState().getSettings().getHost());
    }

    private void validatePasscode()
    {
        char[] cipher = AesCipher.toCharArray(passcodeField.getText());
        // Any result other than 10 is handled as a failure here; for 10 this method does nothing
        // further.
        int result = enrollmentHost.checkStrength(AesCipher.derive(cipher, Integer.valueOf(101)));
        if (result != 10)
        {
            Logger.verbose("SDKEnterPasscodeFragment","SITHInvalid passcode entered");
            String errorMsg = enrollmentHost.getErrorText(result);
            // An empty error text leaves the field and its hint untouched.
            if (!TextUtils.isEmpty(errorMsg))
            {
                showError(errorMsg);
            }
        }

    }

    @Override
    public void onNextAction(TextView source)
    {
        this.validatePasscode();
    }

    /**
     * Clearing the text and putting the error in the hint keeps the message visible in the
     * now-empty field.
     */
    public void showError(String errorText)
    {
        passcodeField.getEditText().setText("");
        nextActionView.setProgressVisible(false);
        passcodeField.setHint(errorText);

    }

    /**
     * Shows the progress indicator on the next action view; showError hides it again.
     */
    public void enableNextAction()
    {
        nextActionView.setProgressVisible(true);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Fails on attach with IllegalArgumentException if the activity lacks either interface,
        // because later code casts it to both.
        if (activity instanceof StatusListener && (activity instanceof PasscodeInputView))
        {
            enrollmentHost = (PasscodeInputView) activity;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onClick(View source)
    {
        // Only the submit button clears fields; the other click source registered here, the next
        // action view, validates the passcode.
        if (source.getId() == AppResources.id.submit_button)
        {
            enrollmentHost.clearFields();
        } else{

            validatePasscode();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, which is what preserves the flags set
        // by newInstance.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(AppResources.layout.enter_passcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState)
    {
        super.onViewCreated(root, savedInstanceState);
        StatusListener listener = (StatusListener) getActivity();
        boolean sdkReady = listener.isSdkActive();
        // When the SDK is not active, no views are set up and passcodeField stays null.
        if (sdkReady)
        {
            setupViews(root);
            // Binding is skipped in change mode and when the intent carries an init result from
            // another app.
            if (!isChangeMode && FingerPrintHelper.shouldInitFromOtherApp(getActivity().getApplicationContext(), getActivity().getIntent()))
            {
                enrollmentHost.bindField(passcodeField);
            }
        }
        // The forgot link is hidden whether or not the SDK is active.
        if (!showForgotLink)
        {
            root.findViewById(AppResources.id.forgot_link).setVisibility(View.GONE);
        }
    }

}
