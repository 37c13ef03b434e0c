// Stand-in for MPAndroidChart's Description (not served here): the chart's description text, on or off.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
