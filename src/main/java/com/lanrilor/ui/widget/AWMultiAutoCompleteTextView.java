/*
 * A multi-token auto-complete field with the same set-up as the other text widgets. initAttributes
 * reads a font index, applies the typeface, makes the view focusable in touch mode and caches the
 * application's ClipPolicy. onTextContextMenuItem then either hands the menu action to the
 * superclass or replaces it with a BACK key-down, depending on that cached policy.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Custom AutoCompleteTextView that allows setting the font via an XML attribute.
 */
public class AWMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {

	/**
	 *   Member variable used to reference the ClipPolicy to enforce block copy/cut/paste/select all
	 */
	private ClipPolicy contextMenuHandler = null;

	public AWMultiAutoCompleteTextView(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public AWMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public AWMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
		// Default index 0 covers both a null attribute set and a missing font attribute.
		int fontInt = 0;
		if(attrs != null) {

			final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);

			fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
			// Recycled once the value is read, since the array is pooled.
			a.recycle();
		}
		applyFont(context, fontInt);
		setFocusableInTouchMode(true);
		Context appContext = context.getApplicationContext();
		// The cast is guarded by instanceof, so an ordinary Application leaves contextMenuHandler
		// null.
		if(appContext instanceof ClipPolicyProvider){
			contextMenuHandler = ((ClipPolicyProvider) appContext).getClipPolicy();
		}
	}

	/**
	 * Succeeds only for a non-null typeface from CryptoEngine.getTypeface; false means the
	 * existing typeface is kept.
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
		// The short-circuit && means isActionAllowed is called only when a policy exists. A true
		// result swallows the action and emits a BACK key-down; false or no policy keeps the
		// superclass behaviour.
		if(contextMenuHandler != null && contextMenuHandler.isActionAllowed(this, id)) {
			consumed = true;
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}else{
			consumed = super.onTextContextMenuItem(id);
		}
		return consumed;
	}
}
