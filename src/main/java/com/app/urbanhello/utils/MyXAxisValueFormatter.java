/*
 * Turns chart x positions into labels by truncating each value to an int and using it as an index
 * into the given array. Values outside the array get an empty label.
 */
package com.app.urbanhello.utils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class MyXAxisValueFormatter  implements IAxisValueFormatter {

    private String[] mValues;
    private int maxSize;

    public MyXAxisValueFormatter(String[] values) {
        mValues=values;
        if(values==null){
            maxSize=0;
        }
        else{
            maxSize=values.length;
        }
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int pos = (int) value;
        // The cast truncates toward zero, so 2.7 shows label 2. The sign is tested on the float
        // because -0.5 casts to 0 and would otherwise show the first label. A null array gives
        // maxSize 0, which makes every label empty.
        if (pos >= maxSize || value < 0 || maxSize <= 0){
            return "";
        }else {
            return mValues[pos];
        }
    }

    public int getDecimalDigits() {
        return 0;
    }
}
