/*
 * Sound folder whose path depends on the sleep or wake-up sound type, with an empty music list.
 */
package com.app.urbanhello.models

class SoundFolder(folderName: String?, soundType: Int) : Folder() {
    /**
     * Replaced in init by the constructor argument.
     */
    var soundType = -1

    init {
        this.folderName = folderName
        this.soundType = soundType
        // 0: sleeping sounds, 1: wake-up sounds
        when (soundType) {
            0 -> folderPath = "../.sleepingsounds"
            1 -> folderPath = "../.wakeupsounds"
        }
        musicModelList = ArrayList()
        this.type = Folder.SOUND_TYPE
    }
}
