/*
 * Clears the field's error indicator on the first text change after a ChangeWatcher is attached.
 * The three-argument constructor attaches one itself, while with the other constructors the caller
 * must call setTextChangedListener. Each watcher removes itself after firing once, so the error is
 * cleared again only if a listener is added again, for example after setting a new error.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class EditTextWithChangeObserver extends EditTextRoboto {

    public void setTextChangedListener() {
        this.addTextChangedListener(new ChangeWatcher());
    }

    public EditTextWithChangeObserver(Context context) {
        super(context);
    }

    public EditTextWithChangeObserver(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithChangeObserver(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.addTextChangedListener(new ChangeWatcher());
    }

    private class ChangeWatcher implements TextWatcher {
        public void afterTextChanged(Editable view) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            setError(null);
            removeTextChangedListener(this);
        }
    }
}
