/*
 * Caches Typefaces by asset path in a static map behind a synchronized lookup. Each font file is
 * therefore read from assets at most once per process and then shared by every view.
 * applyCustomFont reads the font path from the view's styled attributes and uses the Khmer font
 * when the attribute is absent; applyFont always uses the Khmer font.
 */
package com.sylator.khmersongpro.utility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts the app's Khmer font from assets on texts, or the font a view's customFont attribute
 * names, each loaded once.
 */
public class FontHelper {
    private static final String KHMER_FONT = "fonts/Kh-Battambang.ttf";
    private static final Map<String, Typeface> fonts = new HashMap<>();

    private static synchronized Typeface getFont(Context context, String assetPath) {
        Typeface font = fonts.get(assetPath);
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), assetPath);
            fonts.put(assetPath, font);
        }
        return font;
    }

    public static void applyCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable, int fontIndex) {
        TypedArray values = context.obtainStyledAttributes(attrs, styleable);
        String font = values.getString(fontIndex);
        // The TypedArray is recycled right after the single read, before any font is loaded.
        values.recycle();
        view.setTypeface(getFont(context, font != null ? font : KHMER_FONT));
    }

    public static void applyFont(TextView view) {
        view.setTypeface(getFont(view.getContext(), KHMER_FONT));
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
