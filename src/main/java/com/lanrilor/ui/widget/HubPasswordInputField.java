package com.lanrilor.ui.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * A hub input field whose text is a password: hidden, with a visibility toggle while it holds
 * text. Numeric input types (4 and 5) give a numeric password.
 */
public class HubPasswordInputField extends HubInputField {

    public HubPasswordInputField(Context context) {
        super(context);
    }

    public HubPasswordInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HubPasswordInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void applyInputType() {
        if (inputTypeIndex == 4 || inputTypeIndex == 5) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }
}
