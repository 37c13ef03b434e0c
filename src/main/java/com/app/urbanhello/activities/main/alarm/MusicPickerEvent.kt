/*
 * Mutable holder for a picked music model, a length in minutes and a volume.
 */
package com.app.urbanhello.activities.main.alarm

import com.app.urbanhello.models.MusicModel

class MusicPickerEvent {
    var musicModel: MusicModel? = null
    var lengthMin: Int = 0
    var volume: Int = 0
}
