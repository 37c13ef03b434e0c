// Stand-in for BottomSheetPickers' GridTimePickerDialog (not served here): the time dialog opened at a given time.
package com.philliphsu.bottomsheetpickers.time.grid;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

public class GridTimePickerDialog extends BottomSheetTimePickerDialog {

    public static class Builder {
        private final GridTimePickerDialog dialog = new GridTimePickerDialog();

        public Builder(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
            dialog.mListener = listener;
            dialog.mHour = hourOfDay;
            dialog.mMinute = minute;
            dialog.mIs24 = is24HourMode;
        }

        public GridTimePickerDialog build() {
            return dialog;
        }
    }
}
