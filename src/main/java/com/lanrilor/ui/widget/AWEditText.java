/*
 * An editable text field that applies a typeface from an XML font index and subjects context-menu
 * text actions to the application's ClipPolicy. The constructors call initAttributes, which sets
 * the font, enables touch-mode focus and stores the policy. onTextContextMenuItem reads that
 * stored policy, so it must be in place before any menu action arrives.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;

/**
 * Custom EditText that allows setting the font via an XML attribute.
 */
public class AWEditText extends AppCompatEditText{

	/**
	 *   Member variable used to reference the ClipPolicy to enforce block copy/cut/paste/select all
	 */
	private ClipPolicy contextMenuHandler = null;

	public AWEditText(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public AWEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public AWEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
		// Stays 0 when attrs is null, so programmatic construction still gets the index-0 font.
		int fontInt = 0;
		if(attrs != null){			
			final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);
	
			fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 0);
			a.recycle();
		}
		applyFont(context, fontInt);
		// Lets the field take focus from a touch.
		setFocusableInTouchMode(true);
		Context appContext = context.getApplicationContext();
		// Any other application class leaves the policy null, and every menu action then reaches
		// the superclass.
		if(appContext instanceof ClipPolicyProvider){
			contextMenuHandler = ((ClipPolicyProvider) appContext).getClipPolicy();
		}
	}

	public boolean applyFont(Context context, int fontInt){
		boolean success = false;
		
		// A null typeface leaves the view as it was and makes the method return false.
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
		// A true answer from isActionAllowed diverts the action: the superclass handler is
		// skipped, a BACK key-down is sent to this view and true is returned. All other cases use
		// the standard handling.
		if(contextMenuHandler != null && contextMenuHandler.isActionAllowed(this, id)){
			consumed = true;
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}else{
			consumed = super.onTextContextMenuItem(id);
		}
		return consumed;
	}
}
