package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject

// Getters read the Parse columns; setters only store a local value.
@ParseClassName("Publisher")
class Publisher: ParseObject() {
    var name:String? = null
        get() = getString("name")
    var langue:String? = null
        get() = getString("langue")
    /**
     * This reads the "picture" column, whereas ExternalOffer reads "image".
     */
    var picture: ParseFile? = null
        get() = getParseFile("picture")

}
