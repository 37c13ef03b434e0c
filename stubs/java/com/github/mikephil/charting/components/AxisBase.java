// Stand-in for MPAndroidChart's AxisBase (not served here): whether an axis is drawn, its colours, label step
// and label formatter; LineChart reads them when it draws.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private boolean mEnabled = true, mDrawGridLines = true;
    private int mTextColor = Color.BLACK, mGridColor = Color.GRAY;
    private float mGranularity = 1f;
    private IAxisValueFormatter mFormatter;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setGridColor(int color) { mGridColor = color; }
    public int getGridColor() { return mGridColor; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public float getGranularity() { return mGranularity; }
    public void setValueFormatter(IAxisValueFormatter formatter) { mFormatter = formatter; }

    /** The label of value: the formatter's text, or the whole number when no formatter is set. */
    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : String.valueOf((int) value);
    }
}
