package com.lanrilor.bizlib;

import com.lanrilor.core.R;

/**
 * Resource ids of the hub input field. It shares its layout and view ids with the enrollment
 * input field (a TextInputLayout holding a TextInputEditText).
 */
public final class HubResources {

    public static final class LayoutIds {
        public static final int INPUT_FIELD = R.layout.aw_input_field;
    }

    public static final class ViewIds {
        public static final int INPUT_LAYOUT = R.id.input_layout;
        public static final int EDIT_TEXT = R.id.input_edit_text;
    }

    public static final class InputFieldStyleable {
        public static final int[] STYLEABLE_ATTRS = R.styleable.HubInputField;
        public static final int TEXT = R.styleable.HubInputField_hubText;
        public static final int FLOATING_HINT = R.styleable.HubInputField_hubFloatingHint;
        public static final int EDIT_HINT = R.styleable.HubInputField_hubEditHint;
        public static final int INPUT_TYPE = R.styleable.HubInputField_hubInputType;
        public static final int LINES = R.styleable.HubInputField_hubLines;
    }
}
