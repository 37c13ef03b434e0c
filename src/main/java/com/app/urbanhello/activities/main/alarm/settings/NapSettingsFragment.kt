/*
 * Edits a nap in a settings screen. init copies the host activity's nap into a working Nap, or
 * builds a new one with default volumes, then fills the views and wires listeners. The listeners
 * open a music picker activity, a number-pad duration picker, a face dialog and a message dialog.
 * Their results come back through EventBus subscribers and the onTimeSet callback, and each one
 * writes into the working copy that getNap returns. The fragment registers with EventBus in init
 * and unregisters in onDestroy, so both subscribers only receive events between view creation and
 * destruction.
 */
package com.app.urbanhello.activities.main.alarm.settings

import android.app.FragmentTransaction
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.app.urbanhello.R
import com.app.urbanhello.activities.main.alarm.MusicPickerActivity
import com.app.urbanhello.activities.main.alarm.MusicPickerEvent
import com.app.urbanhello.events.AlarmFacePickedEvent
import com.app.urbanhello.fragments.AlarmFaceDialog
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Event
import com.app.urbanhello.models.Face
import com.app.urbanhello.models.Nap
import com.philliphsu.bottomsheetpickers.time.BottomSheetTimePickerDialog
import com.philliphsu.bottomsheetpickers.time.numberpad.NumberPadTimePickerDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_nap_settings.*
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NapSettingsFragment : RFragment(), IEventSettingsView, BottomSheetTimePickerDialog.OnTimeSetListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageLog.error("mNap : " + mNap?.name)
    }

    /**
     * Nap supplied by EventSettingsActivity, null when a new nap is being created. It is only
     * read: init copies it, and setNightLight takes its brightness.
     */
    private var mNap: Nap? = null

    /**
     * Working copy that every edit writes into and that getNap hands out. init always replaces it
     * with a fresh Nap.
     */
    private var mTempNap: Nap? = null

    /**
     * Selects the slot, start or end music, that the next MusicPickerEvent is written to. The two
     * music click listeners set it.
     */
    private var mSelectedMusicType = MusicType.END
    private val mPresenter: EventSettingsPresenter = EventSettingsPresenter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_nap_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    /**
     * Runs on every onViewCreated, so it must tolerate a view recreated while the fragment and its
     * EventBus registration are still alive.
     */
    private fun init() {

        // EventBus throws if the same subscriber registers twice, so the check keeps a second init
        // from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Assumes the host is EventSettingsActivity; any other activity makes this cast throw.
        mNap = (activity as EventSettingsActivity).getNap()

        mTempNap = Nap()

        // -1 means no custom theme colour has been stored, so the seek bar keeps its default
        // scrubber and thumb colours.
        if (mSessionManager.backgroundColor != -1) {
            sb_nap_luminosity?.setScrubberColor(mSessionManager.backgroundColor)
            sb_nap_luminosity?.setTrackColor(mSessionManager.backgroundColor)
            sb_nap_luminosity?.setThumbColor(mSessionManager.backgroundColor, mSessionManager.backgroundColor)
        }

        sb_nap_luminosity?.setTrackColor(mSessionManager.backgroundColor)

        // Editing an existing nap: mTempNap takes its values through Nap.copy, so edits land on
        // the copy and not on mNap.
        if (mNap != null) {
            mTempNap?.copy(mNap!!)
        } else {

            // New nap: there is nothing to delete, the owner is the current user, and both start
            // and end volumes default to 35.
            btn_delete_nap?.visibility = View.GONE

            if (mTempNap != null) {
                mTempNap?.setRemi(mSessionManager.currentRemiUser)
            }

            mTempNap?.volumeStart = 35
            mTempNap?.volumeEnd = 35

        }

        // Must run after mTempNap is filled, because every label it sets is read from the working
        // copy.
        setNapInformation()

        switch_sleep_aid?.isChecked = mTempNap?.sleepAid == 1

        // The picker starts before the slot is recorded. This still works because its result
        // arrives later as a MusicPickerEvent, after mSelectedMusicType has been set.
        ly_nap_music_start?.setOnClickListener {
            startMusicPickerActivity(MusicType.START)
            mSelectedMusicType = MusicType.START
        }

        ly_nap_music_end?.setOnClickListener {
            startMusicPickerActivity(MusicType.END)
            mSelectedMusicType = MusicType.END
        }

        ly_nap_duration?.setOnClickListener {
            showDurationNapPicker()
        }

        ly_nap_face?.setOnClickListener {
            val ft: FragmentTransaction? = activity?.fragmentManager?.beginTransaction()
            context?.let {
                val dialog = AlarmFaceDialog.newInstance(mTempNap?.face?.objectId, it)
                dialog?.show(ft, "alarmFaceDialog")
            }
        }

        // sleepAid is stored as an Int, 1 for on and 0 for off, matching the isChecked test above.
        switch_sleep_aid?.setOnCheckedChangeListener { _, isChecked -> mTempNap?.sleepAid = if (isChecked) 1 else 0 }

        ly_nap_message?.setOnClickListener {
            var currentTitle = mTempNap?.name ?: ""
            // context!! throws if the fragment is detached. The dialog allows 0 to 16 characters,
            // its input callback ignores typing, and the text is only read when the user confirms.
            MaterialDialog.Builder(context!!)
                    .title(getString(R.string.alarm_message))
                    .positiveText(getString(R.string.action_submit))
                    .inputRange(0, 16)
                    .input(currentTitle, null, true) { _, _ -> }
                    .onPositive { md, _ ->
                        if (md.inputEditText != null) {
                            tv_nap_name?.text = md.inputEditText?.text?.toString()
                            mTempNap?.name = md.inputEditText?.text?.toString()
                        }
                    }
                    .show()
        }

        (sb_nap_luminosity)
                ?.setOnProgressChangeListener(object : DiscreteSeekBar.OnProgressChangeListener {

                    // Brightness is saved only when the finger is lifted, so intermediate progress
                    // values never reach mTempNap.
                    override fun onStopTrackingTouch(seekBar: DiscreteSeekBar) {
                        mTempNap?.brightness = seekBar.progress
                    }

                    override fun onProgressChanged(seekBar: DiscreteSeekBar, value: Int, fromUser: Boolean) {
                    }

                    override fun onStartTrackingTouch(seekBar: DiscreteSeekBar) {
                    }

                })

        // Deletion is left to the host activity.
        btn_delete_nap?.setOnClickListener {
            activity?.let {
                (it as EventSettingsActivity).deleteEvent()
            }
        }

    }

    /**
     * Sends the chosen slot's current length, music path and volume to the music picker. Its
     * choice returns through EventBus to updateMusicFromMusicPicker.
     */
    private fun startMusicPickerActivity(type: MusicType) {

        var musicName = ""
        // 35 matches the default volume given to a new nap in init.
        var volume = 35

        val intent = Intent(activity, MusicPickerActivity::class.java)

        when (type) {
            NapSettingsFragment.MusicType.START -> {
                intent.putExtra("lengthMin", mTempNap?.lengthStart)
                musicName = mTempNap?.musicPathStart ?: ""
                volume = mTempNap?.volumeStart ?: 35
            }
            NapSettingsFragment.MusicType.END -> {
                intent.putExtra("lengthMin", mTempNap?.lengthEnd)
                musicName = mTempNap?.musicPathEnd ?: ""
                volume = mTempNap?.volumeEnd ?: 35
            }

            else -> {
                volume = 0
            }
        }

        // With no music list loaded, the musicName, volume and type extras are left out and a
        // Snackbar is shown, but the picker activity is still started.
        if (mSessionManager.musicModelList != null) {
            intent.putExtra("type", 2)
            intent.putExtra("musicName", musicName)
            intent.putExtra("volume", volume)

        } else {
            Snackbar.make(view!!, getString(R.string.no_music), Snackbar.LENGTH_LONG).show()
        }

        startActivity(intent)

    }

    /**
     * Reuses a number-pad time picker to enter the nap length. The entered hours and minutes
     * arrive through onTimeSet.
     */
    private fun showDurationNapPicker() {

        val picker = NumberPadTimePickerDialog.newInstance(this, true)
        if (mSessionManager.backgroundColor != -1) {
            picker.setAccentColor(mSessionManager.backgroundColor)
        }

        activity?.let {
            if (activity?.supportFragmentManager != null)
                picker?.show(activity?.supportFragmentManager, MusicPickerEvent::class.simpleName)
        }
    }


    override fun getNap(): Nap? = mTempNap

    override fun getEvent(): Event? = null

    /**
     * hourOfDay is used as a number of hours of nap length, not as a clock time.
     */
    override fun onTimeSet(view: ViewGroup?, hourOfDay: Int, minute: Int) {
        setDuration(hourOfDay, minute)
    }

    /**
     * Fills the labels, duration, seek bar and face icon from mTempNap.
     */
    private fun setNapInformation() {
        if (mTempNap?.name != null) {
            tv_nap_name?.text = mTempNap?.name
        }

        setMusic()

        // Expects duration to hold at least two entries, hours then minutes. A shorter list makes
        // the indexing throw.
        if (mTempNap != null && mTempNap?.duration != null) {
            setDuration(mTempNap!!.duration[0], mTempNap!!.duration[1])
        }

        setNightLight()

        val faceList = mSessionManager.faceList
        if (faceList != null) {
            // Faces are matched by objectId, and every match loads its icon into the same
            // ImageView.
            for (f in faceList) {
                if (f?.objectId == mTempNap?.face?.objectId) {
                    Picasso.with(context).load(f.icon.url).into(iv_add_nap_face_btn)
                }
            }
        }
    }

    /**
     * Stores and displays the length. Minutes are clamped to 59, but hours are not: (1, 75)
     * becomes [1, 59], and (30, 5) is kept as it is.
     */
    private fun setDuration(hours: Int, minutes: Int) {
        var tmpMinutes = minutes

        if (minutes > 59) {
            tmpMinutes = 59
        }

        mTempNap?.duration = listOf(hours, tmpMinutes)
        tv_nap_duration?.text = hours.toString() + " " + getString(R.string.hours) + " " + tmpMinutes + " " + getString(R.string.minutes_label_description)
    }

    /**
     * Acts as a toggle. Picking the face already set clears it and blanks the icon. Any other id
     * that matches a known face sets that face.
     */
    @Subscribe
    fun onEventFacePicked(event: AlarmFacePickedEvent) {
        val objectId = event.face
        if (mSessionManager.faceList != null && mTempNap != null) {
            if (mTempNap?.face != null) {
                // Picking the face that is already set clears it
                if (mTempNap?.face?.objectId != null && mTempNap?.face?.objectId.equals(objectId)) {
                    iv_add_nap_face_btn?.setImageResource(android.R.color.transparent)
                    mTempNap?.setFace(null)
                    return
                }
            }
        }

        // If no face matches objectId, mTempNap keeps its previous face and icon.
        if (mSessionManager.faceList != null) {
            for (f in mSessionManager.faceList!!) {
                if (f?.objectId == objectId) {
                    Picasso.with(context).load(f.icon.url).into(iv_add_nap_face_btn)
                    mTempNap?.setFace(f)
                }
            }
        }

    }

    /**
     * Only refreshes the icon for the given face; it leaves mTempNap unchanged.
     */
    override fun setFace(face: Face?) {
        if (mSessionManager.faceList != null) {
            for (f in mSessionManager.faceList!!) {
                if (f?.objectId == face?.objectId) {
                    Picasso.with(context).load(f.icon.url).into(iv_add_nap_face_btn)
                }
            }
        }
    }

    /**
     * Turns the two stored music paths into labels, using the same rules for start and end.
     * "random_" alone shows random from the user's music. "random_x/Artist" shows random with
     * "Artist". "../.WakeUpSounds/Birds.mp3" shows "Birds". Null or the literal text "null" shows
     * nothing.
     */
    override fun setMusic() {
        var musicPath: String?
        musicPath = mTempNap?.musicPathStart

        if (musicPath != null) {
            if (musicPath.startsWith("random_")) {
                if (musicPath == "random_") {
                    tv_nap_music_name_start?.text = getString(R.string.action_random) + "(" + getString(R.string.my_music) + ")"
                } else {
                    // For random paths, the last path segment with the "random_" marker removed is
                    // shown as the source name.
                    val artist = musicPath.split("/").last()
                    tv_nap_music_name_start?.text = getString(R.string.action_random) + " (" + artist.replace("random_", "") + ")"
                }
            } else {
                if (musicPath == "null") {
                    tv_nap_music_name_start?.text = ""
                } else {
                    tv_nap_music_name_start?.text = musicPath.removeSuffix(".mp3").split("/").last()
                }
            }
        } else {
            tv_nap_music_name_start?.text = ""
        }

        musicPath = mTempNap?.musicPathEnd

        if (musicPath != null) {
            if (musicPath.startsWith("random_")) {
                if (musicPath == "random_") {
                    tv_nap_music_name_end?.text = getString(R.string.action_random) + "(" + getString(R.string.my_music) + ")"
                } else {
                    val artist = musicPath.split("/").last()
                    tv_nap_music_name_end?.text = getString(R.string.action_random) + " (" + artist.replace("random_", "") + ")"
                }
            } else {
                if (musicPath == "null") {
                    tv_nap_music_name_end?.text = ""
                } else {
                    tv_nap_music_name_end?.text = musicPath.removeSuffix(".mp3").split("/").last()
                }
            }
        } else {
            tv_nap_music_name_end?.text = ""
        }

    }

    /**
     * Reads brightness from mNap, not mTempNap, so a new nap starts the seek bar at 0.
     */
    override fun setNightLight() {
        sb_nap_luminosity?.progress = mNap?.brightness ?: 0
    }

    /**
     * Writes the picker's choice into the slot chosen by mSelectedMusicType. Length and volume are
     * always taken from the event. Only the path and label depend on the model.
     */
    @Subscribe
    fun updateMusicFromMusicPicker(event: MusicPickerEvent) {

        var path = ""

        if (event.musicModel?.name != null) {
            val musicModelName = event.musicModel?.name
            if (musicModelName?.startsWith("random_") == true) {
                // A random choice is stored as "random_" plus the model's path, or as an empty
                // path when the model has no path. setMusic later decodes this prefix.
                path = if (event.musicModel?.path != null) "random_" + event.musicModel?.path else ""
                val musicPathName = if (event.musicModel?.name == "random_") getString(R.string.action_random) + "(" + getString(R.string.my_music) + ")" else getString(R.string.action_random) + " (" + musicModelName.split("/").last().replace("random_", "") + ")"

                if (mSelectedMusicType == MusicType.START) {
                    mTempNap?.lengthStart = event.lengthMin
                    mTempNap?.volumeStart = event.volume
                    mTempNap?.musicPathStart = path
                    tv_nap_music_name_start?.text = musicPathName
                } else if (mSelectedMusicType == MusicType.END) {
                    mTempNap?.lengthEnd = event.lengthMin
                    mTempNap?.volumeEnd = event.volume
                    mTempNap?.musicPathEnd = path
                    tv_nap_music_name_end?.text = musicPathName
                }
                // Returning here keeps the random case out of the path building below.
                return
            } else {
                var musicPathName = event.musicModel?.name

                // Type 10 is a built-in sound. Sound type 1 maps into the wake-up folder, 0 into
                // the sleeping folder, and any other value gives an empty path. Type 11 joins the
                // model's path and name. Any other type leaves the path empty.
                if (event.musicModel?.type == 10) {
                    when (event.musicModel?.sound?.type) {
                        1 -> {
                            path = "../.WakeUpSounds/" + event.musicModel?.sound?.name + ".mp3"
                        }
                        0 -> {
                            path = "../.SleepingSounds/" + event.musicModel?.sound?.name + ".mp3"
                        }
                        else -> path = ""

                    }
                } else if (event.musicModel?.type == 11) {
                    path = if ((event.musicModel?.path != null) && ((event.musicModel?.path?.length ?: 0) > 0)) (event.musicModel?.path + "/" + event.musicModel?.name) else event.musicModel?.name
                            ?: ""
                }

                messageLog.error("pathmodel : " + path)

                musicPathName = event.musicModel?.name?.removeSuffix(".mp3") ?: ""

                // Removes one leading slash. For example, path "/Music" with name "song.mp3"
                // builds "/Music/song.mp3", which is stored as "Music/song.mp3" and labelled
                // "song".
                if (path.startsWith('/')) {
                    path = path.removeRange(0, 1)
                }

                when (mSelectedMusicType) {
                    MusicType.START -> {
                        mTempNap?.lengthStart = event.lengthMin
                        mTempNap?.volumeStart = event.volume
                        mTempNap?.musicPathStart = path
                        tv_nap_music_name_start?.text = musicPathName
                    }
                    MusicType.END -> {
                        mTempNap?.lengthEnd = event.lengthMin
                        mTempNap?.volumeEnd = event.volume
                        mTempNap?.musicPathEnd = path
                        tv_nap_music_name_end?.text = musicPathName
                    }
                }

            }
        } else {
            // A model without a name clears the slot's path and label but still stores the event's
            // length and volume.
            when (mSelectedMusicType) {
                MusicType.START -> {
                    mTempNap?.lengthStart = event.lengthMin
                    mTempNap?.volumeStart = event.volume
                    mTempNap?.musicPathStart = ""
                    tv_nap_music_name_start?.text = ""
                }
                MusicType.END -> {
                    mTempNap?.lengthEnd = event.lengthMin
                    mTempNap?.volumeEnd = event.volume
                    mTempNap?.musicPathEnd = ""
                    tv_nap_music_name_end?.text = ""
                }
            }
        }
    }

    /**
     * Pairs with the registration in init, so the destroyed fragment no longer receives picker or
     * face events.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * The two music slots of a nap, one at its start and one at its end. startMusicPickerActivity
     * and updateMusicFromMusicPicker both branch on them.
     */
    enum class MusicType {
        START, END
    }

}
