/*
 * Wraps a TextInputLayout and an EditText, inflated from a layout resource, into one input widget
 * that callers configure through setters. The two child views are bound in onFinishInflate, so
 * every method that touches them needs inflation to have finished first. setInputMode chooses the
 * keyboard input type and records whether this is a password field. That flag and the fingerprint
 * flag together decide whether showFingerprintIcon puts a tappable fingerprint icon at the right
 * edge and reports taps to a registered listener. A nested editor listener forwards go and next
 * actions to a caller while a next-action view is shown.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.util.Logger;

@Keep
public class AWInputField extends LinearLayout
{
    /**
     * Modes accepted by setInputMode; the three password modes also turn on passwordMode.
     */
    public enum INPUT_MODE
    {
        TEXT(0), NUMERIC(1), ALPHA_NUMERIC(2), PASSWORD_TEXT(3),PASSWORD_NUMERIC(4),PASSWORD_ALPHA_NUMERIC(5);

        private INPUT_MODE(int value)
        {
            this.value = value;
        }

        private int value = 0;
    }

    public interface FingerprintClickListener
    {
        public void onFingerprintClick();
    }

    private final String logTag = "AWInputField";

    TextInputLayout textInputLayout;
    EditText editText;

    /**
     * Set only by setInputMode: true for the three password modes and false otherwise.
     */
    private boolean passwordMode;
    private boolean fingerprintEnabled;
    private FingerprintClickListener fingerprintListener;

    public AWInputField(Context context)
    {
        super(context);
        initViews(context);
    }

    public AWInputField(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    public AWInputField(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(21)
    public AWInputField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as its parent, so its children become children of
        // this field.
        inflater.inflate(AppResources.layout.aw_input_field, this);
    }

    public Editable getText()
    {
        return editText.getText();
    }

    public void addTextWatcher(TextWatcher watcher)
    {
        editText.addTextChangedListener(watcher);
    }

    public void setFingerprintEnabled(boolean fingerprintEnabled)
    {
        this.fingerprintEnabled = fingerprintEnabled;
    }

    public EditText getEditText()
    {
        return editText;
    }

    public boolean isEmpty()
    {
        // A null or zero-length text counts as empty.
        return TextUtils.isEmpty(editText.getText());
    }

    public boolean isPasswordMode()
    {
        return passwordMode;
    }

    public boolean isFingerprintEnabled(){return fingerprintEnabled;}

    /**
     * Returns false and changes nothing unless the field is both in password mode and
     * fingerprint-enabled.
     */
    public boolean showFingerprintIcon()
    {
        boolean success = true;

        if (passwordMode && fingerprintEnabled)
        {
            Drawable drawableFromResource = ContextCompat.getDrawable(getContext(), AppResources.drawable.ic_fingerprint);
            // The icon goes in the right-hand compound drawable slot, at its intrinsic size.
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableFromResource, null);

            editText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // Index 2 is the right drawable. A release whose x is at least getRight()
                        // minus the icon width counts as a tap on it: with getRight() at 600 and
                        // an icon 40 wide, x must be 560 or more.
                        if (event.getX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width()))
                        {
                            Logger.info(logTag, "fingerprint click");
                            if (fingerprintListener != null)
                            {
                                fingerprintListener.onFingerprintClick();
                            }
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the EditText still handles
                    // it as usual.
                    return false;
                }
            });
        }
        else
        {
            Logger.warn(logTag, "cant show finger print. View should be password and enable finger print toggle");
            success = false;
        }

        return success;
    }

    public void clearDrawables()
    {
        // Removes all four compound drawables, including the fingerprint icon.
        editText.setCompoundDrawables(null, null, null, null);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Binds the child views by id; until this runs, editText and textInputLayout are null.
        editText = (EditText) findViewById(AppResources.id.input_edit_text);
        textInputLayout = (TextInputLayout) findViewById(AppResources.id.input_layout);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription)
    {
        // The same description is set on the inner EditText and on this layout.
        editText.setContentDescription(contentDescription);
        super.setContentDescription(contentDescription);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Focus is cleared before the EditText is disabled.
        if (!enabled)
        {
            editText.clearFocus();
        }
        editText.setEnabled(enabled);
        textInputLayout.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setHint(String hint)
    {
        textInputLayout.setHint(hint);
    }

    /**
     * Sets the input type for the given mode and whether the field is in password mode.
     * @param inputMode
     */
    public void setInputMode(INPUT_MODE inputMode)
    {
        // A null mode throws NullPointerException at the switch; ALPHA_NUMERIC and TEXT set the
        // same plain text type.
        switch (inputMode)
        {
            case ALPHA_NUMERIC:
                passwordMode = false;
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case NUMERIC:
                passwordMode = false;
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case PASSWORD_NUMERIC:
                passwordMode = true;
                // Combines the number class with its password variation, so digits are typed with
                // the characters hidden.
                editText.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                break;

            case PASSWORD_ALPHA_NUMERIC:
            case PASSWORD_TEXT:
                passwordMode = true;
                // update text view to hide characters as dots
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            case TEXT:
                passwordMode = false;
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;

            default:
                Logger.warn(logTag, "invalid input mode");
                break;
        }
    }

    public void setMaxLength(int maxLength)
    {
        // Replaces any filters already on the EditText with a single length limit.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);
    }

    /**
     * This overload only sets the IME options and registers no listener.
     */
    public void setOnEditorActionListener(int imeOptions)
    {
        editText.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener)
    {
        editText.setOnEditorActionListener(onEditorActionListener);
    }

    public void setOnFingerprintClickListener(FingerprintClickListener listener)
    {
        fingerprintListener = listener;
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled)
    {
        textInputLayout.setPasswordVisibilityToggleEnabled(enabled);
    }

    public void setText(CharSequence text)
    {
        editText.setText(text);
    }

    public static interface OnNextActionListener {
        /**
         * Called when the editor's go or next action fires while the next action view is visible
         *
         * @param view
         */
        void onNextAction(TextView view);
    }

    /**
     * Forwards go and next keyboard actions to an OnNextActionListener, but only while the given
     * next-action view is visible.
     */
    public static class NextActionEditorListener implements TextView.OnEditorActionListener
    {
        AWNextActionView nextActionView;
        OnNextActionListener listener;

        public NextActionEditorListener(OnNextActionListener listener,
                                         AWNextActionView nextActionView)
        {
            this.nextActionView = nextActionView;
            this.listener = listener;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean retrunVal;
            // Go and next are always reported as handled, even when the view is hidden and no
            // callback runs; any other action returns false so default handling continues.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT)
            {
                if (nextActionView.getVisibility() == VISIBLE)
                {
                    listener.onNextAction(v);
                }
                retrunVal = true;
            }
            else
            {
                retrunVal = false;
            }
            return retrunVal;
        }
    }
}
