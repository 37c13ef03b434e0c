/*
 * Turns chart y values into temperature labels. The current Parse user's temperature-format flag
 * selects Fahrenheit when it is true and Celsius otherwise.
 */
package com.app.urbanhello.utils;

import com.app.urbanhello.models.User;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.parse.ParseUser;

public class MyYAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int intval;
        // chart values are offset by 50 and scaled by 5 per degree Celsius
        intval= (int)((value-50)/5);
        // Example: the value 175 gives (175-50)/5 = 25, shown as 25°C, or as 25*1.8+32 = 77°F.
        // Because the Celsius figure is truncated to an int before conversion, fractional degrees
        // are lost in both units.
        if(((User) ParseUser.getCurrentUser()).getTempFormat()){
            return String.valueOf((int)((intval*1.8)+32))+"°F";
        }
        else{
            return String.valueOf(intval)+"°C";
        }

    }

    public int getDecimalDigits() {
        return 0;
    }
}
