/*
 * Turns music-control events into actions on the folder fragment. Previous and next move
 * currentIndexInFolder within the open folder, clear the selected flag on the playing item and
 * pass the neighbouring adapter item to onMusicSelected. Play pauses through the controls fragment
 * and calls stopAVL on the current item, and volume only sets a flag. Bluetooth writes an a2dp
 * command to the session's user and, once saved, offers the system Bluetooth settings. All state
 * read or changed lives on the fragment and the static session manager.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import android.content.Intent
import android.provider.Settings
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.fragments.MyMaterialAlertDialog
import com.app.urbanhello.fragments.RFragment
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent

class MusicFolderControlsListener(private val fragment: MusicFolderFragment) : MusicControlsFragment.OnMusicControlsListener {

    override fun onPreviousButtonClick() {
        if (fragment.mCurrentFolderItem != null) {
            // Stepping back happens only while index minus one is still zero or more, so at index
            // 0 nothing changes; from index 3 it selects adapter item 2.
            val currentIndex = fragment.currentIndexInFolder - 1
            if (currentIndex >= 0) {
                if (fragment.mCurrentMusicItem != null) {
                    // Clears the old item's selected flag before the neighbour is chosen, so two
                    // items are never left marked.
                    fragment.mCurrentMusicItem?.getmMusic()?.setSelected(false)
                }
                fragment.currentIndexInFolder = fragment.currentIndexInFolder - 1
                val musicItem = fragment.mCurrentFolderItem?.getFastMusicItemsAdapter()?.getItem(fragment.currentIndexInFolder)
                fragment.onMusicSelected(musicItem)
            }
        }
    }

    override fun onNextButtonClick() {
        // Next is allowed only while index plus one is below the folder's music model count, so
        // index 4 of 5 is the last; the !! throws if the folder or its list is null.
        if (fragment.mCurrentFolderItem != null && fragment.currentIndexInFolder + 1 < fragment.mCurrentFolderItem?.folder?.musicModelList?.size!!) {
            if (fragment.mCurrentMusicItem != null) {
                fragment.mCurrentMusicItem?.getmMusic()?.setSelected(false)
            }
            fragment.currentIndexInFolder = fragment.currentIndexInFolder + 1
            val musicItem = fragment.mCurrentFolderItem?.getFastMusicItemsAdapter()?.getItem(fragment.currentIndexInFolder)
            fragment.onMusicSelected(musicItem)
        }
    }

    override fun onPlayButtonClick() {
        // Logs at error level the path of the session's current music, or null when there is none.
        fragment.messageLog.error("PlayButtonClick = " + RFragment.mSessionManager.currentMusic?.path)
        fragment.mMusicControlsFragment?.pauseMusic()
        fragment.mCurrentMusicItem?.stopAVL()
    }

    override fun onVolumeChanged() {
        // Only records the change; no volume command is sent here.
        fragment.mVolumeChanged = true
    }

    override fun onBluetoothClick() {
        if (fragment.activity != null && fragment.isAdded) {
            // Asks the device to switch to A2DP mode, then offers the system Bluetooth settings
            val bluetoothId = "a2dp:" + (Math.random() * 1000).toInt()
            RFragment.mSessionManager.currentRemiUser.cmd = bluetoothId
            // The dialog is built only after the save finishes, whatever e reports, and only if
            // the fragment is still attached at that moment.
            RFragment.mSessionManager.currentRemiUser.saveInBackground { e ->
                if (fragment.activity != null && fragment.isAdded) {
                    val materialDialog = MyMaterialAlertDialog.newInstance(fragment.activity,
                            fragment.getString(R.string.bluetooth_speaker),
                            fragment.getString(R.string.dialog_a2dp),
                            fragment.getString(R.string.settings),
                            fragment.getString(R.string.action_cancel),
                            null, true)
                    materialDialog.setOnButtonClickedListener(object : MyMaterialAlertDialog.OnButtonClicked {
                        override fun onPositiveButtonClicked(dialog: MaterialDialog, which: DialogAction) {
                            val settingsIntent = Intent()
                            settingsIntent.action = Settings.ACTION_BLUETOOTH_SETTINGS
                            fragment.activity?.startActivity(settingsIntent)
                            Answers.getInstance().logCustom(CustomEvent("EnableBluetoothA2DP"))
                            // Dismisses through the helper only while the fragment is attached and
                            // its activity is not finishing.
                            if (fragment.isAdded && fragment.activity != null && !fragment.activity?.isFinishing!!) {
                                MyMaterialAlertDialog.customDismiss(fragment.activity!!)
                            }
                        }

                        // Neutral and negative buttons do nothing beyond the dialog's own
                        // handling.
                        override fun onNeutralButtonClicked(dialog: MaterialDialog, which: DialogAction) {}

                        override fun onNegativeButtonClicked(dialog: MaterialDialog, which: DialogAction) {}
                    })
                }
            }
        }
    }

    override fun onModeButtonClick() {

    }
}
