/*
 * Callbacks for shop results: a billing processor, offer lists, a single offer, publishers and
 * external music. Only the offer-list callback has a default empty body.
 */
package com.app.urbanhello.activities.shop

import com.anjlab.android.iab.v3.BillingProcessor
import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher

interface ShopListener {
    fun setBp(mBp: BillingProcessor?)
    fun onGetProductOffer(productOffers: List<ExternalOffer>?) {}
    fun onGetByIdProductOffer(productOffer: ExternalOffer?)
    fun onGetPublishers(publishers: List<Publisher>)
    fun onGetExternalMusics(externalMusics: List<ExternalMusic>?)
}
