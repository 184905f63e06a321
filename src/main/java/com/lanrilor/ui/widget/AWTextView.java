/*
 * A read-only text view that applies an XML-chosen typeface, drops an existing selection when a
 * new touch begins, and filters context-menu text actions through the application's ClipPolicy. It
 * keeps no policy field. onTextContextMenuItem looks the policy up from the application context on
 * each call, so it reflects whatever policy the application returns at that moment.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Custom TextView that allows setting the font via an XML attribute.
 */
public class AWTextView extends AppCompatTextView {

    public AWTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public AWTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public AWTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
        // Font index 0 applies when attrs is null or the font attribute is missing.
        int fontInt = 0;
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);

            fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
            a.recycle();
        }
        // Unlike the editable widgets, no touch-mode focus change is made here.
        applyFont(context, fontInt);
    }

    /**
     * Sets the typeface only when CryptoEngine.getTypeface returns non-null and reports that
     * outcome.
     */
    public boolean applyFont(Context context, int fontInt) {
        boolean success = false;

        Typeface typeface = CryptoEngine.getTypeface(context, fontInt);
        if (typeface != null) {
            setTypeface(typeface);
            success = true;
        }

        return success;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean handled = true;
        // Start and end differ only when a non-empty range is selected. The reset below runs just
        // on ACTION_DOWN, the first event of a gesture, so moves and releases within the same
        // touch leave the selection alone.
        if (this.getSelectionStart() != this.getSelectionEnd()
                && e.getActionMasked() == e.ACTION_DOWN) {
            CharSequence text = this.getText();
            // Clearing and then restoring the same text replaces the view's content before the
            // touch is handled.
            this.setText(null);
            this.setText(text);
        }
        // The event is always passed to the superclass, whether or not the text was reset.
        handled =  super.dispatchTouchEvent(e);
        return handled;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed;
        // Fetched on every menu action rather than at construction.
        Context appContext = getContext().getApplicationContext();
        // The policy is queried only when the application context is a ClipPolicyProvider. A true
        // answer from isActionAllowed swaps the action for a BACK key-down and returns true;
        // otherwise the superclass handles the id.
        if(appContext instanceof ClipPolicyProvider
                && ((ClipPolicyProvider) appContext).getClipPolicy().isActionAllowed(this, id)){
            consumed = true;
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }else{
            consumed = super.onTextContextMenuItem(id);
        }
        return consumed;
    }
}
