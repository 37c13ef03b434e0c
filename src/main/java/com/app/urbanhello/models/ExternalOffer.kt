/*
 * Pairs a Parse ExternalOffer row with purchase and store details that the app fills in locally.
 * Title, availability, price, image, content, publisher and product id come from Parse columns,
 * while the other fields live only in memory.
 */
package com.app.urbanhello.models

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import org.json.JSONArray

// Getters read the Parse columns; setters only store a local value.
@ParseClassName("ExternalOffer")
class ExternalOffer: ParseObject() {
    /**
     * Starts false and changes only when the app assigns it; it is never read from Parse.
     */
    var isPurchased:Boolean? = false
    var title: String? = null
        get() = getString("title")
    /**
     * These fields have no getter, so they keep whatever the app assigns and start null.
     */
    var parsePictureUrl:String? = null
    var priceText:String? = null
    var currency:String? = null
    var playStoreProductId:String? = null
    var playStoreTitle:String? = null
    var playStoreDescription:String? = null

    var availability: JSONArray? = null
        get() = getJSONArray("availability")
    var price: Double = 0.0
        get() = getDouble("price")
    /**
     * Reads the column "image", not "picture".
     */
    var picture: ParseFile? = null
        get() = getParseFile("image")
    var content: String? = null
        get() = getString("content")
    var publisher: ParseObject? = null
        get() = getParseObject("publisher")
    var productId: String? = null
        get() = getString("productId")


}
