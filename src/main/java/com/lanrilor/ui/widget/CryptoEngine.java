package com.lanrilor.ui.widget;

import android.content.Context;
import android.graphics.Typeface;

import com.lanrilor.workspace.ui.TypefaceCache;

/**
 * Typeface lookup for the AW widgets: the awFont index (0 regular, 1 bold, 2 light, 3 medium;
 * any other index regular) names a Roboto asset, loaded once through TypefaceCache.
 */
final class CryptoEngine {

    private CryptoEngine() {
    }

    /**
     * Returns null when the asset cannot be loaded, so the caller keeps its current typeface.
     */
    static Typeface getTypeface(Context context, int fontInt) {
        try {
            return getTypeface(context, fontName(fontInt));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Throws when the asset is missing.
     */
    static Typeface getTypeface(Context context, String fontName) {
        return TypefaceCache.loadTypeface(context, fontName);
    }

    private static String fontName(int fontInt) {
        switch (fontInt) {
            case 1:
                return "Roboto-Bold.ttf";
            case 2:
                return "Roboto-Light.ttf";
            case 3:
                return "Roboto-Medium.ttf";
            case 0:
            default:
                return "Roboto-Regular.ttf";
        }
    }
}
