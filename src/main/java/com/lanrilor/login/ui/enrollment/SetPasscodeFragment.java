/*
 * Runs a two-step passcode entry in which a ViewSwitcher shows the passcode field first and the
 * confirmation field second. Text watchers check every edit through the host activity, used as
 * PasscodeInputView. They show the next-action view only when the current entry passes. A click on
 * the next-action view or the keyboard action moves from the first field to the second. From the
 * second field it submits both entries for comparison, and a non-accepted result clears both
 * fields and shows the error as a hint. The validator is captured in onAttach, before
 * onViewCreated binds the views that use it.
 */
package com.lanrilor.login.ui.enrollment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanrilor.core.AppResources;
import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.login.ui.views.PasscodeInputView;
import com.lanrilor.simplifiedenrollment.views.AWInputField;
import com.lanrilor.simplifiedenrollment.views.AWNextActionView;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

import java.util.Arrays;

public class SetPasscodeFragment extends BrandedFragment implements View.OnClickListener, AWInputField.OnNextActionListener {

    /**
     * The flags are stored as plain fields, not in an arguments bundle; they survive configuration
     * changes because onCreate retains the instance.
     */
    public static SetPasscodeFragment newInstance(boolean passcodeOnly, boolean showExtraRow) {
        SetPasscodeFragment setPasscodeFragment = new SetPasscodeFragment();
        setPasscodeFragment.showExtraRow = showExtraRow;
        setPasscodeFragment.passcodeOnly = passcodeOnly;
        return setPasscodeFragment;
    }

