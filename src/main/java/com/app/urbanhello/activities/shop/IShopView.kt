/*
 * Callbacks the shop screen receives with loaded offers, publishers and music. Every method has an
 * empty default body, so implementers override only the ones they need.
 */
package com.app.urbanhello.activities.shop

import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher

interface IShopView {
    fun updateProductOffers(productOffers: List<ExternalOffer>?) {

    }

    fun onProductBought() {}

    fun onGetByIdProductOffer(productOffer: ExternalOffer?) {

    }

    fun onGetPublishers(publishers: List<Publisher>) {
    }

    fun onGetExternalMusics(externalMusics: List<ExternalMusic>?) {
    }

}
