/*
 * A check box that maps an integer font index from XML, or a fixed default when there are no
 * attributes, to one of four Roboto font files and applies the loaded typeface. initAttributes
 * chooses the index and applyFont converts it to a file name and then a typeface.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.lanrilor.util.Logger;

/**
 * Custom CheckBox that allows setting the font via an XML attribute.
 */
public class AWCheckBox extends AppCompatCheckBox{

	public AWCheckBox(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public AWCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public AWCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, final int defStyle) {
		if(attrs != null){			
			final TypedArray a = context.obtainStyledAttributes(attrs, com.lanrilor.core.CoreResources.Styleables.FONT_ATTRS, defStyle, 0);
	
			// With no font attribute the index is 4, which reaches the default branch below and
			// therefore loads Roboto-Regular.ttf.
			int fontInt = a.getInt(com.lanrilor.core.CoreResources.Styleables.FONT, 4);
			applyFont(context, fontInt);
			a.recycle();
		}
		else{
			int fontInt = 4;
			applyFont(context, fontInt);
		}
	}

	public boolean applyFont(Context context, int fontInt){
		boolean success = false;
		String fontName = "";
		
		// Worked case: 2 maps to Roboto-Light.ttf, while 0, 4 or -1 map to Roboto-Regular.ttf.
		switch(fontInt){
		case 0:
		default:
			fontName = "Roboto-Regular.ttf";
			break;
		case 1:
			fontName = "Roboto-Bold.ttf";
			break;
		case 2:
			fontName = "Roboto-Light.ttf";
			break;
		case 3:
			fontName = "Roboto-Medium.ttf";
			break;
		}
		
		Typeface typeface;
		try {
			typeface = CryptoEngine.getTypeface(context, fontName);
		}catch(Exception ex){
			Logger.error("Could not get typeface: " + ex.getMessage());
			return false;
		}
		
		setTypeface(typeface);
		success = true;
		
		return success;
	}
}
