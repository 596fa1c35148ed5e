/*
 * Applies one asset font to the span's text. The font is loaded once in the constructor and set on
 * the paint both when the text is measured and when it is drawn, so measured widths match what is
 * drawn.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws the text with a font from the app's assets (assets/fonts/fontFileName). */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFileName) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
