/*
 * A compound input control that inflates a TextInputLayout around a TextInputEditText and sets
 * both up from XML attributes. initView fixes the set-up order: inflate, find the child views,
 * apply android-namespace attributes, read the custom styleable values, then push those values
 * into the children. The public methods pass calls through to the edit text for content and input
 * behaviour and to the layout for floating hint, error and password toggle.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilor.bizlib.HubResources;

public class HubInputField extends LinearLayout {

    /**
     * Owns the floating hint, error line and password toggle.
     */
    protected TextInputLayout inputLayout;

    /**
     * Holds the entered text, placeholder hint, line count and input type.
     */
    protected TextInputEditText editText;

    /**
     * From the LINES attribute; 1 when not set.
     */
    private int lineCount;


    private String text;

    private String floatingHint;

    private String editHint;

    /**
     * Index into the fixed table in applyInputType; 0 means the XML layout's input type is kept.
     */
    protected int inputTypeIndex;

    public HubInputField(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public HubInputField(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public HubInputField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflation and findViews must come first: every later step writes to inputLayout or
        // editText, which are null until then.
        inflateLayout(context);
        findViews();

        // Runs before applyValues, so setLines there takes effect after any setSingleLine call
        // here.
        applyXmlAttributes(attrs);
        readStyledAttributes(context, attrs);
        applyValues();
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this LinearLayout.
        inflater.inflate(HubResources.LayoutIds.INPUT_FIELD, this, true);
    }

    private void findViews() {
        // Both ids must exist in the INPUT_FIELD layout with these exact types, or the casts fail
        // at construction.
        inputLayout = (TextInputLayout) findViewById(HubResources.ViewIds.INPUT_LAYOUT);
        editText = (TextInputEditText) findViewById(HubResources.ViewIds.EDIT_TEXT);
    }

    private void applyXmlAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // imeOptions and singleLine are read from the android namespace by name. When they are
        // absent, 0 and false are still applied, so the edit text always receives explicit values.
        int imeOptions = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "imeOptions", 0);
        editText.setImeOptions(imeOptions);

        boolean singleLine = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android","singleLine", false);
        editText.setSingleLine(singleLine);
    }

    private void readStyledAttributes(Context context, AttributeSet attrs) {
        // A null attrs is allowed; every read below then returns its default.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, HubResources.InputFieldStyleable.STYLEABLE_ATTRS, 0, 0);
        try {
            text = a.getString(HubResources.InputFieldStyleable.TEXT);

            floatingHint = a.getString(HubResources.InputFieldStyleable.FLOATING_HINT);
            editHint = a.getString(HubResources.InputFieldStyleable.EDIT_HINT);

            inputTypeIndex = a.getInt(HubResources.InputFieldStyleable.INPUT_TYPE, 0);
            lineCount = a.getInt(HubResources.InputFieldStyleable.LINES, 1);
        } finally {
            a.recycle();
        }
    }

    private void applyValues() {
        // Null text or hints mean the attribute was absent, and the layout's own values are kept.
        if(text != null) {
            editText.setText(text);
        }

        if(editHint != null) {
            editText.setHint(editHint);
        }

        if(floatingHint != null) {
            inputLayout.setHint(floatingHint);
        }


        // Always applied; with no LINES attribute this forces exactly one line.
        editText.setLines(lineCount);

        // Runs last among the set-up steps.
        applyInputType();
    }

    /**
     * Applies input type to the underlying component. Note that this is
     * called from the constructor, and therefore is virtual*/
    protected void applyInputType() {
        // Worked case: 3 gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, and 5 gives a
        // numeric password. Index 2 sets only the no-suggestions flag. 0 and values outside 0 to 7
        // change nothing.
        switch(inputTypeIndex) {
            case 0:
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case 3:
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 4:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 5:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                break;
            case 6:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case 7:
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
        }
    }

    /**
     * Takes a raw InputType bit set and bypasses the index table in applyInputType.
     */
    public void setInputType(int type) {
        editText.setInputType(type);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Propagated so the child views grey out and stop accepting input along with this
        // container.
        super.setEnabled(enabled);

        editText.setEnabled(enabled);
        inputLayout.setEnabled(enabled);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setText(int textStringId) {
        editText.setText(textStringId);
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * Displays specified error message below the text box
     */
    public void setError(CharSequence error) {
        // Set on the layout, so the message appears under the field and not inside the edit text.
        inputLayout.setError(error);
    }

    public void setErrorEnabled(boolean value) {
        inputLayout.setErrorEnabled(value);
    }

    /**
     * Clears currently displayed error message, if any.
     */
    public void clearError() {
        // Clears the text first, then turns the error line off so it no longer reserves space.
        setError(null);
        setErrorEnabled(false);
    }

    public boolean isTextEmpty() {
        // TextUtils.isEmpty treats null and zero-length text alike, so an untouched field counts
        // as empty.
        return TextUtils.isEmpty(editText.getText());
    }

    public boolean isVisibleNow() {
        // INVISIBLE and GONE both give false.
        return getVisibility() == VISIBLE;
    }

    public void setCompoundDrawablesWithIntrinsicBounds(final int start, final int top,
                                                        final int end, final int bottom){
        // The arguments are drawable resource ids placed relative to layout direction, so start
        // and end swap sides in right-to-left layouts.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(editText,
                start, top, end, bottom);
    }

    public void setTransformationMethod(TransformationMethod transformationMethod) {
        editText.setTransformationMethod(transformationMethod);
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled) {
        inputLayout.setPasswordVisibilityToggleEnabled(enabled);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * Any IME option value is accepted, despite the parameter name.
     */
    public void setImeOptions(int imeActionDone) {
        editText.setImeOptions(imeActionDone);
    }

    public void setHint(CharSequence hint) {
        // Changes the floating hint on the layout, unlike the editHint attribute, which is placed
        // on the edit text.
        inputLayout.setHint(hint);
    }
}
