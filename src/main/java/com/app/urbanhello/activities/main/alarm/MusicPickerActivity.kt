/*
 * Lets the user choose the music, play length and volume for an alarm or nap, and hands the choice
 * back through an EventBus post. onCreate reads the current choice from intent extras, sets the
 * random and play-once switches and the volume bar, then loads the user's Music rows and then
 * every Sounds row into the session's shared musicModelList before showing the folder fragment.
 * setMusic sets the selection and its label, the random switch swaps currentMusic for a "random_"
 * model and back, and onTimeSet fills the length. Validation copies all of it into one
 * MusicPickerEvent, posts it and closes the activity.
 */
package com.app.urbanhello.activities.main.alarm

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.view.ViewGroup

import com.app.urbanhello.R
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.fragments.main.musicPlayer.MusicFolderFragment
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicModel
import com.app.urbanhello.models.Sounds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.ParseQuery
import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog
import com.philliphsu.bottomsheetpickers.time.numberpad.NumberPadTimePickerDialog

import kotlinx.android.synthetic.main.activity_music_picker.*
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.greenrobot.eventbus.EventBus

class MusicPickerActivity : RActivity(), BottomSheetTimePickerDialog.OnTimeSetListener {

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Collects volume, lengthMin and musicModel as the user edits them; musicSelected posts this
     * single object.
     */
    private var event:  MusicPickerEvent? = null
    var currentMusic: MusicModel? = null
    /**
     * Holds the song chosen before random mode was switched on, so switching it off can restore
     * it.
     */
    private var pickedMusic: MusicModel? = null
    /**
     * Incoming "musicName" extra; it sets the initial random state and is passed on to the folder
     * fragment.
     */
    private var selectedMusicName: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_picker)
        setColor()
        setStatusBarColor()
        event = MusicPickerEvent()
        if(mSessionManager.backgroundColor != -1) {
            ly_music_picker_top_bar?.setBackgroundColor(mSessionManager.backgroundColor)
        }


        selectedMusicName = intent.extras.getString("musicName")

        messageLog.error("selectedMusicName : $selectedMusicName")
        // "random_" is tested before "random" because every "random_" value also starts with
        // "random": only exactly "random_", the switch's own pick, turns the random switch on.
        if(selectedMusicName?.startsWith("random_") == true){
            if(selectedMusicName == "random_"){
                tv_music_selected?.text = getString(R.string.action_random)+"("+getString(R.string.my_music)+")"

            }
            else{
                tv_music_selected?.text = getString(R.string.action_random) + " ("+selectedMusicName?.split("/")?.last()?.replace("random_","")+")"
            }
            // The switch listeners are only registered in listeners() at the end of onCreate, so
            // setting isChecked here fires nothing and setSwitchRandom must be called by hand.
            setSwitchRandom(selectedMusicName == "random_")
            switch_random?.isChecked = selectedMusicName == "random_"
        }else if(selectedMusicName?.startsWith("random") == true){
            switch_random?.isChecked = true
            setSwitchRandom(true)
        }

        val lengthMin = intent.extras.getInt("lengthMin")
        messageLog.error("lengthMin = $lengthMin")
        event?.volume = intent.extras.getInt("volume")
        // 0 means play once. A positive value is shown as hours and minutes: 90 gives "1 hours 30
        // minutes". A negative value leaves both controls at their layout defaults.
        if(lengthMin == 0){
            // Hidden by hand because the play-once listener is not registered yet.
            ly_time?.visibility = View.GONE
            switch_play_once?.isChecked = true
        }else if (lengthMin > 0){
            event?.lengthMin = lengthMin
            switch_play_once?.isChecked = false
            tv_time?.text = "${lengthMin/60} ${getString(R.string.hours)} ${lengthMin%60} ${getString(R.string.minutes_label_description)}"
        }

        sb_volume?.progress = intent.extras.getInt("volume")



        // With neither a nap nor an alarm selected, the volume passed in is overridden by a
        // default of 35.
        if(mSessionManager.selectedNap == null && mSessionManager.alarmSelected == null){
            sb_volume?.progress = 35
        }


        // The list is reset and filled in two chained queries: Music rows for the current user
        // first, then all Sounds rows. The fragment is created only after both finish, so it sees
        // the complete list. Query errors are ignored, and a null result just adds nothing.
        mSessionManager.musicModelList = ArrayList()
        val queryMusic = ParseQuery.getQuery<Music>("Music")
        queryMusic.whereEqualTo("REMI", mSessionManager.currentRemiUser)
        queryMusic.findInBackground { musics, e ->
            if(musics != null){
                for(music: Music in musics){
                    mSessionManager.musicModelList?.add(MusicModel(music))
                }
            }

            val query = ParseQuery.getQuery<Sounds>("Sounds")
            query.findInBackground { sounds, e ->
                if(sounds != null){
                    for(sound:Sounds in sounds){
                        mSessionManager.musicModelList?.add(MusicModel(sound))
                    }
                }
                // Skips the fragment transaction if the activity closed while the queries ran.
                if(!isFinishing)
                    initMusicFolderFragment()
            }
        }
        listeners()
    }

    private fun listeners() {
        iv_alarm_cancel_btn?.setOnClickListener {
            finish()
        }

        iv_alarm_validate_btn?.setOnClickListener {
            // Without play once, a length must have been set, either from the extra or through
            // onTimeSet, before validating.
            if(!switch_play_once.isChecked && tv_time?.text?.isEmpty() == true){
                Snackbar.make(ly_main,getString(R.string.nap_error_duration), Snackbar.LENGTH_LONG).show()

            }else{
                musicSelected()
            }
        }

        switch_play_once?.setOnCheckedChangeListener { button, isChecked ->
            if(isChecked){
                ly_time?.visibility = View.GONE
            }else{
                ly_time?.visibility = View.VISIBLE

            }
        }

        ly_time?.setOnClickListener {
            messageLog.error("ly_time?.setOnClickListener")
            var timePickerDialog = NumberPadTimePickerDialog.Builder(this)
                    .build()

            if(mSessionManager.backgroundColor != -1) {
                timePickerDialog.setAccentColor(mSessionManager.backgroundColor)
            }
            timePickerDialog.show(supportFragmentManager, MusicPickerEvent::class.simpleName)
        }

        sb_volume?.setOnProgressChangeListener(object : DiscreteSeekBar.OnProgressChangeListener{
            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
                // Keeps the event in step while dragging; musicSelected reads the bar again
                // anyway.
                event?.volume = value
            }

            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {

            }

        })

        switch_random?.setOnCheckedChangeListener { compound, isChecked ->
            setSwitchRandom(isChecked)
        }
    }

    /**
     * Called by the number-pad dialog. 0:00 is ignored, so the earlier length stays.
     */
    override fun onTimeSet(viewGroup: ViewGroup?, hours: Int, minutes: Int) {
        if(hours == 0 && minutes == 0){
            return
        }

        // Durations longer than 4 hours are capped at 4 hours
        if (hours >= 4 && minutes > 0 || hours > 4) {
            if (!isFinishing) {
                runOnUiThread {
                    Snackbar.make(ly_main, getString(R.string.max_alarm_music_time), Snackbar.LENGTH_LONG).show()
                    tv_time?.text = "4 " + getString(R.string.hours)
                }
            }
            event?.lengthMin = 4 * 60
            return
        }
        var min  = minutes
        if (min > 59) {
            min = 59
        }
        event?.lengthMin = hours*60 + minutes
        tv_time?.setText("$hours ${getString(R.string.hours)} $min ${getString(R.string.minutes_label_description)}")
    }


    /**
     * On true the folder list slides out and the label hides; on false both come back and the
     * saved song becomes current again.
     */
    private fun setSwitchRandom(state: Boolean){
        if(state){
            if(container_music_folder != null)
                YoYo.with(Techniques.SlideOutLeft).playOn(container_music_folder)
            ly_music_selected?.visibility = View.GONE

            // Random mode gets a model of its own to carry the "random_" name (random over the
            // user's own music) and an empty path. The picked song's model, which the session's
            // list holds, is kept as it is for when the switch goes off again.
            if(currentMusic?.name != "random_")
                // Without this check, a second switch-on would overwrite the saved song with the
                // random model.
                pickedMusic = currentMusic
            currentMusic = MusicModel()

            currentMusic?.name = "random_"
            currentMusic?.path = ""
        }
        else{
            if(container_music_folder != null)
                YoYo.with(Techniques.SlideInLeft).playOn(container_music_folder)
            container_music_folder?.visibility = View.VISIBLE
            ly_music_selected?.visibility = View.VISIBLE
            currentMusic = pickedMusic
        }
    }

    /**
     * A null selection is sent as an empty MusicModel, play once forces lengthMin to 0, and the
     * volume falls back to 35 if the bar is missing.
     */
    private fun musicSelected(){
        if(currentMusic == null){
            event?.musicModel = MusicModel()
        }
        else{
            event?.musicModel = currentMusic
        }
        messageLog.error("currentMusic  = ${currentMusic?.path}")
        if(switch_play_once.isChecked){
            event?.lengthMin = 0
        }


        event?.volume = sb_volume?.progress ?: 35

        // Posting happens before finish so subscribers receive the choice as the picker closes.
        EventBus.getDefault().post(event)
        finish()

    }


    fun initMusicFolderFragment() {
        messageLog.error("initMusicFolderFragment")
        // commitAllowingStateLoss keeps the commit from throwing if the activity's state was
        // already saved when the query callback runs.
        this.supportFragmentManager?.beginTransaction()?.replace(R.id.container_music_folder, MusicFolderFragment.newInstance(false, true,selectedMusicName))?.commitAllowingStateLoss()
    }

    /**
     * Same labelling rules as onCreate, but a random entry's label comes from the last path
     * segment, falling back to the name when the path is null: path "a/b/Rain" shows "(Rain)".
     */
    private fun setTextMusicSelected(currentMusic: MusicModel?){
        if(currentMusic?.name?.startsWith("random_") == true){
            if(currentMusic?.name == "random_"){
                tv_music_selected?.text = getString(R.string.action_random)+"("+getString(R.string.my_music)+")"

            }
            else{
                tv_music_selected?.text = getString(R.string.action_random) + " ("+(currentMusic?.path?.split("/")?.last() ?: currentMusic?.name)?.replace("random_","")+")"
            }
        }else if(currentMusic?.name != null){
            tv_music_selected?.text = currentMusic?.name
        }else if(currentMusic?.name == null){
            tv_music_selected?.text = ""
        }
    }

    /**
     * Replaces the current selection and its label only; the random switch and pickedMusic stay as
     * they are.
     */
    fun setMusic(musicModel : MusicModel?){
        messageLog.error("setMusic : "+musicModel?.name)
        currentMusic = musicModel
        setTextMusicSelected(currentMusic)
    }
}
