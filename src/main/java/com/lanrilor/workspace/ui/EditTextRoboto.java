/*
 * EditText that applies roboto-light.ttf, obtained from TypefaceCache, when it is built with XML
 * attributes, which covers layout inflation; the context-only constructor keeps the default
 * typeface. loadTypeface logs the message and returns false if the lookup throws, leaving the
 * current typeface, and returns true after applying the font.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanrilor.util.Logger;

public class EditTextRoboto extends EditText
{

    public EditTextRoboto(Context context)
    {
        super(context);
    }

    public EditTextRoboto(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFont(context, attrs);
    }

    public EditTextRoboto(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont(context, attrs);
    }

    /**
     * The attribute set is not read; the font name is fixed.
     */
    private void initFont(Context context, AttributeSet attrs)
    {

        loadTypeface(context, "roboto-light.ttf");

    }

    public boolean loadTypeface(final Context context, String font)
    {
        Typeface typeface;

        try
        {
            typeface = TypefaceCache.loadTypeface(context, font);
        }
        catch (Exception e)
        {
            Logger.error("Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(typeface);

        return true;

    }
}
