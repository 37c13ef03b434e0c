/*
 * Music folder whose path equals its name and whose music list starts empty.
 */
package com.app.urbanhello.models

class MusicFolder(folderName:String?):Folder() {

    init{
        this.folderName = folderName
        this.folderPath = folderName
        musicModelList = ArrayList()
        this.type = Folder.MUSIC_TYPE
    }

}
