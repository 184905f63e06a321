/*
 * Reacts to every text change in one input field in three steps. It toggles the field's password
 * visibility control, re-evaluates a submit button across a group of fields, and clears the
 * field's error. The submit check runs only when both the field array and the button are present.
 */
package com.lanrilor.ui;

import android.support.annotation.Keep;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.lanrilor.ui.widget.HubInputField;
import com.lanrilor.ui.widget.HubPasswordInputField;
import com.lanrilor.util.ByteUtils;

@Keep
public class HubEmptyTextWatcher implements TextWatcher {

    private HubInputField inputField;
    /**
     * The group checked for the submit button. Only fields visible at the moment of the change
     * count, so hidden empty fields don't block submission.
     */
    private HubInputField[] fields;
    private View submitButton;

    public HubEmptyTextWatcher(HubInputField inputField) {
        this.inputField = inputField;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updatePasswordToggle();

        updateSubmitState();

        refreshField();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void updatePasswordToggle() {
        // The toggle stays disabled while a password field is empty, so visibility can be switched
        // only after something has been typed.
        if (inputField instanceof HubPasswordInputField) {
            if (inputField.isTextEmpty()) {
                inputField.setPasswordVisibilityToggleEnabled(false);
            } else {
                inputField.setPasswordVisibilityToggleEnabled(true);
            }
        }
    }

    private void updateSubmitState() {
        // Example: with three visible fields and one empty, the button is disabled. If that field
        // is then hidden, the button is re-enabled only on the next text change.
        if (!(ByteUtils.isEmpty(fields)) && submitButton != null) {
            boolean hasEmpty = false;
            for (HubInputField field : fields) {
                if (field.isVisibleNow() && field.isTextEmpty()) {
                    hasEmpty = true;
                    break;
                }
            }

            if (hasEmpty) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }
    }

    /**
     * Any shown validation error disappears as soon as the user edits the field.
     */
    private void refreshField() {
        inputField.clearError();
    }
}
