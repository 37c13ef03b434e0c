// Stand-in for BottomSheetPickers' NumberPadTimePickerDialog (not served here): the time dialog starting at 0:00,
// in 24-hour mode when asked, else as the system setting says.
package com.philliphsu.bottomsheetpickers.time.numberpad;

import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog;

public class NumberPadTimePickerDialog extends BottomSheetTimePickerDialog {

    public static NumberPadTimePickerDialog newInstance(OnTimeSetListener listener, boolean is24HourMode) {
        NumberPadTimePickerDialog dialog = new Builder(listener).build();
        dialog.mIs24 = is24HourMode;
        return dialog;
    }

    public static class Builder {
        private final NumberPadTimePickerDialog dialog = new NumberPadTimePickerDialog();

        public Builder(OnTimeSetListener listener) {
            dialog.mListener = listener;
        }

        public NumberPadTimePickerDialog build() {
            return dialog;
        }
    }
}
