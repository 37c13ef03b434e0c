/*
 * Binds one Nap to a list row card through the FastAdapter item contract. getViewHolder wraps the
 * inflated recycler_item_nap layout, and bindView keeps the holder in mViewHolder before filling
 * the face, name, brightness, music and duration views in turn. The private setters read
 * mViewHolder, so they only work after bindView has assigned it. Face icons and the music-list
 * check come from the shared SessionManager singleton, and face images are fetched with Picasso.
 */
package com.app.urbanhello.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v13.view.ViewCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Nap;
import com.app.urbanhello.utils.MessageLog;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NapItem extends AbstractItem<NapItem, NapItem.ViewHolder> {
    private static final String TAG = "NapItem";
    private Context mContext;
    private Nap mNap;
    private MessageLog messageLog;

    private SessionManager mSessionManager;

    /**
     * Holder from the latest bindView; the private setters write into it instead of taking the
     * holder as a parameter.
     */
    private ViewHolder mViewHolder;

    public NapItem(Context context, Nap nap) {
        this.mContext = context;
        this.mNap = nap;
        mSessionManager = SessionManager.getInstance();
        messageLog = new MessageLog(TAG);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        mViewHolder = holder;
        // With no Nap, the views keep whatever an earlier binding of the recycled holder left in
        // them.
        if (mNap != null) {
            setFace();
            setName();
            setLightnight();
            setMusic();
            setDuration();
        }
    }


    private void setName() {
        // A null or empty name falls back to the generic timer string.
        if (mNap != null && mNap.getName() != null && mNap.getName().length() > 0) {
            messageLog.error("name nap item : " + mNap.getName());
            mViewHolder.tvName.setText(mNap.getName());
        } else {
            mViewHolder.tvName.setText(mContext.getString(R.string.timer));
        }
    }


    private void setMusic() {
        // The music icon shows only when a start track path is set and the session already holds a
        // music list; otherwise it is hidden.
        if (mNap.getMusicPathStart() != null && mNap.getMusicPathStart().length() != 0) {
            if (mSessionManager.getMusicModelList() == null) {
                mViewHolder.ivMusicBtn.setVisibility(View.GONE);
            } else {
                mViewHolder.ivMusicBtn.setVisibility(View.VISIBLE);
                mViewHolder.ivMusicBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_music_note_black_24dp));
            }
        } else {
            mViewHolder.ivMusicBtn.setVisibility(View.GONE);
        }
    }

    private void setFace() {
        // The literal "(null)" is treated like a missing face id. Otherwise each session face
        // whose id matches has its icon URL loaded by Picasso into the face view.
        if (mNap.getFace() != null && mNap.getFace().getObjectId() != null && !mNap.getFace().getObjectId().equals("(null)")) {
            if (mSessionManager.getFaceList() != null) {
                for (int i = 0; i < mSessionManager.getFaceList().size(); i++) {
                    if (mSessionManager.getFaceList().get(i).getObjectId().equals(mNap.getFace().getObjectId()))
                        Picasso.with(mContext).load(mSessionManager.getFaceList().get(i).getIcon().getUrl()).into(mViewHolder.ivRemiFace);
                }
            }
        } else {
            mViewHolder.ivRemiFace.setImageResource(android.R.color.transparent);
        }
    }

    private void setLightnight() {
        mViewHolder.ivBrightness.setVisibility(View.VISIBLE);
        float brightness;

        // For example, a brightness of 50 gives an alpha of 0.5, and 100 gives a fully opaque
        // icon.
        brightness = mNap.getBrightness();

        Drawable mDrawable = ContextCompat.getDrawable(mContext, R.drawable.shape_circle);
        // SRC_ATOP tints only the pixels the circle shape actually draws.
        mDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.material_color_yellow_300), PorterDuff.Mode.SRC_ATOP);
        mViewHolder.ivBrightness.setImageDrawable(mDrawable);
        // brightness is a percentage, mapped to the icon's alpha
        ViewCompat.setAlpha(mViewHolder.ivBrightness, brightness / 100f);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void setDuration() {

        // Stays empty when the Nap has no duration, so the row then shows only the label and the
        // colon.
        String timerDuration = "";

        // duration is stored as [hours, minutes]
        if (mNap.getDuration() != null && mNap.getDuration().get(0) == 0) {
            // For [0, 45] this gives "45 minutes."; for [1, 30] the else branch gives "1", the
            // localized hours word, then "30 minute(s)".
            timerDuration = mNap.getDuration().get(1) + " minutes.";
        } else if (mNap.getDuration() != null) {
            timerDuration = mNap.getDuration().get(0) + " " + mContext.getString(R.string.hours) + " " + mNap.getDuration().get(1) + " minute(s)";
        }
        mViewHolder.tvDuration.setText(String.format("%s : %s", mContext.getString(R.string.duration_nap), timerDuration));

    }


    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public Nap getNap() {
        return mNap;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_nap;
    }

    @Override
    public int getType() {
        // A resource id serves as the item type, so FastAdapter can tell nap rows apart from other
        // kinds of item.
        return R.id.nap_item_id;
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not search the view
     * tree again.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        CardView lyMain;
        ImageView ivMusicBtn;
        ImageView ivRemiFace;
        ImageView ivBrightness;
        TextView tvDuration;
        TextView tvName;

        public ViewHolder(View view) {
            super(view);
            lyMain = view.findViewById(R.id.ly_main);
            ivMusicBtn = view.findViewById(R.id.iv_music_btn);
            ivRemiFace = view.findViewById(R.id.iv_remi_face_nap);
            ivBrightness = view.findViewById(R.id.iv_brightness);
            tvDuration = view.findViewById(R.id.tv_duration);
            tvName = view.findViewById(R.id.tv_name);

        }
    }
}
