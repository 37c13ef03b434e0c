/*
 * Edits one alarm through a working copy, mTempAlarm, and mirrors that copy in the settings
 * screen. Once the view exists, init registers on EventBus and copies the host activity's alarm,
 * or fills defaults for a new one. It then fills the widgets through setAlarmInformation and
 * attaches listeners that write each user change back into the copy. A picked time comes back
 * through the onTimeSet callback, while faces and music arrive as EventBus events handled by the
 * @Subscribe methods. Callers read the edited copy through getEvent, and onDestroy undoes the
 * EventBus registration.
 */
package com.app.urbanhello.activities.main.alarm.settings

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.main.alarm.MusicPickerActivity
import com.app.urbanhello.activities.main.alarm.MusicPickerEvent
import com.app.urbanhello.events.AlarmFacePickedEvent
import com.app.urbanhello.fragments.AlarmFaceDialog
import com.app.urbanhello.fragments.DayPickerFragment
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Event
import com.app.urbanhello.models.Face
import com.app.urbanhello.models.Nap
import com.app.urbanhello.utils.ChangeFont
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog
import com.philliphsu.bottomsheetpickers.time.grid.GridTimePickerDialog
import com.squareup.picasso.Picasso

import java.util.Arrays

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements IEventSettingsView, whose getEvent, setMusic, setFace and setNightLight are
 * overridden below, and the bottom-sheet OnTimeSetListener, so the GridTimePickerDialog built with
 * this fragment reports back to onTimeSet.
 */
class AlarmSettingsFragment : RFragment(), IEventSettingsView, BottomSheetTimePickerDialog.OnTimeSetListener {
    /**
     * Alarm supplied by EventSettingsActivity; null means a new alarm is being created. It is only
     * read in init.
     */
    private var mAlarm: Event? = null
    /**
     * Working copy that every listener and event handler writes to and that getEvent returns;
     * internal visibility lets other code in the same module read it directly.
     */
    internal var mTempAlarm: Event? = null

    private var mPresenter: EventSettingsPresenter? = null


    /**
     * The presenter is built when the fragment instance is constructed, before any view exists.
     */
    init {
        mPresenter = EventSettingsPresenter(this)
    }


    override
    /**
     * Only inflates the layout; wiring waits for onViewCreated because init dereferences view with
     * !!.
     */
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(com.app.urbanhello.R.layout.fragment_alarm_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here because view is non-null from this point on.
        init()
    }

    private fun init() {
        // EventBus throws if the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The cast assumes the host is EventSettingsActivity; any other host throws
        // ClassCastException.
        mAlarm = (activity as EventSettingsActivity).getAlarm()
        mTempAlarm = Event()

        if (mAlarm != null) {
            // Fills the working copy from the existing alarm via Event.copy.
            mTempAlarm?.copy(mAlarm!!)
        } else { //Set default values
            // New alarm defaults: enabled, night light 255/255/255, time 08:00, volume 35 and cmd
            // 15, which setOptions shows as both the play and wifi switches on; the delete button
            // is hidden since nothing exists yet to delete.
            mTempAlarm?.enabled = true
            mTempAlarm?.lightnight = listOf(255, 255, 255)
            view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_alarm_enable)?.setChecked(true)
            view!!.findViewById<MyButton>(com.app.urbanhello.R.id.btn_delete_alarm)?.setVisibility(View.GONE)
            mTempAlarm?.setRemi(mSessionManager.currentRemiUser)
            mTempAlarm?.eventTime = arrayListOf(8, 0)
            mTempAlarm?.volume = 35
            mTempAlarm?.cmd = 15
        }

