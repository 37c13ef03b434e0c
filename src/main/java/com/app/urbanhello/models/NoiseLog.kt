/*
 * Read-only view of a Parse noise_logs row: links to sleep info and device, a timestamp, and
 * sensor data files.
 */
package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import java.util.Date

@ParseClassName("noise_logs")
class NoiseLog : ParseObject() {

    val sleepInfo:ParseObject?
        get() =  getParseObject("sleepInfo")
    val remi:ParseObject?
        get() =  getParseObject("remi")
    /**
     * Reads the lowercase column "timestamp".
     */
    val timeStamp: Date?
        get() = getDate("timestamp")
    /**
     * Noise samples come from the column "data".
     */
    val noiseData:ParseFile?
        get() = getParseFile("data")
    val tempData:ParseFile?
        get() = getParseFile("tempData")
    val lightData:ParseFile?
        get() = getParseFile("lightData")
    val faceDataPsm:String?
        get() = getString("faceDataPsm")

}
