/*
 * Lists scanned Bluetooth devices in a RecyclerView, showing each device's name and tinting its
 * two icons with a colour picked from a letter in the name. Rows fade in the first time their
 * position is reached, tracked by mLastPosition. A tap posts a BleEvent with the row's position on
 * the default EventBus, so the receiver picks the device by index from the same list that
 * setmDeviceList can replace.
 */
package com.app.urbanhello.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.events.BleEvent;
import com.app.urbanhello.models.MyBluetoothDevice;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BleRemiChooserAdapter extends RecyclerView.Adapter<BleRemiChooserAdapter.ViewHolder> {


    List<MyBluetoothDevice> mDeviceList;
    Context mContext;

    /**
     * Highest position animated so far; -1 lets position 0 animate on its first bind.
     */
    protected int mLastPosition = -1;


    public List<MyBluetoothDevice> getmDeviceList() {
        return mDeviceList;
    }

    public void setmDeviceList(List<MyBluetoothDevice> mDeviceList) {
        this.mDeviceList = mDeviceList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mDeviceList != null)
            return mDeviceList.size();
        else
            return 0;
    }

    public BleRemiChooserAdapter(List<MyBluetoothDevice> mDeviceList, Context context) {
        this.mDeviceList = mDeviceList;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_item_pairing_remi, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (mDeviceList == null) {
            return;
        }

        if (position < mDeviceList.size()) {

            // Reads the device through getAdapterPosition rather than the position argument.
            String deviceName = mDeviceList.get(holder.getAdapterPosition()).getDeviceName();

            // A device named exactly "R" is coloured under a fixed longer name, and no title text
            // is set for it.
            if (deviceName != null && deviceName.equals("R")) {
                deviceName = "REMIBV69";
            } else if (holder.tvRemiName != null) {
                holder.tvRemiName.setText(deviceName);
            }

            // A null name stops binding before the tint, animation and click handling.
            if (deviceName == null)
                return;

            // Blue is the default for names of five or fewer characters and for any letter not
            // matched below.
            int idColor = R.color.material_color_blue_200;

            if (deviceName.length() > 5) {

                // Hyphens are removed before indexing. For example, "AB-CDY1" becomes "ABCDY1",
                // whose character at index 4 is 'Y', so the icons turn yellow.
                char[] nameCharArray = deviceName.replace("-", "").toCharArray();


                // The fifth character of the name gives the device colour
                char type = nameCharArray[4];

                switch (type) {

                    case 'B':
                        idColor = R.color.material_color_blue_200;
                        break;
                    case 'Y':
                        idColor = R.color.material_color_yellow_200;
                        break;

                    case 'R':
                        idColor = R.color.material_color_red_200;
                        break;

                    case 'G':
                        // 'G' maps to the blue-grey tint.
                        idColor = R.color.material_color_blue_grey_200;
                        break;
                }
            }


            // Both icons take the same tint, and each view is null-checked before use.
            if (holder.ivRemi != null)
                holder.ivRemi.setColorFilter(ContextCompat.getColor(mContext, idColor));

            if (holder.ivRemiFace != null)
                holder.ivRemiFace.setColorFilter(ContextCompat.getColor(mContext, idColor));

            setAnimation(holder.lyMain, holder.getAdapterPosition());

            if (holder.lyMain != null)
                holder.lyMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The picked state with the position at click time, so the receiver
                        // indexes the current list.
                        BleEvent event = new BleEvent();
                        event.setEventState(BleEvent.BLE_EVENT_REMI_SELECTED);
                        event.setPos(holder.getAdapterPosition());

                        EventBus.getDefault().post(event);

                    }
                });

        }


    }


    /**
     * Only positions beyond the furthest one reached animate. For example, binding 0, 1 and 2
     * fades each in, while scrolling back to 1 does not, since 1 is not above 2.
     */
    protected void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > mLastPosition) {

            if (viewToAnimate != null)
                YoYo.with(Techniques.FadeIn).playOn(viewToAnimate);

            mLastPosition = position;
        }
    }


    protected static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivRemi, ivRemiFace;
        TextView tvRemiName;
        LinearLayout lyMain;


        public ViewHolder(View view) {
            super(view);

            tvRemiName = view.findViewById(R.id.tv_pairing_remi_name);
            ivRemi = view.findViewById(R.id.iv_remi);
            ivRemiFace = view.findViewById(R.id.iv_remi_face);
            lyMain = view.findViewById(R.id.ly_main);

        }
    }
}
