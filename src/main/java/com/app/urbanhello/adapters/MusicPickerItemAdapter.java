/*
 * Builds one row of a music picker list with a title, a play button and a radio button. A row is
 * either a track, made from a MusicModel and its selected state, or a random entry titled with the
 * localized action_random string. bindView sets the views from these fields and stores the holder,
 * which setChecked and isChecked then use to write or read the radio state.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.models.MusicModel;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

public class MusicPickerItemAdapter extends AbstractItem<MusicPickerItemAdapter, MusicPickerItemAdapter.ViewHolder> {

    /**
     * True only for rows made by the Activity constructor; random rows hide the radio and ignore
     * setChecked.
     */
    private boolean isRandom = false;

    private ViewHolder viewHolder;

    private MusicModel musicModel;
    private String title;
    /**
     * Boxed; for non-random rows bindView unboxes it when passing it to setChecked.
     */
    private Boolean isSelected;

    private OnPlayBtnClicked listener;

    public MusicPickerItemAdapter() {

    }

    /**
     * The title stays null when activity is null.
     */
    public MusicPickerItemAdapter(Activity activity) {
        if(activity != null){
            title = activity.getString(R.string.action_random);
        }
        isRandom = true;
    }

    public MusicPickerItemAdapter(MusicModel music, boolean isSelected) {
        title = music.getTitle();
        musicModel = music;
        this.isSelected = isSelected;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public MusicModel getMusicModel() {
        return musicModel;
    }

    public void setMusicModel(MusicModel musicModel) {
        this.musicModel = musicModel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    @Override
    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        viewHolder = holder;

        holder.musicTitle.setText(title);

        // This reads as (type 11 model) or random. Both hide the play button, so only other model
        // types show it, with a play click handler.
        if(musicModel != null && musicModel.getType() == 11 || isRandom) {
            holder.ivPlayBtn.setVisibility(View.GONE);
        } else {
            holder.ivPlayBtn.setVisibility(View.VISIBLE);
            holder.ivPlayBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick();
                }
            });
        }

        if ( isRandom && holder.rdBtn != null ) {
            holder.rdBtn.setVisibility(View.INVISIBLE);
        } else if ( holder.rdBtn != null ) {
            holder.rdBtn.setVisibility(View.VISIBLE);
        }

        // The radio is kept enabled but not clickable, so its state changes through setChecked
        // rather than a direct tap.
        if ( holder.rdBtn != null ) {
            holder.rdBtn.setEnabled(true);
            holder.rdBtn.setClickable(false);
        }

        if(!isRandom) {
            setChecked(isSelected);
        }
    }

    public void setOnPlayBtnClicked(OnPlayBtnClicked listener) {
        this.listener = listener;
    }

    /**
     * Has no effect on random rows or before the first bind.
     */
    public void setChecked(boolean isChecked) {
        if ( !isRandom && viewHolder != null && viewHolder.rdBtn != null) {
            viewHolder.rdBtn.setChecked(isChecked);
        }
    }

    /**
     * Reads the bound view, so bindView must have run first; a missing radio counts as unchecked.
     */
    public Boolean isChecked() {
        return viewHolder.rdBtn != null && viewHolder.rdBtn.isChecked();
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setViewHolder(ViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }


    /**
     * Called with no arguments when the play button is tapped on a row that is neither random nor
     * a type 11 model.
     */
    interface OnPlayBtnClicked {
        void onClick();
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    /** our ViewHolder */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPlayBtn;
        TextView musicTitle;
        RadioButton rdBtn;
        LinearLayout lyMain;

        public ViewHolder(View view) {
            super(view);
            ivPlayBtn = view.findViewById(R.id.play_btn);
            lyMain = view.findViewById(R.id.ly_main);
            musicTitle = view.findViewById(R.id.item_music_title);
            rdBtn = view.findViewById(R.id.rd_btn);
        }
    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    /** defines the type defining this item. must be unique. preferably an id */
    @Override
    public int getType() {
        return R.id.music_picker_id;
    }

    /** defines the layout which will be used for this item in the list */
    @Override
    public int getLayoutRes() {
        return R.layout.item_music_picker;
    }
}
