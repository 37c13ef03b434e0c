/*
 * Builds one alarm row of a RecyclerView list through FastAdapter. bindView stores the holder in
 * mViewHolder, then runs seven private setters that each read mEvent and paint one part of the
 * card: face icon, brightness dot, name and day text, switch, music icon, time, and the play and
 * wifi icons. The setters share mViewHolder and mEvent, so they are only valid inside a bind. Face
 * icons, the music list and the hour format come from the SessionManager singleton, so a row shows
 * whatever that session holds at bind time.
 */
package com.app.urbanhello.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v13.view.ViewCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.app.urbanhello.R;
import com.app.urbanhello.managers.SessionManager;
import com.app.urbanhello.models.Event;
import com.app.urbanhello.models.Nap;
import com.app.urbanhello.utils.HelperMethods;
import com.app.urbanhello.utils.MessageLog;
import com.mikepenz.fastadapter.items.AbstractItem;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

/**
 * One list row for an alarm Event, bound through FastAdapter. Every setter below reads mEvent,
 * which only the Event constructor sets, so an item built from a Nap binds nothing.
 */
public class AlarmItem extends AbstractItem<AlarmItem, AlarmItem.ViewHolder> {

    private static final String TAG = "AlarmItem";

    private Context mContext;
    private SessionManager mSessionManager;
    private Event mEvent;
    private Nap mNap;
    private MessageLog messageLog;
    /**
     * Holder of the latest bind; every setter below draws into it rather than taking it as a
     * parameter.
     */
    private ViewHolder mViewHolder;


    public AlarmItem(Context context, Event event) {
        this.mContext = context;
        this.mEvent = event;
        // The session singleton is fetched once here and read on each bind for faces, the music
        // list and the current user.
        this.mSessionManager = SessionManager.getInstance();
        this.messageLog = new MessageLog(TAG);
    }

    public AlarmItem(Context context, Nap nap) {
        this.mContext = context;
        this.mNap = nap;
        this.mSessionManager = SessionManager.getInstance();
        this.messageLog = new MessageLog(TAG);
    }

    @Override
    public void bindView(ViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Stored before the null check, so the holder is kept even when no setter runs.
        mViewHolder = viewHolder;
        if (mEvent == null)
            return;

        // Each setter paints separate views, so their order does not matter beyond needing
        // mViewHolder set above.
        setFace();

        setLightnight();

        setRecurrenceAndNAme();

        setSwitch();

        setMusic();

        setTime();

        setWifiAndPlay();


    }

