/*
 * A Material TextInputEditText that takes its typeface from an XML font index and checks
 * context-menu text actions against the application's ClipPolicy. Each constructor calls
 * initAttributes, which reads the font, applies it, enables touch-mode focus and stores the policy
 * for onTextContextMenuItem. The policy is read from the application context only, not from the
 * activity context passed in.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Custom TextInputEditText that allows setting the font via an XML attribute.
 */
public class AWTextInputEditText extends TextInputEditText {

    /**
     *   Member variable used to reference the ClipPolicy to enforce block copy/cut/paste/select all
     */
    private ClipPolicy contextMenuHandler = null;

    public AWTextInputEditText(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public AWTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public AWTextInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
        // 0 is the font index used whenever attrs is null or lacks the font attribute.
        int fontInt = 0;
        if (attrs != null) {
            // defStyle is passed through so a style given to the three-argument constructor can
            // supply the font attribute.
            final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);

            fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
            // Must come after getInt: a recycled array may be reused elsewhere.
            a.recycle();
        }
        applyFont(context, fontInt);
        // Ensures the field can be focused by touch.
        setFocusableInTouchMode(true);
        Context appContext = context.getApplicationContext();
        // Applications that do not implement ClipPolicyProvider leave the policy null, and menu
        // actions then behave as standard.
        if (appContext instanceof ClipPolicyProvider) {
            contextMenuHandler = ((ClipPolicyProvider) appContext).getClipPolicy();
        }
    }

    public boolean applyFont(Context context, int fontInt) {
        boolean success = false;

        // A null typeface leaves the current one in place and yields false; otherwise it is
        // applied and true returned.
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
        // For an id the policy approves via isActionAllowed, the action is replaced by a BACK
        // key-down and reported as consumed; the superclass never runs it. Without a policy, or on
        // false, the superclass handles the id.
        if (contextMenuHandler != null && contextMenuHandler.isActionAllowed(this, id)) {
            consumed = true;
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            consumed = super.onTextContextMenuItem(id);
        }
        return consumed;
    }
}
