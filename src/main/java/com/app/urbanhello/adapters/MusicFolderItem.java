/*
 * Renders one folder as an expandable card holding a nested list of its tracks. Each bind stores
 * the holder and fills the header from the Folder. It then builds a fresh FastItemAdapter of
 * MusicItem rows on the inner RecyclerView and routes row clicks and taps on the random icon to
 * one OnFolderCallback. expandFolder and collapseFolder work on the stored holder, so their view
 * changes happen only after a bind, and they post those changes with runOnUiThread. doAnimation
 * picks between them using the isCollapsed flag.
 */
package com.app.urbanhello.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Folder;
import com.app.urbanhello.models.MusicModel;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.itemanimators.SlideDownAlphaAnimator;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class MusicFolderItem extends AbstractItem<MusicFolderItem, MusicFolderItem.ViewHolder> {

    private Folder folder;
    private Activity activity;
    private ViewHolder mViewHolder;

    /**
     * Replaced on every bind, so a reference taken through getFastMusicItemsAdapter before a
     * rebind points at an adapter that is no longer attached to the view.
     */
    private FastItemAdapter<MusicItem> fastMusicItemsAdapter;
    /**
     * Set true by expandFolder and false by collapseFolder; doAnimation reads it to choose the
     * next action.
     */
    private boolean isCollapsed = false;

    /**
     * Handed to each MusicItem, which writes it onto its MusicModel.
     */
    private boolean doPickerMode = false;

    private OnFolderCallback mListener = null;

    /**
     * Receives both kinds of user action from this card; it is set through
     * setOnOnRandomButtonFolderClickedListener and checked for null before each call.
     */
    public interface OnFolderCallback{
        void onRandomImageClick(Folder folder);
        void onMusicClick(MusicItem music, int position, IAdapter<MusicItem> adapter);
    }

    public MusicFolderItem(Folder folder, Activity activity, boolean doPickerMode) {
        this.folder = folder;
        this.activity = activity;
        this.doPickerMode = doPickerMode;
    }

    public boolean isCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    public FastItemAdapter<MusicItem> getFastMusicItemsAdapter() {
        return fastMusicItemsAdapter;
    }

    public void setOnOnRandomButtonFolderClickedListener(OnFolderCallback listener){
        mListener = listener;
    }

    public Folder getFolder() {
        return folder;
    }

    public void bindView(ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);
        // Kept so expandFolder and collapseFolder can reach this card's views after binding.
        mViewHolder = holder;

        if (folder != null && activity != null) {
            // For sound folders the icon becomes a download button while the current user's sounds
            // sync count is zero or less, and is hidden when the count is positive; other folder
            // types show it.
            if (folder.getType() == Folder.Companion.getSOUND_TYPE()) {
                if (SessionManager.getInstance().getCurrentRemiUser().getSoundsSync() <= 0){
                    holder.ivRandom.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_file_download_black_36dp));
                } else {
                    holder.ivRandom.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.ivRandom.setVisibility(View.VISIBLE);
            }

            // The root folder "/" is shown under the localized my_music label instead of its raw
            // path.
            if(folder.getFolderName() != null && folder.getFolderName().equals("/")) {
                holder.folderName.setText(activity.getString(R.string.my_music));
            } else {
                holder.folderName.setText(folder.getFolderName());
            }
            holder.cv.setClickable(false);
        }

        // A new adapter is made on each bind, and nested scrolling is turned off so the inner list
        // does not scroll on its own inside the outer list.
        fastMusicItemsAdapter = new FastItemAdapter<>();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        holder.rv.setLayoutManager(mLayoutManager);
        holder.rv.setNestedScrollingEnabled(false);
        holder.rv.setItemAnimator(new SlideDownAlphaAnimator());
        holder.rv.setAdapter(fastMusicItemsAdapter);

        updateMusicAdapter();

        if(fastMusicItemsAdapter != null) {
            final MusicFolderItem mFolderItem = this;
            // Returning false leaves the click unconsumed, so FastAdapter goes on with its default
            // click handling.
            fastMusicItemsAdapter.withOnClickListener((v, adapter, item, position) -> {
                Log.e("Item","Onclick");

                if(mFolderItem.mListener != null){
                    mFolderItem.mListener.onMusicClick(item, position, adapter);
                }

                return false;
            });
        }

        holder.ivRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MusicFolderItem.this.mListener != null) {
                    MusicFolderItem.this.mListener.onRandomImageClick(MusicFolderItem.this.folder);
                }

            }
        });

    }
    /**
     * Rebuilds the rows only when the folder has at least one track: it clears the adapter, then
     * adds one MusicItem per model with its position as index, so three models give rows indexed
     * 0, 1 and 2. With a null or empty list the adapter keeps whatever it already held.
     */
    private void updateMusicAdapter() {
        if(folder != null && folder.getMusicModelList() != null && folder.getMusicModelList().size() > 0) {
            fastMusicItemsAdapter.clear();

            for(int i = 0; i < folder.getMusicModelList().size(); i++) {
                fastMusicItemsAdapter.add(new MusicItem(folder.getMusicModelList().get(i), doPickerMode, i, activity, folder.getFolderName()));
            }

            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastMusicItemsAdapter.notifyDataSetChanged();
                    }
                });
            }

        }
    }

    /**
     * Each call flips the card: with isCollapsed false it expands and sets the flag true,
     * otherwise it collapses and sets it false.
     */
    public void doAnimation(){
        Log.e("doAnimation", "v : "+isCollapsed);
        if(!isCollapsed) {
            expandFolder();
        } else {
            collapseFolder();
        }
    }

    public void collapseFolder() {

        // The flag below is updated whether or not the view work was posted.
        if(mViewHolder != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mViewHolder.exly.collapse();
                }
            });
        }
        isCollapsed = false;
    }

    public void expandFolder() {

        if(mViewHolder != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rows are rebuilt from the current folder contents before the card opens, and
                    // the side line slides in from the left over 600 ms.
                    updateMusicAdapter();
                    YoYo.with(Techniques.SlideInLeft).duration(600).playOn(mViewHolder.vLine);
                    mViewHolder.exly.expand();
                }
            });
        }

        isCollapsed = true;
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_music_folder;
    }

    @Override
    public int getType() {
        return R.id.music_folder_item_id;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        private ExpandableLayout exly;
        private TextView folderName;
        private CardView cv;
        private ImageView ivRandom;
        private RecyclerView rv;
        private View vLine;

        public ViewHolder(View itemView) {
            super(itemView);
            exly = itemView.findViewById(R.id.expandable_layout);
            folderName = itemView.findViewById(R.id.tv_folder_name);
            cv = itemView.findViewById(R.id.ly_card_view);
            ivRandom = itemView.findViewById(R.id.iv_random);
            rv = itemView.findViewById(R.id.rv_music);
            vLine = itemView.findViewById(R.id.v_line);
        }
    }

}
