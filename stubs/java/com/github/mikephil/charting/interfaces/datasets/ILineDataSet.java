// Stand-in for MPAndroidChart's ILineDataSet (not served here): a data set of a LineData.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
    int getEntryCount();
}
