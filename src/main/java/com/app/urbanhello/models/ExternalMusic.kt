/*
 * Read-only view of a Parse ExternalMusic row: title, position, free-sample flag and URL, full
 * URL, and linked offer.
 */
package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("ExternalMusic")
class ExternalMusic: ParseObject() {

    val title: String?
        get() = getString("title")
    /**
     * getInt returns a Java primitive, so this nullable property never holds null.
     */
    val index: Int?
        get() = getInt("index")
    val isFreeSample: Boolean?
        get() = getBoolean("isFreeSample")
    val externalOffer: ParseObject?
        get() = getParseObject("externalOffer")
    val url: String?
        get() = getString("url")
    val freeSampleUrl: String?
        get() = getString("freeSampleUrl")


}
