// Stand-in for BottomSheetPickers' BottomSheetTimePickerDialog (com.philliphsu:bottomsheetpickers, not served here):
// a bottom sheet holding the platform TimePicker and an OK button that reports the time to the listener.
package com.philliphsu.bottomsheetpickers.time;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

public abstract class BottomSheetTimePickerDialog extends BottomSheetDialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(ViewGroup viewGroup, int hourOfDay, int minute);
    }

    protected OnTimeSetListener mListener;
    protected int mHour, mMinute;
    protected Boolean mIs24;
    private int mAccentColor;

    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        final TimePicker picker = new TimePicker(getContext());
        picker.setIs24HourView(mIs24 != null ? mIs24 : DateFormat.is24HourFormat(getContext()));
        picker.setHour(mHour);
        picker.setMinute(mMinute);
        Button ok = new Button(getContext());
        ok.setText(android.R.string.ok);
        // Only the OK button's text takes the accent colour here, and zero keeps its default. The
        // library's dialog tints its own picker with it.
        if (mAccentColor != 0) ok.setTextColor(mAccentColor);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view group passed on is the platform TimePicker.
                if (mListener != null) mListener.onTimeSet(picker, picker.getHour(), picker.getMinute());
                dismiss();
            }
        });
        root.addView(picker);
        root.addView(ok);
        return root;
    }
}
