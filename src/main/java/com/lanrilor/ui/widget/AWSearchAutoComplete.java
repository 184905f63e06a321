/*
 * The query field of a support SearchView with a font taken from an XML index and context-menu
 * actions filtered by the application's ClipPolicy. Construction reads the font and caches the
 * policy. Unlike the other text widgets here, it does not call setFocusableInTouchMode, so focus
 * behaviour is left to the superclass.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Used where the search view's own query field is replaced, so it keeps the superclass behaviour
 * apart from font and clip handling.
 */
public class AWSearchAutoComplete extends android.support.v7.widget.SearchView.SearchAutoComplete {
	/**
	 *   Member variable used to reference the ClipPolicy to enforce block copy/cut/paste/select all
	 */
	private ClipPolicy contextMenuHandler = null;

	public AWSearchAutoComplete(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public AWSearchAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public AWSearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
		// Index 0 is used when there are no attributes or the font attribute is not set.
		int fontInt = 0;
		if(attrs != null){

			final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);

			fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
			a.recycle();
		}
		applyFont(context, fontInt);
		Context appContext = context.getApplicationContext();
		// The policy is captured once; a later change in the application's policy object is not
		// seen by this view.
		if(appContext instanceof ClipPolicyProvider){
			contextMenuHandler = ((ClipPolicyProvider) appContext).getClipPolicy();
		}
	}

	public boolean applyFont(Context context, int fontInt){
		boolean success = false;

		// Returns false and changes nothing when CryptoEngine.getTypeface gives null.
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
		// If the cached policy answers true for this id, the action is not performed: a BACK
		// key-down is dispatched and the item counts as consumed. Otherwise the superclass handles
		// it.
		if(contextMenuHandler != null && contextMenuHandler.isActionAllowed(this, id)){
			consumed = true;
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}else{
			consumed = super.onTextContextMenuItem(id);
		}
		return consumed;
	}
}