    private void setWifiAndPlay() {

        // The event command decides which of the play and wifi icons are shown
        switch (mEvent.getCmd()) {
            // Command 10 shows both icons, 11 only play, and 14 only wifi; 15 and any other value
            // hide both. INVISIBLE keeps their space in the layout.
            case 10:
                mViewHolder.ivPlayBtn.setVisibility(View.VISIBLE);
                mViewHolder.ivWifiBtn.setVisibility(View.VISIBLE);
                break;
            case 11:
                mViewHolder.ivPlayBtn.setVisibility(View.VISIBLE);
                mViewHolder.ivWifiBtn.setVisibility(View.INVISIBLE);
                break;
            case 14:
                mViewHolder.ivPlayBtn.setVisibility(View.INVISIBLE);
                mViewHolder.ivWifiBtn.setVisibility(View.VISIBLE);
                break;
            case 15:
                mViewHolder.ivPlayBtn.setVisibility(View.INVISIBLE);
                mViewHolder.ivWifiBtn.setVisibility(View.INVISIBLE);
                break;
            default:
                mViewHolder.ivPlayBtn.setVisibility(View.INVISIBLE);
                mViewHolder.ivWifiBtn.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void setMusic() {

        // A null or empty path hides the icon with GONE, so it takes no room in the row.
        if (mEvent.getMusicPath() == null || mEvent.getMusicPath().length() == 0) {
            mViewHolder.ivMusicBtn.setVisibility(View.GONE);
        } else {
            List lm = mSessionManager.getMusicModelList();


            // With no music list loaded, the icon's drawable is not set, though the visibility
            // call after this block still shows it.
            if (lm == null) {
                messageLog.error("mSessionManager.getMusicList() == null");
            } else {

                mViewHolder.ivMusicBtn.setVisibility(View.VISIBLE);
                messageLog.error("lm = " + lm);
                // The literal path "stop" gets the no-music icon, and any other non-empty path
                // gets the note icon.
                if (mEvent.getMusicPath() != null && mEvent.getMusicPath().equals("stop")) {
                    mViewHolder.ivMusicBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_no_music));
                } else {
                    mViewHolder.ivMusicBtn.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_music_note_black_24dp));
                }
            }
            mViewHolder.ivMusicBtn.setVisibility(View.VISIBLE);
        }


    }

    private void setFace() {

        // An absent face, a face without an id, or an id equal to the text "(null)" all count as
        // no face and clear the image to transparent.
        if (mEvent.getFace() != null && mEvent.getFace().getObjectId() != null && !mEvent.getFace().getObjectId().equals("(null)")) {
            if (mSessionManager.getFaceList() != null) {
                // Scans the session face list for the event's face id, and each match loads that
                // face's icon URL into the row through Picasso.
                for (int i = 0; i < mSessionManager.getFaceList().size(); i++) {
                    if (mSessionManager.getFaceList().get(i).getObjectId().equals(mEvent.getFace().getObjectId())) {

                        Picasso
                                .with(mContext)
                                .load(mSessionManager.getFaceList().get(i).getIcon().getUrl())
                                .into(mViewHolder.ivRemiFace);
                    }
                }
            }
        } else {
            mViewHolder.ivRemiFace.setImageResource(android.R.color.transparent);
        }
    }

    private void setLightnight() {
        mViewHolder.ivColorPicker.setVisibility(View.VISIBLE);
        float luminosity = mEvent.getBrightness();

        messageLog.error("luminosity alarm item name : " + mEvent.getName() + " value : " + mEvent.getBrightness());

        // SRC_ATOP tints only the circle's own pixels yellow, leaving its corners transparent.
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.shape_circle);
        drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.material_color_yellow_300), PorterDuff.Mode.SRC_ATOP);
        mViewHolder.ivColorPicker.setImageDrawable(drawable);
        // Alpha is brightness divided by 100: a brightness of 100 draws the dot fully opaque, and
        // 25 draws it at a quarter opacity.
        ViewCompat.setAlpha(mViewHolder.ivColorPicker, luminosity / 100);
    }

    private void setTime() {
        if (mEvent.getEventTime() != null) {
            // Index 0 of the event time is the hour and index 1 the minute, so the list needs at
            // least two entries.
            int hour = mEvent.getEventTime().get(0);
            int minute = mEvent.getEventTime().get(1);

            String time;

            // The 24-hour flag comes from the signed-in user; with no user, false is passed for
            // that flag.
            if (mSessionManager.getCurrentRemiUser() != null) {
                time = HelperMethods.getFormatedTime(mSessionManager.getCurrentRemiUser().getHourFormat24(), hour, minute);
            } else {
                time = HelperMethods.getFormatedTime(false, hour, minute);
            }
            mViewHolder.tvHour.setText(time);
        }
    }

    private void setSwitch() {
        messageLog.error("mEvent.getEnabled() : " + mEvent.getEnabled());
        mViewHolder.sbSwitchOffOnAlarm.setChecked(mEvent.getEnabled());
        // Besides the switch state, a disabled alarm gets the 70-percent white card so the row
        // reads as dimmed.
        if (!mEvent.getEnabled()) {
            mViewHolder.lyMain.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.material_color_white_70_percent));
        } else {
            mViewHolder.lyMain.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.material_color_white));
        }
    }


    private void setRecurrenceAndNAme() {

        // Entry i of days_array labels recurrence entry i in the fallback branch below.
        List<String> daysArray = Arrays.asList(mContext.getResources().getStringArray(R.array.days_array));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        SpannableStringBuilder sb ;
        // A non-empty name is bolded and followed by ", " before the recurrence text; with no
        // name, the text starts with the recurrence alone.
        if(mEvent.getName() != null && mEvent.getName().length() > 0){
            sb  = new SpannableStringBuilder(mEvent.getName());
            sb.setSpan(boldSpan, 0, mEvent.getName().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(", ");
        } else {
            sb  = new SpannableStringBuilder("");
        }


        if (mEvent.getRecurrence() != null) {

            // Entries equal to 1 count as active days, and the count picks which summary text is
            // used.
            int numberOfTrueBoolen = 0;

            for (Integer b : mEvent.getRecurrence())
                if (b == 1)
                    numberOfTrueBoolen++;

            if (numberOfTrueBoolen == 0) {

                String eventName = "";

                if(mEvent.getName() != null){
                    eventName = mEvent.getName();
                }

                int start;
                if(eventName.length() > 0){
                    // The red span must start after the name and its ", ". For example, the name
                    // "Wake" gives "Wake, " of length 6, so start is 6 and the span covers only
                    // the appended never text.
                    start = eventName.length() + 2;
                } else {
                    start = eventName.length();
                }
                messageLog.error("eventname : " + eventName+ "sblenght : " +  sb.length());
                sb.append(mContext.getString(R.string.alarm_never));
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.material_color_red_400)), start, start + mContext.getString(R.string.alarm_never).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mViewHolder.tvDays.setText(sb);

            } else if (numberOfTrueBoolen == 7) {

                // All seven entries set gives the everyday text.
                sb.append(mContext.getString(R.string.alarm_everyday));

            } else if (mEvent.getRecurrence().get(mEvent.getRecurrence().size() - 1) == 1
                    && mEvent.getRecurrence().get(mEvent.getRecurrence().size() - 2) == 1
                    && (numberOfTrueBoolen <= 2)) {

                // Reached when the last two entries are 1 and at most two are set, so exactly
                // those two, e.g. [0,0,0,0,0,1,1]. These checks read index size-2, so the list
                // needs at least two entries.
                sb.append(mContext.getString(R.string.alarm_only_week_end));

            } else if (mEvent.getRecurrence().get(mEvent.getRecurrence().size() - 1) == 0
                    && mEvent.getRecurrence().get(mEvent.getRecurrence().size() - 2) == 0
                    && numberOfTrueBoolen == 5) {

                // Reached when the last two entries are 0 and five are set, e.g. [1,1,1,1,1,0,0].
                sb.append(mContext.getString(R.string.alarm_all_the_week));

            } else {

                // Any other pattern lists the label of each active day followed by ". ", e.g.
                // [1,0,1,0,0,0,0] gives labels 0 and 2 of days_array.
                for (int i = 0; i < mEvent.getRecurrence().size(); i++) {

                    if (mEvent.getRecurrence().get(i) == 1) {
                        sb.append(daysArray.get(i)).append(". ");
                    }
                }
            }
        }
        mViewHolder.tvDays.setText(sb);


    }

    @Override
    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
    }

    //The unique ID for this type of item
    @Override
    public int getType() {
        return R.id.event_id;
    }

    //The layout to be used for this type of item
    @Override
    public int getLayoutRes() {
        return R.layout.recycler_item_alarm;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Returns null for items built from a Nap.
     */
    public Event getEvent() {
        return mEvent;
    }

    //The viewHolder used for this item. This viewHolder is always reused by the RecyclerView so scrolling is blazing fast
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvHour, tvDays;
        CardView lyMain;
        FrameLayout bottomWrapper;
        ImageView ivColorPicker, ivRemiFace, ivWifiBtn, ivPlayBtn, ivMusicBtn;
        Switch sbSwitchOffOnAlarm;

        /**
         * Each view is looked up once per inflated row, and the setters overwrite these views on
         * every bind.
         */
        public ViewHolder(View view) {

            super(view);
            lyMain = view.findViewById(R.id.ly_main);
            sbSwitchOffOnAlarm = view.findViewById(R.id.sb_switch_off_on_alarm);
            ivColorPicker = view.findViewById(R.id.iv_color_picker_item);
            ivRemiFace = view.findViewById(R.id.iv_remi_face_alarm);
            ivMusicBtn = view.findViewById(R.id.iv_music_btn);
            ivWifiBtn = view.findViewById(R.id.iv_wifi_item);
            ivPlayBtn = view.findViewById(R.id.iv_play_button_item);
            tvHour = view.findViewById(R.id.tv_hour);
            tvDays = view.findViewById(R.id.tv_days);

        }
    }


}
