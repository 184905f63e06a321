/*
 * TextView that applies roboto-light.ttf from TypefaceCache in bold style, but only when built
 * through the three-argument constructor. The context-only and two-argument constructors keep the
 * default typeface, and the two-argument one is the constructor that layout inflation uses.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanrilor.util.Logger;

public class TextViewRoboto extends TextView
{
    public TextViewRoboto(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initFont(context, attrs, defStyle);
    }

    private void initFont(Context context, AttributeSet attrs, int defStyle)
    {

        loadTypeface(context, "roboto-light.ttf", Typeface.BOLD);

    }


    public TextViewRoboto(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextViewRoboto(Context context)
    {
        super(context);
    }

    /**
     * Logs and returns false if the first cache lookup throws. Otherwise it fetches the typeface
     * again and applies it with typefaceFlag only when that flag is Typeface.BOLD, so
     * Typeface.ITALIC gives the plain font, then returns true.
     */
    public boolean loadTypeface(final Context context, String font,
                                int typefaceFlag)
    {
        boolean success = false;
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

        typeface = TypefaceCache.loadTypeface(context, font);

        if (typefaceFlag == Typeface.BOLD)
        {
            setTypeface(typeface, typefaceFlag);
        }
        else
        {
            setTypeface(typeface);

        }
        success = true;

        return success;

    }
}
