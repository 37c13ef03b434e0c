/*
 * Keeps one Typeface per asset file name in a static map shared by all callers, so each font under
 * fonts/ is read from assets only on its first request.
 */
package com.app.urbanhello.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads a font from the assets' fonts folder once and keeps it.
 */
public class ChangeFont {

    private static final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * synchronized so that two threads missing the cache at once do not both load the same font.
     */
    public static synchronized Typeface returnNewFont(Context context, String fileName) {
        Typeface typeface = fonts.get(fileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            fonts.put(fileName, typeface);
        }
        return typeface;
    }
}
