/*
 * Handles the two kinds of click in a music folder list: the random-play image of a folder and a
 * single track. Both paths first check the session user and show a dialog instead of acting when
 * the current user's online flag is false or no sounds are synced. A random click either asks the
 * controls fragment to play the folder at random or, in picker mode, hands MusicPickerActivity a
 * model built from the folder's first track. A track click moves the selection flag, refreshes the
 * folder on the UI thread, then notifies the fragment and stores the position.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import android.app.Activity
import com.app.urbanhello.activities.main.alarm.MusicPickerActivity
import com.app.urbanhello.adapters.MusicFolderItem
import com.app.urbanhello.adapters.MusicItem
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Folder
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicFolder
import com.app.urbanhello.models.MusicModel
import com.mikepenz.fastadapter.IAdapter

class MusicFolderCallback (
    val currentFragment: MusicFolderFragment,
    private val currentFolder: Folder?
) : MusicFolderItem.OnFolderCallback {

    override fun onRandomImageClick(musicFolder: Folder) {
        // The offline dialog is shown only when the activity exists and is not finishing and a
        // current user exists whose online flag is false.
        if (currentFragment.activity !=null && !currentFragment.activity!!.isFinishing && RFragment.mSessionManager?.currentRemiUser != null && !RFragment.mSessionManager?.currentRemiUser?.online!!) {
            currentFragment.showOfflineREMIDialog(currentFragment.activity as Activity)
            return
        }

        // Only sound folders need synced sounds; a soundsSync of zero or less shows the download
        // dialog.
        if (currentFolder != null && currentFolder.type == Folder.SOUND_TYPE) {
            if (RFragment.mSessionManager.currentRemiUser?.soundsSync!! <= 0) {
                currentFragment.showDownloadMusicDialog()
                return
            }
        }

        if (!currentFragment.doMusicPickerMode) {

            // selectedByUser is false here and true in onMusicClick, so the fragment can tell a
            // random start from a tapped track.
            currentFragment.selectedByUser = false

            currentFragment.mMusicControlsFragment?.randomMusic(musicFolder as MusicFolder)
        }else{

            val music = Music()
            currentFragment.mCurrentMusicItem?.getmMusic()?.isSelected = false
            // The name is "random_" plus the first track's path, so a path of /a/b.mp3 gives
            // random_/a/b.mp3; a null list or path is concatenated as the text "null".
            music.setName("random_" + (musicFolder as MusicFolder).musicModelList?.get(0)?.music?.path)
            val musicModel = MusicModel(music)
            musicModel.setPath(musicFolder.musicModelList?.get(0)?.music?.path)
            (currentFragment.activity as MusicPickerActivity).setMusic(musicModel)

        }
    }

    override fun onMusicClick(item: MusicItem?, position: Int, adapter: IAdapter<MusicItem>) {

        if (item?.error != null) {

            // An item carrying an error goes to MusicErrorRunnable on the UI thread, and the
            // selection is left unchanged.
            currentFragment.activity?.runOnUiThread(MusicErrorRunnable(this,item))

        } else {

            // Items of type 10 get the same synced-sound check as sound folders.
            if (item?.getmMusic()?.type == 10) {
                if (RFragment.mSessionManager.currentRemiUser?.soundsSync!! <= 0) {
                    currentFragment.showDownloadMusicDialog()
                    return
                }
            }

            // The old item is cleared before the new one is flagged, so at most these two change;
            // the refresh runs after both flags are set.
            currentFragment.mCurrentMusicItem?.getmMusic()?.isSelected = false
            item?.getmMusic()?.isSelected = true

            currentFragment.selectedByUser = true

            currentFragment.activity?.runOnUiThread(FolderRefreshRunnable(this))

            currentFragment.onMusicSelected(item)
            currentFragment.currentIndexInFolder = position
        }
    }
}
