/*
 * Shows one Wi-Fi hotspot as a list row. bindView sets an open or secured label from
 * getSecurity(), picks one of four signal-strength icons (a lock variant when security is
 * non-zero) and writes the network name. The hotspot is held in mCurrentWifi and can be swapped
 * with setmCurrentWifi, which takes effect on the next bind.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.models.WifiHotspot;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class WifiHotspotItem extends AbstractItem<WifiHotspotItem, WifiHotspotItem.ViewHolder> {

    /**
     * Used only as the context for loading drawables.
     */
    private Activity mActivity;
    private WifiHotspot mCurrentWifi;

    public WifiHotspotItem(WifiHotspot wifiHotspot, Activity activity) {
        mActivity = activity;
        mCurrentWifi = wifiHotspot;
    }

    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        // The base FastAdapter binding runs first, before the row's views are filled.
        super.bindView(holder, payloads);

        // Only getSecurity() == 1 gives the secured label. The icon choice below instead takes the
        // lock variant for any value other than 0.
        if (mCurrentWifi.getSecurity() != 1 ) {

            holder.tvWifiStatus.setText(R.string.wifi_open);
        } else {
            holder.tvWifiStatus.setText(R.string.wifi_secured);
        }

        // The value is bucketed in steps of 20: 0–19, 20–39, 40–59, and 60 or more. For example,
        // 35 selects ic_signal_wifi_2, or ic_signal_wifi_2_lock when getSecurity() is not 0.
        short strength = mCurrentWifi.getSignal();
        // Each bucket tests both its lower and upper bound. A negative signal matches none, so the
        // icon keeps the drawable from any earlier binding of the recycled holder.
        if (strength >= 0 && strength < 20) {
            if (mCurrentWifi.getSecurity() == 0) {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_1));
            } else {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_1_lock));
            }
        } else if (strength >= 20 && strength < 40) {
            if (mCurrentWifi.getSecurity() == 0) {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_2));
            } else {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_2_lock));
            }
        } else if (strength >= 40 && strength < 60) {
            if (mCurrentWifi.getSecurity() == 0) {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_3));
            } else {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_3_lock));
            }

        } else if (strength >= 60) {
            if (mCurrentWifi.getSecurity() == 0) {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_4));
            } else {
                holder.ivStrengthWifi.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_signal_wifi_4_lock));
            }
        }
        // The name is set last, whichever strength branch ran.
        holder.tvWifiName.setText(mCurrentWifi.getName());

    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public WifiHotspot getmCurrentWifi() {
        return mCurrentWifi;
    }

    /**
     * Only the next bindView shows the new hotspot; the row is not refreshed here.
     */
    public void setmCurrentWifi(WifiHotspot mCurrentWifi) {
        this.mCurrentWifi = mCurrentWifi;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_wifi_hotspot;
    }

    @Override
    public int getType() {
        // A resource id serves as the item type, so FastAdapter keeps hotspot rows distinct from
        // other items.
        return R.id.wifi_hotspot_item_id;
    }

    /**
     * Holds the three child views, found once per inflated row.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivStrengthWifi;
        TextView tvWifiName;
        TextView tvWifiStatus;


        public ViewHolder(View view) {
            super(view);

            ivStrengthWifi = view.findViewById(R.id.iv_strength_wifi);
            tvWifiName = view.findViewById(R.id.tv_wifi_name);
            tvWifiStatus = view.findViewById(R.id.tv_wifi_status);
        }
    }
}
