/*
 * Read-only view of a Parse AppVersion row: device type, version string and mandatory flag.
 */
package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("AppVersion")
class AppVersion: ParseObject() {
    val deviceType: String?
        get() = getString("deviceType")

    val version: String?
        get() = getString("version")

    /**
     * getBoolean returns a Java primitive, so this nullable property never actually holds null.
     */
    val isMandatory: Boolean?
        get() = getBoolean("isMandatory")

}
