/*
 * Renders one track or sound row in a folder's nested list, wrapping a MusicModel together with
 * its position and folder name. bindView picks the row content by the model's type: type 11 draws
 * from its Music and type 10 from its Sounds. Both paths share the selection icon and loading
 * indicator. Those are shown or hidden through helpers that post to the UI thread and do nothing
 * until a holder has been bound. A publisher's music row reuses the selection icon as a shop
 * button.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.activities.shop.ShopActivity;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Music;
import com.app.urbanhello.models.MusicModel;
import com.app.urbanhello.models.Sounds;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class MusicItem extends AbstractItem<MusicItem, MusicItem.ViewHolder> {

    private String folderName = "";
    private int index;
    private MusicModel mMusic;

    private ViewHolder mViewHolder;
    private Activity mActivity;
    /**
     * Set by bindView from the music status and read through getError. Only statuses 1 to 5 write
     * it, and nothing in this class clears it, so a value from an earlier bind stays.
     */
    private String error = null;

    private SessionManager mSessionManager;

    /**
     * Writes the picker flag onto the MusicModel object itself, so the change is seen by anything
     * else holding that model.
     */
    public MusicItem(MusicModel music, boolean inPickerMode, int index, Activity activity, String folderName) {
        this.index = index;
        mMusic = music;
        mSessionManager = SessionManager.getInstance();
        mActivity = activity;
        this.folderName = folderName;

        mMusic.setInPickerMode(inPickerMode);
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MusicModel getmMusic() {
        return mMusic;
    }

    /**
     * Shows or hides the check icon to match the model's selected flag and returns that same flag.
     */
    public boolean setSelectedIcon() {
        boolean selected = false;
        if(!mMusic.isSelected()) {
            hideSelectedIcon();
        } else {
            selected = true;
            showSelectedIcon();
        }

        return selected;
    }

    public void showSelectedIcon() {
        if(mActivity != null && mViewHolder != null && mViewHolder.ivSelected != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.ivSelected.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Posted to the UI thread; skipped while no holder is bound or the icon view is missing.
     */
    public void hideSelectedIcon() {
        if(mActivity != null && mViewHolder != null && mViewHolder.ivSelected != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.ivSelected.setVisibility(View.GONE);
                    // Music from a publisher keeps its shop icon visible
                    if(mMusic.getMusic() != null && mMusic.getMusic().getPublisher() != null && mActivity != null) {
                        mViewHolder.ivSelected.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Fades the loading indicator in. For publisher music it also hides the shop icon; stopAVL
     * does not bring it back, but hideSelectedIcon or a rebind does.
     */
    public void startAVL() {
        if(mViewHolder != null && mViewHolder.avLoadingIndicatorView != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.avLoadingIndicatorView.smoothToShow();
                    if(mMusic.getMusic() != null && mMusic.getMusic().getPublisher() != null && mActivity != null) {
                        mViewHolder.ivSelected.setVisibility(View.INVISIBLE);
                    }

                }
            });
        }
    }
    public void stopAVL(){
        if(mViewHolder != null && mViewHolder.avLoadingIndicatorView != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.avLoadingIndicatorView.smoothToHide();
                }
            });
        }
    }
    public String getError() {
        return error;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        mViewHolder = holder;
        // Type 11 rows take their title, status colour and icons from the model's Music.
        if(mMusic.getType() == 11) {
            Music music = mMusic.getMusic();
            // Names over 32 characters keep their full text with "..." appended. ".mp3" is then
            // removed wherever it occurs, so "song.mp3" shows as "song".
            if (music != null && music.getName() != null && music.getName().length() > 32) {
                holder.tvMusicTitle.setText(String.format("%s...", music.getName()).replace(".mp3", ""));
            } else if (music != null && music.getName() != null) {
                holder.tvMusicTitle.setText(music.getName().replace(".mp3", ""));
            }

            if (music != null && mActivity != null && !mActivity.isFinishing()) {
                // Statuses 1 to 5 each pick an error message; the title turns red while error is
                // set and black otherwise.
                switch (music.getStatus()) {
                    case 1:
                        error = mActivity.getString(R.string.error_music_1);
                        break;
                    case 2:
                        error = mActivity.getString(R.string.error_music_2);
                        break;
                    case 3:
                        error = mActivity.getString(R.string.error_music_3);
                        break;
                    case 4:
                        error = mActivity.getString(R.string.error_music_4);
                        break;
                    case 5:
                        error = mActivity.getString(R.string.error_music_5);
                        break;
                }

                if (mActivity != null && !mActivity.isFinishing() && error != null) {
                    holder.tvMusicTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.material_color_red_300));
                } else {
                    holder.tvMusicTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.material_color_black));
                }
            }

            // In picker mode the check icon follows selection. Outside picker mode a selected
            // model shows the loading indicator, and every other case hides it.
            if(mMusic != null && mMusic.isInPickerMode()) {
                setSelectedIcon();
            }

            if(mMusic != null && mMusic.isSelected() && !mMusic.isInPickerMode()){
                startAVL();
            } else {
                stopAVL();
            }

            // For a publisher track, ivSelected is turned into a shop button. Tapping it opens
            // ShopActivity with the publisher's object id under the "publisher" extra. Any other
            // track gets the check icon back, without the shop click and hidden outside picker
            // mode, in case the view showed a publisher track before.
            if(music != null && music.getPublisher() != null) {
                if(mActivity != null) {
                    holder.ivSelected.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_circle_outline_black_24dp));
                    holder.ivSelected.setVisibility(View.VISIBLE);

                    holder.ivSelected.setOnClickListener(v -> {
                        if(mActivity != null) {
                            Intent i = new Intent(mActivity, ShopActivity.class);
                            i.putExtra("publisher", music.getPublisher().getObjectId());
                            mActivity.startActivity(i);
                        }
                    });
                }
            } else if (mActivity != null) {
                holder.ivSelected.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_check_black_24dp));
                holder.ivSelected.setOnClickListener(null);
                holder.ivSelected.setClickable(false);
                if (!mMusic.isInPickerMode())
                    holder.ivSelected.setVisibility(View.GONE);
            }
        } else if (mMusic.getType() == 10) {
            // Type 10 rows show a sun icon for sound type 1 and a moon for type 0; other values
            // leave the icon as the recycled view had it.
            Sounds sound = mMusic.getSound();

            if(sound.getType() == 1 && holder.ivType != null) {
                holder.ivType.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_sun));
            } else if (sound.getType() == 0 && holder.ivType != null) {
                holder.ivType.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_moon));
            }

            // Sound names over 32 characters get "..." appended, with no extension stripping.
            if(sound != null && sound.getName() != null && sound.getName().length() > 32) {
                holder.tvMusicTitle.setText(String.format("%s...", sound.getName()));
            } else if(sound != null && sound.getName() != null) {
                holder.tvMusicTitle.setText(sound.getName());
            }

            if(sound != null && mMusic.isInPickerMode()) {
                setSelectedIcon();
            }

            if(sound != null && mMusic.isSelected() && !mMusic.isInPickerMode()){
                startAVL();
            } else {
                stopAVL();
            }

            // While the current user's sounds sync count is zero or less, the title and type icon
            // are tinted light grey.
            if (SessionManager.getInstance().getCurrentRemiUser() != null && SessionManager.getInstance().getCurrentRemiUser().getSoundsSync() <= 0 && mActivity != null) {
                holder.tvMusicTitle.setTextColor(ContextCompat.getColor(mActivity, R.color.material_grey_200));
                holder.ivType.setColorFilter(ContextCompat.getColor(mActivity, R.color.material_grey_200));
            }
        }
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_music_picker;
    }

    @Override
    public int getType() {
        return R.id.music_picker_item_id;
    }

    /**
     * Looks up the row's views once per inflated layout so that each bind reuses them.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivSelected;
        private ImageView ivType;
        private TextView tvMusicTitle;
        private AVLoadingIndicatorView avLoadingIndicatorView;
        private RelativeLayout lyMain;

        public ViewHolder(View itemView) {
            super(itemView);
            ivSelected = itemView.findViewById(R.id.iv_selected_icon);
            ivType = itemView.findViewById(R.id.iv_type);
            tvMusicTitle = itemView.findViewById(R.id.tv_music_title);
            avLoadingIndicatorView = itemView.findViewById(R.id.av_loading_indicator);
            lyMain = itemView.findViewById(R.id.ly_main_rv_music_list);
        }
    }

}
