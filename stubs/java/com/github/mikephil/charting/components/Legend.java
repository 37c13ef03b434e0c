// Stand-in for MPAndroidChart's Legend (not served here): the chart's legend, on or off.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
