/*
 * Shrinks text to fit its bounds. mMaxSize records the size from construction, and each text or
 * size change reruns resize. resize steps down from that size by 1 px until the wrapped text fits
 * the height and the longest word fits the width.
 */
package com.app.urbanhello.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view that shrinks its text (down to 8sp) until it fits its bounds.
 */
public class AutoResizeTextView extends MyTextView {

    /**
     * Never changed after construction, so each resize restarts from the original size and shorter
     * text can grow back.
     */
    private float mMaxSize;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resize(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resize(w, h);
    }

    private void resize(int w, int h) {
        int width = w - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = h - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout the view has no size; a zero mMaxSize, as before a constructor assigns it,
        // also skips the search.
        if (width <= 0 || height <= 0 || getText() == null || mMaxSize == 0)
            return;
        // The 8sp lower bound in px; for example, 21 px at a scaled density of 2.625.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        // A copy of the paint, so trial sizes never touch the view's own paint.
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxSize;
        // Example: max 40 px, min 21 px: sizes 40 down to 22 are tested, and if none fits the loop
        // exits at 21 without testing it. With a min of 16.8 px, the last size applied is 16, just
        // under 8sp.
        while (size > min) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), false);
            // The longest-word check keeps StaticLayout from fitting the text by breaking a word
            // midway.
            if (layout.getHeight() <= height && paint.measureText(longestWord()) <= width)
                break;
            size--;
        }
        // An unchanged size is skipped to avoid a needless relayout; the px unit matches how size
        // was computed.
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private String longestWord() {
        String longest = "";
        // Empty text splits into one empty word, whose width of 0 always passes.
        for (String word : getText().toString().split("\\s+"))
            if (word.length() > longest.length())
                longest = word;
        return longest;
    }
}