        val tv_alarm_clock = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_clock)
        tv_alarm_clock?.setTypeface(ChangeFont.returnNewFont(context, "NumericFont.ttf"))

        // Widgets are filled before any listener is attached, so the setChecked calls made by
        // setOptions do not trigger setCmd and overwrite cmd.
        setAlarmInformation()

        view!!.findViewById<ImageView>(R.id.iv_help_wifi)?.setOnClickListener {
            MyMaterialAlertDialog.newInstance(activity, "Information", getString(R.string.info_alarm_wifi),
                    null, null, null, true)
        }

        view!!.findViewById<ImageView>(R.id.iv_help_play)?.setOnClickListener {
            MyMaterialAlertDialog.newInstance(activity, "Information", getString(R.string.btn_play_alarm_info),
                    null, null, null, true)
        }

        view!!.findViewById<RelativeLayout>(R.id.ly_alarm_music)?.setOnClickListener {
            startMusicPickerActivity()
        }
        view!!.findViewById<FrameLayout>(R.id.ly_alarm_clock)?.setOnClickListener {
            showAlarmTimePicker()
        }

        view!!.findViewById<RelativeLayout>(R.id.ly_alarm_face)?.setOnClickListener {
            val fm = activity?.getFragmentManager()
            val ft = fm?.beginTransaction()
            context?.let {
                // The dialog receives the currently chosen face id; onEventFacePicked handles the
                // AlarmFacePickedEvent subscription.
                val mAlarmFaceDialog = AlarmFaceDialog.newInstance(mTempAlarm?.face?.objectId, it)
                mAlarmFaceDialog!!.show(ft, "alarmFaceDialog")
            }

        }

        view!!.findViewById<RelativeLayout>(R.id.ly_alarm_message)?.setOnClickListener {
            var name = ""
            if (mTempAlarm?.name != null)
                name = mTempAlarm?.name!!

            // Name editor prefilled with the current name, limited to 16 characters and allowing
            // empty input; the input callback is empty, so the text is only read when the positive
            // button is pressed.
            MaterialDialog.Builder(context!!)
                    .title(getString(R.string.alarm_message))
                    .positiveText(getString(R.string.action_submit))
                    .inputRange(0, 16)
                    .input(name, null, true, MaterialDialog.InputCallback { _, _ -> })
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            // Submit updates both the label and the working copy; dismissing the
                            // dialog leaves the name unchanged.
                            if (dialog.inputEditText != null) {
                                val alarmName = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_name)
                                if (alarmName != null)
                                    alarmName.setText(dialog.inputEditText?.text?.toString())
                                mTempAlarm?.name = dialog.inputEditText?.text?.toString()
                            }
                        }
                    })
                    .show()

        }

        // Seek bar colours follow the session background colour unless it is white.
        if (mSessionManager.backgroundColor != Color.WHITE) {
            val sb_luminosity = view!!.findViewById<DiscreteSeekBar>(com.app.urbanhello.R.id.sb_alarm_luminosity)
            sb_luminosity?.setScrubberColor(mSessionManager.backgroundColor)
            sb_luminosity?.setTrackColor(mSessionManager.backgroundColor)
            sb_luminosity?.setThumbColor(mSessionManager.backgroundColor, mSessionManager.backgroundColor)
        }

        // Either switch changing recomputes cmd from the state of both switches.
        view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_wifi_enable)?.setOnCheckedChangeListener { compoundButton, b ->
            setCmd()
        }

        view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_play_enable)?.setOnCheckedChangeListener { compoundButton, b ->
            setCmd()
        }

        view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_alarm_enable)?.setOnCheckedChangeListener { compoundButton, isChecked ->
            mTempAlarm?.enabled = isChecked
        }

        view!!.findViewById<DiscreteSeekBar>(com.app.urbanhello.R.id.sb_alarm_luminosity)?.setOnProgressChangeListener(object : DiscreteSeekBar.OnProgressChangeListener {
            override fun onProgressChanged(seekBar: DiscreteSeekBar, value: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar) {

            }

            // Brightness is stored only when the user releases the thumb, not on each intermediate
            // progress change.
            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar) {
                mTempAlarm?.brightness = seekBar.progress
            }
        })

        view!!.findViewById<MyButton>(R.id.btn_delete_alarm)?.setOnClickListener {
            if (activity != null)
                (activity as EventSettingsActivity).deleteEvent()
        }
    }

    private fun startMusicPickerActivity() {
        // Does nothing when the session holds no music list.
        if (mSessionManager.musicModelList != null) {
            val musicPickerIntent = Intent(activity, MusicPickerActivity::class.java)
            // For an alarm with no music only an empty musicName is sent; otherwise type 1, the
            // stored path, volume and length are passed so the picker opens prefilled. The choice
            // returns as a MusicPickerEvent to updateMusicFromMusicPicker.
            if (mTempAlarm?.musicPath == null) {
                musicPickerIntent.putExtra("musicName", "")
            } else {
                messageLog.error("mTempAlarm?.getLengthMin() : " + mTempAlarm?.lengthMin)
                musicPickerIntent.putExtra("type", 1)
                musicPickerIntent.putExtra("musicName", mTempAlarm?.musicPath!!)
                musicPickerIntent.putExtra("volume", mTempAlarm?.volume)
                musicPickerIntent.putExtra("lengthMin", mTempAlarm?.lengthMin)
            }
            startActivity(musicPickerIntent)
        }
    }

    /**
     * Label formatting uses the current user's 24-hour flag, or 12-hour when there is no user;
     * picking 14:05 stores [14, 5].
     */
    override fun onTimeSet(dialog: ViewGroup?, hourOfDay: Int, minute: Int) {
        Log.e("ClockDialog", "clock hour: " + hourOfDay + " minutes: " + minute)

        if (mSessionManager.currentRemiUser != null) {
            val tv_alarm_clock = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_clock)
            if (tv_alarm_clock != null)
                tv_alarm_clock.setText(HelperMethods.getFormatedTime(mSessionManager.currentRemiUser!!.getHourFormat24(), hourOfDay, minute))
        } else {
            val tv_alarm_clock = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_clock)
            tv_alarm_clock?.setText(HelperMethods.getFormatedTime(false, hourOfDay, minute))
        }

        // Stored as [hour, minute], the index order that showAlarmTimePicker and setTime read.
        val clockTime = ArrayList<Int>()
        clockTime.add(hourOfDay)
        clockTime.add(minute)
        mTempAlarm?.eventTime = clockTime
    }

    private fun showAlarmTimePicker() {
        // 08:00 is only used when there is no working copy; otherwise eventTime must hold at least
        // two entries.
        var hourOfDay = 8
        var minute = 0
        if (mTempAlarm != null) {
            hourOfDay = mTempAlarm?.eventTime?.get(0)!!
            minute = mTempAlarm?.eventTime?.get(1)!!
        }
        // The picker uses 24-hour mode only when a user exists and that user's flag is true.
        val dialog = GridTimePickerDialog.Builder(this, hourOfDay, minute, mSessionManager.currentRemiUser != null && mSessionManager.currentRemiUser!!.getHourFormat24()).build()

        // Accent colour follows the session background unless it is white; the dialog is shown
        // under the class's simple name as tag.
        if (mSessionManager.backgroundColor != Color.WHITE && dialog != null)
            dialog.setAccentColor(mSessionManager.backgroundColor)
        if (dialog != null)
            dialog.show(activity?.supportFragmentManager, AlarmSettingsFragment::class.simpleName)
    }

    @Subscribe
    fun onEventFacePicked(event: AlarmFacePickedEvent) {
        // Picking the face that is already set clears it: the image becomes transparent and the
        // face is set to null. Any other id is looked up in the session face list, and a match has
        // its icon loaded with Picasso and is stored.
        val faceId = event.face
        if (mSessionManager.faceList != null && mTempAlarm != null) {
            if (mTempAlarm?.face != null && mTempAlarm?.face?.objectId != null && mTempAlarm?.face?.objectId == faceId) {
                val aFaceImage = view!!.findViewById<ImageView>(R.id.iv_add_alarm_face_btn)
                aFaceImage?.setImageResource(android.R.color.transparent)

                mTempAlarm?.setFace(null)
                return
            }
        }


        // An id with no match in the list leaves the current face unchanged.
        val faceList = mSessionManager.faceList
        if (faceList != null) {
            for (face in faceList) {
                if (face?.objectId == faceId) {
                    val aFaceImage = view!!.findViewById<ImageView>(R.id.iv_add_alarm_face_btn)
                    Picasso.with(context).load(face?.icon!!.url).into(aFaceImage)
                    mTempAlarm?.setFace(face)
                }
            }
        }
    }


    @Subscribe
    fun updateMusicFromMusicPicker(event: MusicPickerEvent) {


        // A name starting with "random_" becomes path "random_" + model path; for name
        // "random_Rock" and path "Music" this stores "random_Music" and labels it action_random
        // with "Rock". A name of exactly "random_" gets the action_random (my_music) label.
        var musicPathModel = ""
        var musicNameModel: String?
        messageLog.error("path : " + event.musicModel?.path)
        messageLog.error("path event.musicModel?.name : " + event.musicModel?.name)
        if (event.musicModel != null && event.musicModel?.name != null) {
            if (event.musicModel!!.name!!.startsWith("random_")) {
                if (event.musicModel?.path != null)
                    musicPathModel = "random_" + event.musicModel?.path
                if (event.musicModel?.name == "random_")
                    musicNameModel = this.getString(R.string.action_random) + "(" + this.getString(R.string.my_music) + ")"
                else
                    musicNameModel = this.getString(R.string.action_random) + " (" + (event.musicModel?.name?.split("/")?.last() ?: event.musicModel?.name)?.replace("random_", "") + ")"
            } else {
                // Type 10 builds a bundled sound path from the sound type (1 →
                // "../.WakeUpSounds/", 0 → "../.SleepingSounds/") plus name and ".mp3". Type 11
                // joins path and name, e.g. "Music" + "song.mp3" → "Music/song.mp3" with label
                // "song". Any other type leaves the path empty.
                when (event.musicModel?.type) {
                    10 -> {
                        when (event.musicModel?.sound?.type) {
                            1 -> musicPathModel = "../.WakeUpSounds/" + event.musicModel?.sound?.name + ".mp3"
                            0 -> musicPathModel = "../.SleepingSounds/" + event.musicModel?.sound?.name + ".mp3"
                        }
                    }
                    11 -> {
                        if (event.musicModel?.path != null && event.musicModel?.path?.length!! > 0) {
                            musicPathModel = event.musicModel?.path + "/" + event.musicModel?.name
                        } else {
                            musicPathModel = event.musicModel?.name ?: ""
                        }
                    }
                }
                messageLog.error("pathmodel : " + musicPathModel)
                musicNameModel = event.musicModel?.name?.removeSuffix(".mp3") ?: ""
            }

            mTempAlarm?.lengthMin = event.lengthMin
            mTempAlarm?.volume = event.volume
            mTempAlarm?.musicPath = musicPathModel
            val tvTemporalMusicName = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_music_name)
            tvTemporalMusicName?.setText(musicNameModel)
        } else {
            mTempAlarm?.lengthMin = event.lengthMin
            mTempAlarm?.volume = event.volume
            mTempAlarm?.musicPath = ""

            var tvTemporalMusicName = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_music_name)
            tvTemporalMusicName?.setText("")

        }

    }

    /**
     * Switch state to cmd: wifi and play → 15, wifi only → 11, play only → 14, neither → 10;
     * setOptions applies the reverse mapping.
     */
    private fun setCmd() {
        messageLog.error("setCMD")
        val isWifi = view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_wifi_enable)!!.isChecked
        if (isWifi) {
            mTempAlarm?.cmd = 11
            val isPlay = view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_play_enable)!!.isChecked
            if (isPlay) {
                mTempAlarm?.cmd = 15
            }
        } else {
            val isPlay = view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_play_enable)!!.isChecked
            if (isPlay) {
                mTempAlarm?.cmd = 14
            } else {
                mTempAlarm?.cmd = 10
            }
        }
    }

    /**
     * Fills every widget from the working copy; setRecurrence also adds a DayPickerFragment to the
     * layout.
     */
    private fun setAlarmInformation() {

        if (mTempAlarm?.name != null) {
            val alarmName = view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_name)
            alarmName?.setText(mTempAlarm?.name)
        }

        if (mTempAlarm?.enabled != null)
            view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_alarm_enable)?.setChecked(mTempAlarm?.enabled!!)

        if (mTempAlarm != null)
            setRecurrence(mTempAlarm!!)

        if (mTempAlarm?.eventTime != null) {
            setTime(mTempAlarm?.eventTime!!)
        }

        setOptions()
        setMusic()
        setNightLight()
        if (mSessionManager.faceList != null) {
            for (face in mSessionManager.faceList!!) {
                if (face?.objectId == mTempAlarm?.face?.objectId) {
                    val aFaceImage = view!!.findViewById<ImageView>(R.id.iv_add_alarm_face_btn)
                    Picasso.with(context).load(face?.icon!!.url).into(aFaceImage)
                }
            }
        }
    }

    /**
     * Falls back to 24-hour format when there is no user or no flag; the list passed in is written
     * back as eventTime.
     */
    private fun setTime(clockTime: List<Int>) {
        val hour = clockTime[0]
        val minute = clockTime[1]
        var time = HelperMethods.getFormatedTime(if(mSessionManager?.currentRemiUser?.getHourFormat24() != null) mSessionManager?.currentRemiUser?.getHourFormat24()!! else true, hour, minute)

        view!!.findViewById<MyTextView>(com.app.urbanhello.R.id.tv_alarm_clock)?.setText(time)
        mTempAlarm?.eventTime = clockTime
    }

    /**
     * Recurrence is a seven-slot list of 0/1 flags, defaulting to all zeros. Arrays.asList gives a
     * fixed-size list, so the listener's set calls work on it. Each call adds a new
     * DayPickerFragment into ly_alarm_repetition.
     */
    private fun setRecurrence(event: Event) {
        if (event.recurrence == null)
            event.recurrence = Arrays.asList(0, 0, 0, 0, 0, 0, 0)
        val dayPickerFragment = DayPickerFragment.newInstance(event)
        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.ly_alarm_repetition, dayPickerFragment, null)
                ?.commit()
        dayPickerFragment.setOnDayPickedListener(object : DayPickerFragment.OnDayPickedListener {
            override fun onDayPicked(pos: Int) {
                messageLog.error("dayPickerFragment.setOnDayPickedListener")
                // Toggles the tapped slot; any value other than 1 becomes 1.
                if (mTempAlarm?.recurrence?.get(pos) == 1) {
                    mTempAlarm?.recurrence?.set(pos, 0)
                } else {
                    mTempAlarm?.recurrence?.set(pos, 1)
                }
            }
        })
    }

    private fun setOptions() {
        var play = view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_play_enable)
        var wifi = view!!.findViewById<Switch>(com.app.urbanhello.R.id.switch_wifi_enable)

        // A null or unrecognised cmd turns both switches on, matching the default of 15.
        when (mTempAlarm?.cmd) {
            10 -> {
                play?.setChecked(false)
                wifi?.setChecked(false)
            }
            14 -> {
                play?.setChecked(true)
                wifi?.setChecked(false)
            }
            11 -> {
                play?.setChecked(false)
                wifi?.setChecked(true)
            }
            else -> {
                play?.setChecked(true)
                wifi?.setChecked(true)
            }
        }
    }

    /**
     * Looks up the session face by the given face's index, then loads the icon of the list entry
     * whose objectId matches; the working copy is not changed here.
     */
    override fun setFace(face: Face?) {
        if (face != null) {
            val faceSelected = mSessionManager.faceList?.get(face.index!!)
            messageLog.error("face selected : " + faceSelected!!.icon!!.url)
            messageLog.error("face selected : " + faceSelected!!.objectId)

            if (mSessionManager.faceList != null) {
                //Si el ID del faceId seleccionado es igual a un id de la lista de faces entonces setear
                for (aFace in mSessionManager.faceList!!) {
                    if (aFace?.objectId == face?.objectId) {
                        val aFaceImage = view!!.findViewById<ImageView>(R.id.iv_add_alarm_face_btn)
                        Picasso.with(context).load(aFace?.icon!!.url).into(aFaceImage)
                    }
                }
            }

        }
    }

    override fun setMusic() {
        if (mTempAlarm?.musicPath != null) {
            messageLog.error("setMusic : " + mTempAlarm?.musicPath)
            // Random paths show the last "/" segment, e.g. "random_Music/Rock" → action_random
            // (Rock); exactly "random_" shows the my_music label.
            if (mTempAlarm?.musicPath!!.startsWith("random_")) {
                if (mTempAlarm?.musicPath == "random_") {
                    val tvAlarmMusicName = view!!.findViewById<MyTextView>(R.id.tv_alarm_music_name)
                    tvAlarmMusicName?.setText(this.getString(R.string.action_random) + "(" + this.getString(R.string.my_music) + ")")
                } else {
                    val tvAlarmMusicName = view!!.findViewById<MyTextView>(R.id.tv_alarm_music_name)
                    if (tvAlarmMusicName != null)
                        tvAlarmMusicName.setText(this.getString(R.string.action_random) + " (" + mTempAlarm?.musicPath?.split("/")?.last() + ")")
                }
            } else {
                // The literal strings "null" and "stop" show a blank label; any other path shows
                // its last segment without ".mp3", e.g. "../.WakeUpSounds/birds.mp3" → "birds".
                if (mTempAlarm?.musicPath != "null" && mTempAlarm?.musicPath != "stop") {

                    val tvAlarmMusicName = view!!.findViewById<MyTextView>(R.id.tv_alarm_music_name)
                    if (tvAlarmMusicName != null)
                        tvAlarmMusicName.setText(mTempAlarm?.musicPath?.removeSuffix(".mp3")?.split("/")?.last())

                } else {

                    var tvAlarmMusicName = view!!.findViewById<MyTextView>(R.id.tv_alarm_music_name)
                    tvAlarmMusicName?.setText("")
                }
            }
        } else {
            var tvAlarmMusicName = view!!.findViewById<MyTextView>(R.id.tv_alarm_music_name)
            tvAlarmMusicName?.setText("")
        }


    }

    override fun setNightLight() {
        var sb_luminosity = view!!.findViewById<DiscreteSeekBar>(R.id.sb_alarm_luminosity)
        if (sb_luminosity != null) {
            // Requires brightness to be non-null, otherwise the !! throws.
            sb_luminosity.setProgress(mTempAlarm?.brightness!!)
        }
    }

    /**
     * Returns the working copy with every edit made on this screen.
     */
    override fun getEvent(): Event? {
        messageLog.error("getEvent : " + mTempAlarm?.objectId)
        return mTempAlarm
    }

    /**
     * Always returns null; this screen edits an alarm, not a nap.
     */
    override fun getNap(): Nap? {
        return null
    }

    /**
     * Unregisters from EventBus, pairing with the registration in init, then calls
     * MyMaterialAlertDialog.customDismiss with the context.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        MyMaterialAlertDialog.customDismiss(context!!)
    }

}
