// Stand-in for MPAndroidChart's LineDataSet (not served here): a list of entries (sorted by x) and how
// LineChart draws them: line colour, fill (colour or drawable) down to the axis, icons, circles, values.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    /**
     * Lacks MPAndroidChart's STEPPED and CUBIC_BEZIER modes.
     */
    public enum Mode { LINEAR, HORIZONTAL_BEZIER }

    private final List<Entry> mValues;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255), mFillColor = mColor;
    private Drawable mFillDrawable;
    private boolean mDrawFilled, mDrawValues = true, mDrawIcons = true, mDrawCircles = true;
    private Mode mMode = Mode.LINEAR;

    /**
     * Computes no minimum or maximum, unlike MPAndroidChart's DataSet; LineChart measures the
     * entries at each draw.
     */
    public LineDataSet(List<Entry> values, String label) {
        mValues = values != null ? values : new ArrayList<Entry>();
        mLabel = label;
    }

    public List<Entry> getValues() { return mValues; }
    @Override
    public int getEntryCount() { return mValues.size(); }

    public boolean removeFirst() {
        if (mValues.isEmpty()) return false;
        mValues.remove(0);
        return true;
    }

    public void setColor(int color) { mColor = color; }
    public int getColor() { return mColor; }
    public void setFillColor(int color) { mFillColor = color; mFillDrawable = null; }
    public int getFillColor() { return mFillColor; }
    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }
    public Drawable getFillDrawable() { return mFillDrawable; }
    public void setDrawFilled(boolean enabled) { mDrawFilled = enabled; }
    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setDrawIcons(boolean enabled) { mDrawIcons = enabled; }
    public boolean isDrawIconsEnabled() { return mDrawIcons; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    public void setMode(Mode mode) { mMode = mode; }
    public Mode getMode() { return mMode; }
}
