/*
 * Drives the collapsed music player controls by turning button taps, hardware volume keys and seek
 * bar drags into changes on the session's current user, each followed by a background save.
 * Playback requests are written as a music path string ending in a random suffix. Volume is stored
 * as ten times the seek bar's 0 to 10 position, and the play mode as an index into the icon list.
 * The play, next, previous, Bluetooth, mode and volume controls report to an
 * OnMusicControlsListener set by the host. Listeners are wired in onViewCreated because they find
 * views through getView(), and the callback is cleared in onDestroyView.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicFolder
import com.app.urbanhello.models.Sounds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import java.util.Random
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar

class MusicControlsFragment : RFragment() {

    private var mCallback: OnMusicControlsListener? = null
    /**
     * Icons for the play modes, where a mode value is an index into this list, so valid modes are
     * 0 to 3.
     */
    var arrOfMusicMode = mutableListOf(R.drawable.ic_normal,R.drawable.ic_once, R.drawable.ic_repeat_same_music, R.drawable.ic_repeat)
    /**
     * Read once when the fragment is constructed, so a musicMode changed elsewhere later is not
     * picked up until a new instance is made.
     */
    var mode =   mSessionManager?.currentRemiUser?.musicMode ?: 0

    fun setOnMusicControlsListener(l: OnMusicControlsListener?) {
        mCallback = l
    }

    interface OnMusicControlsListener {
        fun onPlayButtonClick()
        fun onNextButtonClick()
        fun onPreviousButtonClick()
        fun onVolumeChanged()
        fun onBluetoothClick()
        fun onModeButtonClick()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.media_player_controls_collapsed, container, false)

        // The key listener is set on the root view, and returning true consumes the event, so only
        // volume keys are taken and every other key falls through with false.
        view?.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

                messageLog.error("onKey")

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // The seek bar is kept between 0 and 10, so a key press outside that range
                    // leaves the bar unchanged but still saves the value again.
                    var currentVolume = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress
                    if(currentVolume!! > 0) {
                        getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)
                                ?.progress = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress!! - 1
                    }

                    // The stored volume is the bar position times ten, for example position 4
                    // gives 40.
                    mSessionManager.currentRemiUser.volume = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress!! *10
                    mSessionManager.currentRemiUser.saveInBackground()

                    return true
                }

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
                    var currentVolume = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress
                    // Upper bound of the 0 to 10 scale that listeners() and onStopTrackingTouch
                    // also rely on.
                    if(currentVolume!! < 10) {
                        getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress!! + 1
                    }
                    mSessionManager.currentRemiUser.volume = getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress!! * 10
                    mSessionManager.currentRemiUser.saveInBackground()
                    return true
                }

                return false
            }

        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run after the view exists, because listeners() reads every control through
        // getView().
        listeners()
        // When musicModeControl is true the mode button is shown with the current mode's icon,
        // when it is false it is hidden but keeps its layout space, and when it is null the
        // visibility from the layout is left as is.
        if (mSessionManager?.musicModeControl != null && mSessionManager?.musicModeControl == true){
            getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn).visibility =
                    View.VISIBLE
            getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn)?.setImageDrawable(
                    ContextCompat.getDrawable(
                            context!!,
                            arrOfMusicMode[mode]
                    ))
        }else if (mSessionManager?.musicModeControl != null && mSessionManager?.musicModeControl == false){
            getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn).visibility =
                View.INVISIBLE
        }
    }

    fun nextMusic(){

    }

    fun previousMusic(){

    }

    fun playSound(sound: Sounds?) {
        messageLog.error("Play Sound : " + sound?.name)

        // If the current music path contains "pause", the call sends another pause command and
        // returns without setting the requested sound.
        if (mSessionManager.currentMusic != null && mSessionManager.currentMusic.path.contains("pause")){
            pauseMusic()
            return
        }
        // A sound of any other type, or one with no name, sets no path, but the user is still
        // saved below.
        if (sound?.name != null) {
            // 0: sleeping sound, 1: wake-up sound
            when(sound.type){
                0 -> mSessionManager.currentRemiUser
                        ?.setMusicPath("../.SleepingSounds/" + sound.name + ".mp3:" + Random().nextInt(100))

                1 -> mSessionManager.currentRemiUser
                        ?.setMusicPath("../.WakeUpSounds/" + sound.name + ".mp3:" + Random().nextInt(100))
            }


        }
        mSessionManager.currentRemiUser?.saveInBackground()
    }

    fun playMusic(music: Music?) {

        if (mSessionManager.currentMusic != null && mSessionManager.currentMusic.path.contains("pause")){
            pauseMusic()
            return
        }
        messageLog?.error("path : " + music?.path)

        // An empty path sends the name alone, for example a name "song" with a random value of 42
        // gives "song:421", while any other path is joined to the name with a slash.
        if (music?.path?.equals("")!!){
            mSessionManager.currentRemiUser?.setMusicPath(music?.name+ ":" + Random().nextInt(100) +"1")
        }else{
            mSessionManager.currentRemiUser?.setMusicPath(music?.path +"/"+ music?.name+ ":" + Random().nextInt(100) +"1")
        }
        mSessionManager.currentRemiUser?.saveInBackground()
    }

    fun pauseMusic() {
        // A pause is sent as the string "pause" plus a suffix in the same shape as playMusic, so
        // two pauses in a row usually still differ.
        mSessionManager.currentRemiUser?.setMusicPath("pause:" + Random().nextInt(100) +"1")
        mSessionManager.currentRemiUser?.saveInBackground()
    }

    fun randomMusic(musicFolder: MusicFolder) {
        // An empty list sends nothing, and otherwise only the first entry's path is used, prefixed
        // with "random_".
        if (musicFolder.musicModelList?.isNotEmpty()!!){
            messageLog.error("random path : " + musicFolder.musicModelList?.get(0)?.music?.path)
            // Here the trailing 1 is added to a string, so it is appended as text and gives the
            // same suffix shape as in playMusic.
            mSessionManager.currentRemiUser?.setMusicPath("random_" + musicFolder.musicModelList?.get(0)?.music?.path +":" + Random().nextInt(100)+1)
            mSessionManager.currentRemiUser?.saveInBackground()
        }

    }

     private fun listeners(){

         // The seek bar shows the stored volume in tenths
         if (mSessionManager?.currentRemiUser?.volume == null || mSessionManager?.currentRemiUser?.volume!! <= 0){
             getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)
                 ?.progress = 0
         }else {
             getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.progress =
                 mSessionManager?.currentRemiUser?.volume!!/10
         }

         getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn)?.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 // The mode cycles through the icon list, for example from mode 3 the next tap
                 // gives 4, which equals the list size and so wraps to 0.
                 mode +=1
                 if (mode == arrOfMusicMode.size){
                     mode = 0
                 }
                 // The new mode is saved on the user before the icon is swapped and the host is
                 // told.
                 mSessionManager?.currentRemiUser?.musicMode = mode

                 mSessionManager?.currentRemiUser?.saveInBackground()

                 getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn)?.setImageDrawable(ContextCompat.getDrawable(context!!, arrOfMusicMode[mode]))
                 YoYo.with(Techniques.FadeIn).duration(200).playOn(getView()!!.findViewById<ImageView>(R.id.iv_mode_music_btn))
                 mCallback?.onModeButtonClick()
             }

         })
         getView()!!.findViewById<ImageView>(R.id.iv_previous_music_btn)?.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 YoYo.with(Techniques.FadeIn).duration(200).playOn(getView()!!.findViewById<ImageView>(R.id.iv_previous_music_btn))
                 // Mirrors the previous icon horizontally, and setting it again on later taps
                 // changes nothing more.
                 getView()!!.findViewById<ImageView>(R.id.iv_previous_music_btn)?.scaleX = -1f
                 mCallback?.onPreviousButtonClick()
             }
         })
         getView()!!.findViewById<ImageView>(R.id.iv_play_pause_music_btn)?.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 YoYo.with(Techniques.FadeIn).duration(200).playOn(getView()!!.findViewById<ImageView>(R.id.iv_play_pause_music_btn))
                 mCallback?.onPlayButtonClick()
             }
         })
         getView()!!.findViewById<ImageView>(R.id.iv_next_music_btn)?.setOnClickListener(object : View.OnClickListener {
             override fun onClick(v: View?) {
                 // Unlike the play and previous buttons, the host is called before the fade
                 // animation starts.
                 mCallback?.onNextButtonClick()
                 YoYo.with(Techniques.FadeIn).duration(200).playOn(getView()!!.findViewById<ImageView>(R.id.iv_next_music_btn))

             }
         })
        getView()!!.findViewById<ImageView>(R.id.iv_bluetooth_btn)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                mCallback?.onBluetoothClick()
            }

        })

        getView()!!.findViewById<DiscreteSeekBar>(R.id.sb_volume_music)?.setOnProgressChangeListener(object : DiscreteSeekBar.OnProgressChangeListener {
            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

            }

            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {

            }

            // Only the end of a drag acts, so the volume is saved once per gesture and not on
            // every step.
            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {
                // The host is notified before the stored volume is updated and saved.
                mCallback?.onVolumeChanged()
                mSessionManager.currentRemiUser.volume = seekBar?.progress!!*10
                mSessionManager.currentRemiUser.saveInBackground()
            }
        })
    }





    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the callback here stops the host being held or called once the view is gone.
        mCallback = null
    }
}
