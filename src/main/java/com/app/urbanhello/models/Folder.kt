/*
 * Base folder model: a name, path and music list, tagged with MUSIC_TYPE or SOUND_TYPE.
 */
package com.app.urbanhello.models

open class Folder {
    var folderName: String? = null
    var folderPath: String? = null
    var musicModelList: ArrayList<MusicModel>? = null

    var type:Int = 0//Music Type = 1
// Sound Type = 2
    companion object {
        val MUSIC_TYPE = 1
        val SOUND_TYPE = 2
    }
}
