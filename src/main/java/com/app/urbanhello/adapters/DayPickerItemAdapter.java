/*
 * Draws one day in a day picker as a circle with its label, tinted with the session's background
 * colour. bindView keeps the holder and redraws the current selection. setDaySelected toggles the
 * selection and redraws it with a bounce: a filled circle and white text when selected, an outline
 * and session-coloured text otherwise. setDaySelected uses the holder stored by bindView, so it
 * works only on an item that has been bound.
 */
package com.app.urbanhello.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class DayPickerItemAdapter extends AbstractItem<DayPickerItemAdapter, DayPickerItemAdapter.ViewHolder> {

    private String day;
    /**
     * Unboxed on each toggle, so it must not be null.
     */
    private Boolean isSelected;
    private ViewHolder viewHolder;
    private Context context;

    public DayPickerItemAdapter(String day, Boolean isSelected, Context context) {
        this.day = day;
        this.context = context;
        this.isSelected = isSelected;
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        this.viewHolder = viewHolder;
        viewHolder.tvDay.setText(day);
        // Tint and text both take the session background colour; the selected state below then
        // switches the text to white.
        viewHolder.ivCircle.setColorFilter(SessionManager.getInstance().getBackgroundColor());
        viewHolder.tvDay.setTextColor(SessionManager.getInstance().getBackgroundColor());
        // setDaySelected flips isSelected first, so it is flipped here beforehand and every bind
        // draws the state as it is: an item created with true is drawn with ic_oval_filled and
        // white text, however often it is rebound.
        isSelected = !isSelected;
        setDaySelected();
    }

    public void setDaySelected() {

        // Each call flips the state, so a selected item becomes unselected on the first call and
        // selected again on the second.
        isSelected = !isSelected;

        // The circle bounces for 500 ms in both branches, so the animation also plays on every
        // bind.
        if (!isSelected) {
            viewHolder.ivCircle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_oval));
            YoYo.with(Techniques.BounceIn)
                    .duration(500)
                    .playOn(viewHolder.ivCircle);
            viewHolder.tvDay.setTextColor(SessionManager.getInstance().getBackgroundColor());

        } else {
            viewHolder.ivCircle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_oval_filled));
            YoYo.with(Techniques.BounceIn)
                    .duration(500)
                    .playOn(viewHolder.ivCircle);
            viewHolder.tvDay.setTextColor(ContextCompat.getColor(context, R.color.white));

        }
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        return R.id.day_picker_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_day_picker;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivCircle;
        TextView tvDay;
        FrameLayout lyMain;

        /**
         * The views are looked up once per inflated row; bindView and setDaySelected reuse them on
         * each redraw.
         */
        public ViewHolder(View view) {
            super(view);
            ivCircle = view.findViewById(R.id.iv_circle);
            tvDay = view.findViewById(R.id.tv_day);
            lyMain = view.findViewById(R.id.ly_main);
        }
    }

}
