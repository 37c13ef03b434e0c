/*
 * Renders one Remi as a top-bar picker chip. bindView stores the holder and posts updateBar to the
 * UI thread, which tints the Remi icon and writes the name. The chip is highlighted only when its
 * Remi matches the current Remi in the shared SessionManager, and other chips are greyed.
 * remiIsAliveUpdateColor can be called later from any thread and repaints through runOnUiThread,
 * but only once a holder has been bound.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Remi;
import com.app.urbanhello.utils.HelperMethods;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class RemiPickerItem extends AbstractItem<RemiPickerItem, RemiPickerItem.ViewHolder> {

    /**
     * Holder from the latest bindView. It is null until then, and both updateBar and
     * remiIsAliveUpdateColor read it.
     */
    ViewHolder mViewHolder;

    private Remi remi;

    SessionManager mSessionManager;
    Activity mContext;

    public RemiPickerItem(Remi remi, Activity context) {
        this.remi = remi;
        mContext = context;
        mSessionManager = SessionManager.getInstance();
    }

    /**
     * Tints the icon with this Remi's own background colour, converted to hex and passed through
     * manipulateColor with factor 1, and turns the label white.
     */
    public void remiIsAliveUpdateColor(boolean isBtnConnected) {
        if (mViewHolder != null && mViewHolder.ivRemi != null && mViewHolder.tvRemiId != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.ivRemi.setColorFilter(HelperMethods.manipulateColor(Color.parseColor(HelperMethods.RGBtoHex(remi.getBackgroundColor())), 1F));
                    mViewHolder.tvRemiId.setTextColor(ContextCompat.getColor(mContext, R.color.material_color_white));
                }
            });
        }
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        mViewHolder = holder;
        if (mViewHolder.ivRemi != null && mViewHolder.tvRemiId != null) {

            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBar();
                }
            });
        }
    }

    public void updateBar() {
        // Matching is by objectId. The current Remi's own colour is used, and main_color is the
        // fallback when it has none.
        if (mSessionManager.getCurrentRemiUser() != null
                && remi.getObjectId().equals(mSessionManager.getCurrentRemiUser().getObjectId())) {


            if (mSessionManager.getCurrentRemiUser().getBackgroundColor() != null) {
                mViewHolder.ivRemi.setColorFilter(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager.getCurrentRemiUser().getBackgroundColor())));
            } else {
                mViewHolder.ivRemi.setColorFilter(ContextCompat.getColor(mContext, R.color.main_color));
            }
        } else {

            // Any Remi other than the current one gets the neutral blue-grey tint.
            mViewHolder.ivRemi.setColorFilter(ContextCompat.getColor(mContext, R.color.material_blue_grey_700));
        }
        mViewHolder.tvRemiId.setText(remi.getName());
    }


    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);

    }

    /**
     * Returns null before the first bind.
     */
    public ViewHolder returnViewHolder() {
        return mViewHolder;
    }

    public void removeHalo(){
    }

    public void setHalo(){
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public Remi getRemi() {
        return remi;
    }

    /**
     * Replacing the Remi does not redraw the chip; the new one appears on the next updateBar.
     */
    public void setRemi(Remi remi) {
        this.remi = remi;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_remi_topbar;
    }

    @Override
    public int getType() {
        return R.id.remi_picker_id;
    }

    /**
     * The constructor is private, so only the enclosing item creates holders, through
     * getViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout lyMain;
        private TextView tvRemiId;
        private ImageView ivRemi;


        private ViewHolder(View view) {
            super(view);
            lyMain = view.findViewById(R.id.ly_main_remi_picker);
            tvRemiId = view.findViewById(R.id.tv_remi_id);
            ivRemi = view.findViewById(R.id.iv_remi_picker);
        }
    }

}
