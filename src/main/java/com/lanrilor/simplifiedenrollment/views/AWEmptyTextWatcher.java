/*
 * Watches a set of input fields and, on each text change, updates every field's icons and password
 * toggle and shows or hides a shared view. The view is made visible only when every field has
 * text; otherwise it is made invisible. When it is shown, an optional scroll view is scrolled to
 * its bottom and whichever field had focus is asked to take focus again.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.support.annotation.Keep;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ScrollView;

import com.lanrilor.util.ByteUtils;

@Keep
public class AWEmptyTextWatcher implements TextWatcher
{
    private final AWInputField[] inputFields;
    private final View emptyView;
    private final ScrollView scrollView;

    public AWEmptyTextWatcher(View emptyView, AWInputField... editInputFields)
    {
        this.scrollView = null;
        this.emptyView = emptyView;
        this.inputFields = editInputFields;
    }

    public AWEmptyTextWatcher(ScrollView scrollView, View emptyView, AWInputField... editInputFields)
    {
        this.scrollView = scrollView;
        this.emptyView = emptyView;
        this.inputFields = editInputFields;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if(!ByteUtils.isEmpty(inputFields))
        {
            boolean ignoreShowingErrorView = false;
            AWInputField focusedInputField = null;

            // Each field is checked in turn; if several report focus, the last one wins as the
            // field to refocus.
            for (AWInputField field : inputFields)
            {
                if(field.hasFocus())
                {
                    focusedInputField = field;
                }

                // An empty field loses its password visibility toggle and, if it is a
                // fingerprint-enabled password field, gets the fingerprint icon; a filled field
                // has its drawables cleared and the toggle restored.
                if (field.isEmpty())
                {
                    field.setPasswordVisibilityToggleEnabled(false);
                    ignoreShowingErrorView = true;
                    if(field.isPasswordMode() && field.isFingerprintEnabled())
                    {
                        field.showFingerprintIcon();
                    }
                }
                else
                {
                    field.clearDrawables();
                    field.setPasswordVisibilityToggleEnabled(true);
                }
            }

            // For example, with two fields where one is still blank the flag is set and the view
            // goes invisible; once both hold text it becomes visible.
            if(!ignoreShowingErrorView)
            {
                if(scrollView != null)
                {
                    scrollView.scrollTo(0, scrollView.getBottom());
                }

                emptyView.setVisibility(View.VISIBLE);
                if(focusedInputField != null)
                {
                    focusedInputField.requestFocus();
                }
            }
            else
            {
                emptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }
}