    private void bindViews(View view) {
        nextActionView = (AWNextActionView) view.findViewById(AppResources.id.next_action_view);
        nextActionView.setOnClickListener(this);

        passcodeInput = (AWInputField) view.findViewById(AppResources.id.first_input_field);
        passcodeInput.setHint(getString(AppResources.ComplianceErrorCodes.enter_passcode_hint));
        passcodeInput.setContentDescription(getString(AppResources.ComplianceErrorCodes.enter_passcode_hint));
        passcodeInput.setMaxLength(513);

        confirmInput = (AWInputField) view.findViewById(AppResources.id.second_input_field);
        // The cast requires the confirm field's parent to be a FrameLayout; its margins are
        // zeroed.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) confirmInput.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        confirmInput.setLayoutParams(layoutParams);
        confirmInput.setHint(getString(AppResources.ComplianceErrorCodes.confirm_passcode_hint));
        confirmInput.setContentDescription(getString(AppResources.ComplianceErrorCodes.confirm_passcode_hint));
        confirmInput.addTextWatcher(confirmWatcher);
        confirmInput.setMaxLength(513);

        switcher = (ViewSwitcher) view.findViewById(AppResources.id.input_switcher);

        // The value returned by getMinLength picks the input mode: 1 gives numeric password input
        // and 2 gives alphanumeric. Any other value leaves both fields in their default mode.
        final int type = passcodeValidator.getMinLength();

        if (type == 1) {
            passcodeInput.setInputMode(AWInputField.INPUT_MODE.PASSWORD_NUMERIC);
            confirmInput.setInputMode(AWInputField.INPUT_MODE.PASSWORD_NUMERIC);
        } else if (type == 2) {
            passcodeInput.setInputMode(AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC);
            confirmInput.setInputMode(AWInputField.INPUT_MODE.PASSWORD_ALPHA_NUMERIC);
        }

        passcodeInput.addTextWatcher(passcodeWatcher);
        // The keyboard action on either field is routed back to onNextAction on this fragment.
        passcodeInput.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));
        confirmInput.addTextWatcher(confirmWatcher);
        confirmInput.setOnEditorActionListener(new AWInputField.NextActionEditorListener(this, nextActionView));
    }

    /**
     * On the first field, advance switches to the confirm field and hides the next-action view
     * until confirmWatcher sees a matching entry. On the confirm field, it submits and shows
     * progress.
     */
    private void advance() {
        if (switcher.getCurrentView() == passcodeInput) {
            switcher.showNext();
            nextActionView.setVisibility(View.INVISIBLE);
            confirmInput.setHint(getString(AppResources.ComplianceErrorCodes.confirm_passcode_hint));
            confirmInput.requestFocus();
        } else if (switcher.getCurrentView() == confirmInput) {
            submitPasscode();
            nextActionView.setProgressVisible(true);
        }
    }

    /**
     * Both entries are copied to char arrays and compared by the validator. Only a rejected status
     * changes the UI here; an accepted status leaves the screen as it is.
     */
    private void submitPasscode() {
        Logger.verbose(LOGTAG, "SITHSetting new passcode");
        char[] passcode = AesCipher.toCharArray(passcodeInput.getEditText().getText());
        char[] confirmPasscode = AesCipher.toCharArray(confirmInput.getEditText().getText());
        int status = passcodeValidator.comparePasscodes(passcode, confirmPasscode);
        // 10 is the status of an accepted passcode
        if (status != 10) {
            String errorText = passcodeValidator.getErrorText(status);
            // A rejection clears both entries and hides the next-action view. The error text goes
            // into the hint of whichever field the switcher is showing, and focus returns to the
            // passcode field.
            passcodeInput.getEditText().setText(null);
            confirmInput.getEditText().setText(null);
            nextActionView.setProgressVisible(false);
            nextActionView.setVisibility(View.INVISIBLE);
            ((AWInputField) switcher.getCurrentView()).setHint(errorText);
            passcodeInput.requestFocus();
        }
    }

    @Override
    public void onNextAction(TextView v) {
        if (v.getId() == passcodeInput.getEditText().getId()) {
            advance();
        } else if (v.getId() == confirmInput.getEditText().getId()) {
            submitPasscode();
        }
    }

    /**
     * Returns to the first field if the confirm field is showing, then puts the error in that
     * field's hint. It also resets the next-action view to hidden, without progress and with the
     * plain next label, which confirmWatcher replaces with the confirm label on a match.
     */
    public void showError(String error) {
        if (switcher.getCurrentView() == confirmInput) {
            switcher.showPrevious();
        }
        ((AWInputField) switcher.getCurrentView()).setHint(error);
        nextActionView.setVisibility(View.INVISIBLE);
        nextActionView.setProgressVisible(false);
        nextActionView.setAction(getString(AppResources.ComplianceErrorCodes.next_action));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The check passes if the activity implements either interface. The following line casts
        // to PasscodeInputView, and onViewCreated casts to StatusListener, so the activity is
        // expected to implement both.
        if (!(activity instanceof StatusListener || activity instanceof PasscodeInputView)) {
            throw new IllegalArgumentException();
        }
        passcodeValidator = (PasscodeInputView) activity;
    }

    @Override
    public void onClick(View v) {
        advance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(AppResources.layout.set_passcode_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.verbose(LOGTAG, "SITHCreate passcode fragment shown");
        StatusListener statusListener = (StatusListener) getActivity();
        // The views are bound only while isSdkActive() returns true.
        if (statusListener.isSdkActive()) {
            bindViews(view);
        }
        // With the extra row hidden, focus goes straight to the passcode field; with it shown,
        // focus goes to the field's parent container.
        if (!showExtraRow) {
            view.findViewById(AppResources.id.extra_row).setVisibility(View.GONE);
            passcodeInput.requestFocus();
        } else {
            view.findViewById(AppResources.id.extra_row).setVisibility(View.VISIBLE);
            ((View) passcodeInput.getParent()).requestFocus();
        }
    }

    private final String LOGTAG = "SDKSetPasscodeFragment";

    private ViewSwitcher switcher;
    private boolean showExtraRow;
    private AWInputField passcodeInput;
    private boolean passcodeOnly;
    private PasscodeInputView passcodeValidator;
    private AWInputField confirmInput;

    /**
     * Runs after every edit of the confirm field and decides whether the submit action is offered.
     */
    private TextWatcher confirmWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The show-password toggle is enabled only while the confirm field holds text.
            final char[] passcode = AesCipher.toCharArray(s);
            //We want to stop the "show password" button click when there is no password or
            //to enable the button if there is a password
            if (!ByteUtils.isEmpty(passcode)) {
                confirmInput.setPasswordVisibilityToggleEnabled(true);
            } else {
                confirmInput.setPasswordVisibilityToggleEnabled(false);
            }

            // An emptied confirm field gets its default hint back, and the next-action view is
            // hidden before any comparison is made.
            if (ByteUtils.isEmpty(passcode)) {
                confirmInput.setHint(getString(AppResources.ComplianceErrorCodes.confirm_passcode_hint));
                nextActionView.setVisibility(View.INVISIBLE);
                return;
            }

            char[] typedPasscode = AesCipher.toCharArray(passcodeInput.getEditText().getText());
            // The submit action is shown only when the confirm text equals the first entry
            // character for character and checkPasscode returns 10. For example, a first entry of
            // 1234 with 123 or 1243 typed shows the mismatch hint, and the match hint appears once
            // 1234 is complete.
            if (!ByteUtils.isEmpty(passcode) && Arrays.equals(typedPasscode, passcode) && passcodeValidator.checkPasscode(passcode) == 10) {
                confirmInput.setHint(getString(AppResources.ComplianceErrorCodes.passcodes_match_hint));
                nextActionView.setAction(getString(AppResources.ComplianceErrorCodes.confirm_passcode_action));
                nextActionView.setVisibility(View.VISIBLE);
            } else {
                confirmInput.setHint(getString(AppResources.ComplianceErrorCodes.passcodes_mismatch_hint));
                nextActionView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Checks each edit of the first field with the validator and sets the hint and the next-action
     * visibility.
     */
    private TextWatcher passcodeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            final char[] passcode = AesCipher.toCharArray(s);
            // The validator is called even for empty text; the empty case is handled by the
            // branches below whatever code it returns.
            int passcodeError = passcodeValidator.checkPasscode(passcode);
            //We want to stop the "show password" button click when there is no password or
            //to enable the button if there is a password
            if (!ByteUtils.isEmpty(passcode)) {
                passcodeInput.setPasswordVisibilityToggleEnabled(true);
            } else {
                passcodeInput.setPasswordVisibilityToggleEnabled(false);
                passcodeInput.setHint(getString(AppResources.ComplianceErrorCodes.enter_passcode_hint));
            }

            // There are three outcomes: empty gives the default hint and hidden, a status of 10
            // gives the valid hint and visible, and any other status gives that status's error
            // text as the hint and hidden.
            if (!ByteUtils.isEmpty(passcode) && passcodeError == 10) {
                passcodeInput.setHint(getString(AppResources.ComplianceErrorCodes.passcode_valid_hint));
                nextActionView.setVisibility(View.VISIBLE);
            } else {
                nextActionView.setVisibility(View.INVISIBLE);
            }
            if (!ByteUtils.isEmpty(passcode) && passcodeError != 10) {
                passcodeInput.setHint(passcodeValidator.getErrorText(passcodeError));
                nextActionView.setVisibility(View.INVISIBLE);
            }
        }
    };
}
