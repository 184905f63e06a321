/*
 * Loads fonts from the app's assets once per asset path and returns the same Typeface on later
 * calls. The whole lookup runs under the map's lock, so concurrent first calls create only one
 * instance.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache
{
	private static final Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();

	public static Typeface loadTypeface(Context context, String typeface)
	{
		synchronized (typefaces)
		{
            if (!typefaces.containsKey(typeface))
            {
                AssetManager am = context.getAssets();
                Typeface tf = Typeface.createFromAsset(am, typeface);
                typefaces.put(typeface, tf);
            }
            return typefaces.get(typeface);
		}
	}

}
