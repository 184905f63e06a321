/*
 * Lets a user unlock with an existing passcode. Submitting, by button or keyboard Done/Go, rejects
 * a blank entry. Otherwise it records the entry on the host as pending, shows a wait message,
 * resets and reinitializes the SDK context, and escrows a Base64-encrypted form of the passcode
 * through the app controller. The SecurePinFragmentCallback methods handle the outcome: they reset
 * the attempt tracker on success, or clear the field and show the tracker's failure message. A
 * keypad checkbox, shown only for numeric passcodes, switches the field between masked and
 * validated input.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinAttemptTracker;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinFragmentCallback;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;
import org.apache.commons.lang3.StringUtils;

public class SecurePinEnterPasscodeFragment extends Fragment
    implements SecurePinFragmentCallback {

    private Button loginButton;
    TextView forgotPasscodeLink;
    /**
     * The host activity is cast in onAttach and again in onActivityCreated, so it must implement
     * SecurePinInterface or the cast throws.
     */
    private SecurePinInterface host;
    private EditText passcodeField;
    private CheckBox keypadCheckBox;
    private SecurePinAttemptTracker passcodeAttemptTracker;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.secure_pin_login_button:
                    submitPasscode();
                    break;
                // The forgot link swaps in the forgot-passcode fragment with no arguments.
                case R.id.secure_pin_forgot_passcode_link:
                    ((SecurePinInterface) getActivity()).replaceFragment(
                            SecurePinInterface.SecurePinFragmentID.FRAGMENT_FORGOT_PASSCODE, null);
                    break;
                default:
                    break;
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handledEvent = false;
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                submitPasscode();
                handledEvent = true;
            }
            return handledEvent;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_secure_pin_enter_passcode, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (SecurePinInterface) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so the inflated layout must already be
        // attached when this runs.
        passcodeField = (EditText) getActivity().findViewById(R.id.secure_pin_entered_passcode);
        passcodeField.setOnEditorActionListener(editorActionListener);

        forgotPasscodeLink = (TextView) getActivity().findViewById(R.id.secure_pin_forgot_passcode_link);
        forgotPasscodeLink.setOnClickListener(clickListener);

        keypadCheckBox = (CheckBox) getActivity().findViewById(R.id.secure_pin_change_keypad_checkbox);
        keypadCheckBox.setOnCheckedChangeListener(new KeypadToggleListener());

        SpannableString spanForgot = new SpannableString(getResources().getString(R.string.forgot_pin));
        spanForgot.setSpan(new UnderlineSpan(), 0, spanForgot.length(), 0);
        forgotPasscodeLink.setText(spanForgot);

        loginButton = (Button)getActivity().findViewById(R.id.secure_pin_login_button);
        loginButton.setOnClickListener(clickListener);

        host = (SecurePinInterface) getActivity();

        // The host's validateInput and maskPasswordFields take an array of fields; the same
        // single-field array and the value 1 are passed again when the keypad checkbox is cleared.
        EditText[] passcodeFields = new EditText[] {
                passcodeField
        };

        ((SecurePinInterface)getActivity()).validateInput(WorkspaceApp.getInstance().getPackageName(),
                1, passcodeFields);

        // The keypad toggle is offered only when SecurePinUtils reports a numeric passcode.
        if(SecurePinUtils.isNumericPasscode()) {
            keypadCheckBox.setVisibility(View.VISIBLE);
        } else {
            keypadCheckBox.setVisibility(View.GONE);
        }
        passcodeAttemptTracker = new SecurePinAttemptTracker(getContext().getApplicationContext());
    }

    private void submitPasscode() {
        String pass = passcodeField.getText().toString().trim();
        TextView fieldinError = passcodeField;
        // isBlank treats whitespace-only input as empty; the error and focus stay on the field and
        // nothing is sent.
        if (StringUtils.isBlank(pass)) {
            final String error = getResources().getString(R.string.sso_field_required);
            fieldinError.setError(error);
            fieldinError.requestFocus();
        } else {
            ((SecurePinInterface) getActivity()).setPendingPasscode(pass);
            final String message = this.getResources().getString(R.string.please_wait);
            ((SecurePinInterface) getActivity()).showMessage(message);
            passcodeField.setText("");

            // The SDK context is reset and initialized again with the application before the
            // escrow call.
            SDKContextHolder.reset();
            SDKContextHolder.getInstance().initialize(WorkspaceApp.getInstance());
            // The escrowed bytes are those of the Base64 string from encryptToBase64, while the
            // auth metadata is built from the plain passcode.
            WorkspaceApp.getInstance().getController().escrowPinWithFlag(null,
                    SecurePinUtils.encryptToBase64(pass).getBytes(), SsoUtility.getInstance()
                            .buildAuthMetaData(pass), true);
        }
    }

    /**
     * Keypad toggle listener
     */
    private class KeypadToggleListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked masks the field; unchecked reapplies the same validateInput call made at
            // setup.
            EditText[] fields = {passcodeField};
            if(isChecked) {
                ((SecurePinInterface)getActivity()).maskPasswordFields(fields);
            }else{
                ((SecurePinInterface)getActivity()).validateInput(WorkspaceApp.getInstance().getPackageName(),
                        1, fields);
            }
        }
    }

    @Override
    public void onPinValidated() {
        passcodeAttemptTracker.resetAttempts();
    }

    @Override
    public void onPinRejected() {
        // The field is emptied first. At the maximum, the unenrollment message is shown and the
        // SSO session cleared, and the error is set on the field only when the tracker returns a
        // message.
        passcodeField.setText("");
        String errorMessage = passcodeAttemptTracker.getFailureMessage(getActivity());
        TextView fieldinError = passcodeField;
        if(passcodeAttemptTracker.isMaxAttemptsReached()) {
            String unenrollmentMessage = getResources().getString(R.string.unenroll_after_reaching_max_failed_attempts);
            ((SecurePinInterface)getActivity()).showMessage(unenrollmentMessage);
            passcodeAttemptTracker.clearSsoSession();
        }
        if(errorMessage != null) {
            fieldinError.setError(errorMessage);
            fieldinError.requestFocus();
        }
    }
}
