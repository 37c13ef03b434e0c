// Stand-in for MPAndroidChart's LineChart (not served here): a view that keeps its LineData and draws it
// plainly: each data set as a line (filled down to the axis when asked) scaled into the view, entry icons,
// the x axis labels and the left axis labels and grid through their formatters; a drag pans, a pinch or
// double tap zooms along x.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {

    private LineData mData;
    private String mNoDataText = "No chart data available.";
    /**
     * Never drawn: onDraw shows neither the description nor the legend, whatever setEnabled says,
     * though MPAndroidChart draws both when enabled.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    /**
     * mPinchZoom and mScaleYEnabled are stored but never read, so a pinch only ever scales x,
     * while in MPAndroidChart these settings decide how a pinch scales y.
     */
    private boolean mPinchZoom, mScaleXEnabled = true, mScaleYEnabled = true, mDoubleTapToZoom = true,
            mTouchEnabled = true, mDrawGridBackground = true;
    private int mMaxVisibleCount = 100;
    // x zoom (1 = all data) and the x value at the left edge, clamped to the data when drawn
    private float mScaleX = 1f, mLowX = Float.NEGATIVE_INFINITY;
    private final float[] mRange = new float[4]; // xMin, xMax, yMin, yMax of the data
    private final RectF mPlot = new RectF();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleGestures;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mLowX = lowX() + dx / mPlot.width() * visibleRange();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapToZoom) zoom(1.4f, 1.4f, e.getX(), e.getY());
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (mScaleXEnabled) zoom(d.getScaleFactor(), 1f, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    public void setNoDataText(String text) { mNoDataText = text; }
    public Description getDescription() { return mDescription; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }
    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleXEnabled = mScaleYEnabled = enabled; }
    public boolean isScaleEnabled() { return mScaleXEnabled || mScaleYEnabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoom = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return mDoubleTapToZoom; }
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public LineData getData() { return mData; }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /** Drops the data: the no-data text shows. */
    public void clear() {
        mData = null;
        invalidate();
    }

    /** Shows all the data again. */
    public void fitScreen() {
        mScaleX = 1f;
        mLowX = Float.NEGATIVE_INFINITY;
        invalidate();
    }

    /** Puts x at the left edge (as far as the data reaches). */
    public void moveViewToX(float x) {
        mLowX = x;
        invalidate();
    }

    /** Zooms x by scaleX (relative, never below all data) keeping the value under pixel x in place. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // scaleY and y are ignored, unlike MPAndroidChart's zoom, which scales both axes about the
        // point; so a double tap here also zooms only x.
        if (mPlot.width() > 0 && hasEntries()) {
            measureData();
            float at = Math.min(Math.max((x - mPlot.left) / mPlot.width(), 0f), 1f), value = lowX() + at * visibleRange();
            mScaleX = Math.max(1f, mScaleX * scaleX);
            mLowX = value - at * visibleRange();
        } else mScaleX = Math.max(1f, mScaleX * scaleX);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return super.onTouchEvent(event);
        mScaleGestures.onTouchEvent(event);
        if (!mScaleGestures.isInProgress()) mGestures.onTouchEvent(event);
        return true;
    }

    private boolean hasEntries() {
        return mData != null && mData.getEntryCount() > 0;
    }

    private float visibleRange() {
        return (mRange[1] - mRange[0]) / mScaleX;
    }

    private float lowX() {
        return Math.max(mRange[0], Math.min(mLowX, mRange[1] - visibleRange()));
    }

    private float toX(float x, float low) {
        return mPlot.left + (x - low) / visibleRange() * mPlot.width();
    }

    private float toY(float y) {
        return mPlot.bottom - (y - mRange[2]) / (mRange[3] - mRange[2]) * mPlot.height();
    }

    private void measureData() {
        mRange[0] = mRange[2] = Float.MAX_VALUE;
        mRange[1] = mRange[3] = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets())
            for (Entry e : ((LineDataSet) set).getValues()) {
                mRange[0] = Math.min(mRange[0], e.getX());
                mRange[1] = Math.max(mRange[1], e.getX());
                mRange[2] = Math.min(mRange[2], e.getY());
                mRange[3] = Math.max(mRange[3], e.getY());
            }
        if (mRange[1] <= mRange[0]) mRange[1] = mRange[0] + 1;
        if (mRange[3] <= mRange[2]) mRange[3] = mRange[2] + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = mPaint.getTextSize(), pad = text / 2;
        mPaint.setStrokeWidth(1);
        if (!hasEntries()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        measureData();
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = mAxisLeft.isEnabled() ? mPaint.measureText(mAxisLeft.getFormattedLabel(mRange[3])) + 2 * pad : pad;
        float right = mAxisRight.isEnabled() ? mPaint.measureText(mAxisRight.getFormattedLabel(mRange[3])) + 2 * pad : pad;
        float xText = mXAxis.isEnabled() ? text + pad : pad;
        mPlot.set(left, xBottom ? pad : xText, getWidth() - right, getHeight() - (xBottom ? xText : pad));
        if (mPlot.width() <= 0 || mPlot.height() <= 0) return;
        float low = lowX();
        mLowX = low;
        float high = low + visibleRange();

        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mPlot, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, mPlot.left - pad, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, mPlot.right + pad, Paint.Align.LEFT);
        if (mXAxis.isEnabled()) {
            float step = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f, lastRight = -Float.MAX_VALUE;
            float y = xBottom ? mPlot.bottom + pad + text : mPlot.top - pad;
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float x = (float) Math.ceil(low / step) * step; x <= high; x += step) {
                float px = toX(x, low);
                String s = mXAxis.getFormattedLabel(x);
                float w = mPaint.measureText(s);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(mXAxis.getGridColor());
                    canvas.drawLine(px, mPlot.top, px, mPlot.bottom, mPaint);
                }
                if (px - w / 2 < lastRight + pad) continue;
                mPaint.setColor(mXAxis.getTextColor());
                canvas.drawText(s, px, y, mPaint);
                lastRight = px + w / 2;
            }
        }

        canvas.save();
        canvas.clipRect(mPlot);
        for (ILineDataSet s : mData.getDataSets()) drawSet(canvas, (LineDataSet) s, low, pad);
        canvas.restore();
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        mPaint.setTextAlign(align);
        // Always six labels evenly spaced from the data's lowest to highest y, with no padding
        // above or below, whereas MPAndroidChart's YAxis adds space around the data and picks
        // rounded label steps.
        for (int i = 0; i <= 5; i++) {
            float value = mRange[2] + i * (mRange[3] - mRange[2]) / 5, y = toY(value);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                canvas.drawLine(mPlot.left, y, mPlot.right, y, mPaint);
            }
            mPaint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(value), x, y + mPaint.getTextSize() / 3, mPaint);
        }
    }

    private void drawSet(Canvas canvas, LineDataSet set, float low, float pad) {
        List<Entry> entries = set.getValues();
        if (entries.isEmpty()) return;
        Path line = new Path();
        float prevX = 0, prevY = 0;
        for (int i = 0; i < entries.size(); i++) {
            float px = toX(entries.get(i).getX(), low), py = toY(entries.get(i).getY());
            if (i == 0) line.moveTo(px, py);
            else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER)
                line.cubicTo((prevX + px) / 2, prevY, (prevX + px) / 2, py, px, py);
            else line.lineTo(px, py);
            prevX = px;
            prevY = py;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(prevX, mPlot.bottom);
            fill.lineTo(toX(entries.get(0).getX(), low), mPlot.bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) mPlot.left, (int) mPlot.top, (int) mPlot.right, (int) mPlot.bottom);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                canvas.drawPath(fill, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(pad / 3);
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        boolean few = entries.size() < mMaxVisibleCount * mScaleX;
        for (Entry e : entries) {
            float px = toX(e.getX(), low), py = toY(e.getY());
            if (set.isDrawCirclesEnabled()) canvas.drawCircle(px, py, pad / 2, mPaint);
            if (few && set.isDrawValuesEnabled()) canvas.drawText(String.valueOf(e.getY()), px, py - pad, mPaint);
            Drawable icon = e.getIcon();
            if (few && set.isDrawIconsEnabled() && icon != null) {
                int w = icon.getIntrinsicWidth() / 2, h = icon.getIntrinsicHeight() / 2;
                icon.setBounds((int) px - w, (int) py - h, (int) px + w, (int) py + h);
                icon.draw(canvas);
            }
        }
    }
}
