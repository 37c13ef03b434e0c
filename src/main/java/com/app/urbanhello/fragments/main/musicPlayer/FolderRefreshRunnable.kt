/*
 * Redraws the music list of the owner's current folder item, and does nothing when no folder is
 * open.
 */
package com.app.urbanhello.fragments.main.musicPlayer

internal class FolderRefreshRunnable(private val owner: MusicFolderCallback) : Runnable {

    override fun run() {
        val folderItem = owner.currentFragment.mCurrentFolderItem
        if (folderItem != null) {
            folderItem.fastMusicItemsAdapter?.notifyDataSetChanged()
        }
    }
}
