/*
 * Read-only view of a Parse SleepInfo row: wake and sleep indexes, score, face times, birthday,
 * and integer lists for bed time, wake-up time and sleep duration.
 */
package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseObject
import java.util.Date

@ParseClassName("SleepInfo")
class SleepInfo : ParseObject() {

    /**
     * getInt returns a Java primitive, so this property never holds null.
     */
    val wakeUpIndex:Int?
    get() = getInt("wakeUpIndex")

    val sleepIndex:Int?
        get() = getInt("sleepIndex")

    /**
     * getList does not check element types at runtime, so entries are not verified as Int.
     */
    val bedTime:List<Int>?
        get() = getList("bedTime")

    val wakeUpTime:List<Int>?
        get() = getList("wakeUpTime")

    val sleepDuration:List<Int>?
        get() = getList("sleepDuration")



    val sleepFaceTime: Date?
        get() = getDate("sleepFaceTime")
    val wakeUpFaceTime: Date?
        get() = getDate("wakeUpFaceTime")

    val birthday: Date?
        get() = getDate("birthday")

    val score:Int?
    get() = getInt("score")
}
