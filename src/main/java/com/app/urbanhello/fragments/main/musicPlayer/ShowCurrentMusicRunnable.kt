/*
 * Redraws the given folder item's music list when run; a null folder item or a null adapter does
 * nothing.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import com.app.urbanhello.adapters.MusicFolderItem

internal class ShowCurrentMusicRunnable(private val folderItem: MusicFolderItem?) : Runnable {

    override fun run() {
        if (folderItem != null) {
            folderItem.fastMusicItemsAdapter?.notifyDataSetChanged()
        }
    }
}
