// Stand-in for IconSwitch (com.polyak:icon-switch, not served here): a two-position switch built on LinearLayout;
// its first two child views are the left and right icons, a tap moves the thumb to the other side.
package com.polyak.iconswitch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class IconSwitch extends LinearLayout {

    public enum Checked { LEFT, RIGHT }

    public interface CheckedChangeListener {
        void onCheckChanged(Checked current);
    }

    private Checked checked = Checked.LEFT;
    private CheckedChangeListener listener;
    private int activeLeft = Color.WHITE, activeRight = Color.WHITE, inactiveLeft = Color.GRAY, inactiveRight = Color.GRAY;
    private int thumbLeft = Color.BLUE, thumbRight = Color.BLUE;

    public IconSwitch(Context context, AttributeSet attrs) {
        // The attributes reach only LinearLayout, so tints and thumb colours start at the fixed
        // defaults above and change only through the setters. The library reads them from its own
        // XML attributes.
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(checked == Checked.LEFT ? Checked.RIGHT : Checked.LEFT);
            }
        });
    }

    public Checked getChecked() {
        return checked;
    }

    public void setChecked(Checked c) {
        if (c == checked) return;
        checked = c;
        refresh();
        if (listener != null) listener.onCheckChanged(c);
    }

    public void setCheckedChangeListener(CheckedChangeListener l) { listener = l; }
    public void setActiveTintIconLeft(int c) { activeLeft = c; refresh(); }
    public void setActiveTintIconRight(int c) { activeRight = c; refresh(); }
    public void setInactiveTintIconLeft(int c) { inactiveLeft = c; refresh(); }
    public void setInactiveTintIconRight(int c) { inactiveRight = c; refresh(); }
    public void setThumbColorLeft(int c) { thumbLeft = c; refresh(); }
    public void setThumbColorRight(int c) { thumbRight = c; refresh(); }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refresh();
    }

    private void refresh() {
        boolean left = checked == Checked.LEFT;
        // The thumb is just the chosen child's background colour, not a sliding thumb drawn by the
        // switch.
        paint(getChildAt(0), left, left ? activeLeft : inactiveLeft, thumbLeft);
        paint(getChildAt(1), !left, left ? inactiveRight : activeRight, thumbRight);
    }

    private static void paint(View icon, boolean on, int tint, int thumb) {
        if (icon == null) return;
        if (icon instanceof ImageView) ((ImageView) icon).setColorFilter(tint);
        icon.setBackgroundColor(on ? thumb : Color.TRANSPARENT);
    }
}
