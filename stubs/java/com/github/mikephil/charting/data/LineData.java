// Stand-in for MPAndroidChart's LineData (not served here): the data sets one LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;
    private boolean mHighlightEnabled = true;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    public List<ILineDataSet> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
    /**
     * Stored only: taps highlight nothing, unlike MPAndroidChart, which highlights the tapped
     * entry.
     */
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) count += set.getEntryCount();
        return count;
    }
}
