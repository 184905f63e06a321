/*
 * An auto-complete text field that applies a typeface chosen by an XML font index and routes
 * context-menu text actions through an application-wide ClipPolicy. All three constructors funnel
 * into initAttributes, which reads the font, applies it and caches the policy when the application
 * context supplies one. onTextContextMenuItem later consults that cached policy, so the policy is
 * fixed at construction and stays null when the application is not a ClipPolicyProvider.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Custom AutoCompleteTextView that allows setting the font via an XML attribute.
 */
public class AWAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     *   Member variable used to reference the ClipPolicy to enforce block copy/cut/paste/select all
     */
    private ClipPolicy contextMenuHandler = null;

    public AWAutoCompleteTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public AWAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public AWAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
        // Index 0 is the fallback both when no attribute set is passed and when the font attribute
        // is absent.
        int fontInt = 0;
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);

            fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
            // The TypedArray is released straight after its single read and must not be touched
            // again.
            a.recycle();
        }
        applyFont(context, fontInt);
        setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        if(appContext instanceof ClipPolicyProvider){
            // Looked up once here and reused for every menu action.
            contextMenuHandler = ((ClipPolicyProvider) appContext).getClipPolicy();
        }
    }

    /**
     * Returns true only when CryptoEngine.getTypeface yields a non-null typeface; otherwise the
     * current typeface stays and false is returned.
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
    public boolean onTextContextMenuItem(int id) {
        boolean consumed;
        // When a policy exists and isActionAllowed returns true for this id, the superclass never
        // runs the action. A BACK key-down is dispatched instead and the item is reported as
        // handled. A null policy or a false answer passes the id on unchanged.
        if (contextMenuHandler != null && contextMenuHandler.isActionAllowed(this, id)) {
            consumed = true;
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            consumed = super.onTextContextMenuItem(id);
        }
        return consumed;
    }
}
