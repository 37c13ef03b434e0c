/*
 * Handles the answer to a query for Music records. It hides the loading and USB panels, then
 * rebuilds the session's shared musicModelList from the music sorted by index. For a logged-in
 * user it then fetches Sounds, appends them sorted by type then name, and calls initFolder;
 * without a user, initFolder runs at once. Finally it either installs a new controls fragment or,
 * in picker mode, hides the controls container and opens the current folder.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.app.urbanhello.R
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicModel
import com.app.urbanhello.models.Sounds
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.ArrayList

internal class MusicFolderLoadCallback(private val fragment: MusicFolderFragment) : FindCallback<Music> {

    override fun done(items: MutableList<Music>?, e: ParseException?) {
        // The user may have left the screen before the answer came; there is no view to fill then.
        if (fragment.view == null) return
        val lyAiv = fragment.requireView().findViewById<RelativeLayout>(R.id.ly_aiv)
        if (lyAiv != null) {
            lyAiv.visibility = View.GONE
        }
        val lyRemiUsb = fragment.requireView().findViewById<LinearLayout>(R.id.ly_remi_usb)
        if (lyRemiUsb != null) {
            lyRemiUsb.visibility = View.GONE
        }
        // Clearing keeps the same list object in the session manager; a new list is made only when
        // none exists yet.
        if (RFragment.mSessionManager.musicModelList != null) {
            RFragment.mSessionManager.musicModelList?.clear()
        } else {
            RFragment.mSessionManager.musicModelList = ArrayList()
        }
        // Sorts in place by index; null items leave the rebuilt list empty.
        items?.sortWith(compareBy { it.index })
        if (items != null) {
            for (music in items) {
                RFragment.mSessionManager.musicModelList?.add(MusicModel(music))
            }
        }

        if (ParseUser.getCurrentUser() != null) {
            // initFolder in this branch waits for the Sounds answer, while the controls setup
            // below runs without waiting for it.
            ParseQuery.getQuery<Sounds>("Sounds").findInBackground(object : FindCallback<Sounds> {
                // The error e is not read here; a null list adds no sounds, but initFolder still
                // runs.
                override fun done(sounds: MutableList<Sounds>?, e: ParseException?) {
                    sounds?.sortWith(compareBy({ it.type }, { it.name }))
                    if (sounds != null) {
                        for (sound in sounds) {
                            RFragment.mSessionManager.musicModelList?.add(MusicModel(sound))
                        }
                    }
                    fragment.initFolder()
                }
            })
        } else {
            fragment.initFolder()
        }
        fragment.messageLog.error("mSessionManager.musicModelList : " + RFragment.mSessionManager.musicModelList)

        // Controls are shown only when requested and not in picker mode; picker mode hides their
        // container instead, and with neither flag set nothing more happens.
        if (fragment.doShowControls && !fragment.doMusicPickerMode) {
            fragment.mMusicControlsFragment = MusicControlsFragment()
            fragment.setMusicControlsListener()
            val fragmentManager = fragment.activity?.supportFragmentManager
            fragmentManager
                    ?.beginTransaction()
                    ?.replace(R.id.ly_container_controls_music, fragment.mMusicControlsFragment!!)
                    ?.commitAllowingStateLoss()
        } else if (fragment.doMusicPickerMode) {
            val lyContainerControlsMusic = fragment.requireView().findViewById<FrameLayout>(R.id.ly_container_controls_music)
            if (lyContainerControlsMusic != null) {
                lyContainerControlsMusic.visibility = View.GONE
            }
            fragment.openCurrentFolder()
        }
    }
}
