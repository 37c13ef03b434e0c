/*
 * Loads shop publishers, offers and music from Parse in the background and passes each result to
 * the listener given to the constructor. Every offer query runs through fillOffers. It chains a
 * query for the current user's Purchase rows, then asks a billing processor for each offer's store
 * listing. The processor set through setBp is used first, otherwise the one held by
 * InAppPurchaseManager. With neither, the price fields stay unset.
 */
package com.app.urbanhello.activities.shop

import com.anjlab.android.iab.v3.BillingProcessor
import com.app.urbanhello.managers.InAppPurchaseManager
import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher
import com.app.urbanhello.models.Purchase
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

/**
 * Reads the shop's Parse classes and reports through the listener. Offers get their Play listing
 * (priceText, ...) from the billing processor when it answers, and isPurchased from the current
 * user's Purchase rows.
 */
class ShopInteractor(private val listener: ShopListener) : IShopInteractor {

    /**
     * May stay null; fillOffers then falls back to InAppPurchaseManager's processor.
     */
    private var bp: BillingProcessor? = null

    fun setBp(mBp: BillingProcessor?) {
        bp = mBp
    }

    override fun getPublishers() {
        // A failed query reports an empty list instead of null.
        ParseQuery.getQuery(Publisher::class.java).findInBackground { publishers, _ ->
            listener.onGetPublishers(publishers ?: emptyList())
        }
    }

    override fun getExternalProducts() {
        fillOffers(ParseQuery.getQuery(ExternalOffer::class.java)) { listener.onGetProductOffer(it) }
    }

    override fun onGetProductOffersByPublisherId(objectId: String?) {
        val query = ParseQuery.getQuery(ExternalOffer::class.java)
        query.whereEqualTo("publisher", ParseObject.createWithoutData("Publisher", objectId))
        fillOffers(query) { listener.onGetProductOffer(it) }
    }

    override fun getProductById(productId: String?, productId1: String?) {
        // The first argument is the offer's objectId, the second its Play product id.
        fillOffers(ParseQuery.getQuery(ExternalOffer::class.java).whereEqualTo("objectId", productId)) {
            // Null when no offer matches or the query failed.
            listener.onGetByIdProductOffer(it?.firstOrNull())
        }
    }

    override fun getExternalMusic(productId: String?) {
        val query = ParseQuery.getQuery(ExternalMusic::class.java)
        query.whereEqualTo("externalOffer", ParseObject.createWithoutData("ExternalOffer", productId))
        // Unlike the offer methods, this passes null to the listener when the query fails.
        query.findInBackground { musics, _ -> listener.onGetExternalMusics(musics) }
    }

    private fun fillOffers(query: ParseQuery<ExternalOffer>, done: (List<ExternalOffer>?) -> Unit) {
        query.findInBackground { offers, _ ->
            val user = ParseUser.getCurrentUser()
            // With no offers or no signed-in user, the offers are passed on as they are, without
            // purchase or listing data.
            if (offers == null || user == null) {
                done(offers)
                return@findInBackground
            }
            ParseQuery.getQuery(Purchase::class.java).whereEqualTo("user", user.objectId).findInBackground { purchases, _ ->
                val bought = purchases?.mapNotNull { it.offer?.objectId } ?: emptyList()
                for (offer in offers) {
                    offer.isPurchased = offer.objectId in bought
                    (bp ?: InAppPurchaseManager.bp)?.getPurchaseListingDetails(offer.productId?.toLowerCase())?.let {
                        offer.priceText = it.priceText
                        offer.currency = it.currency
                        offer.playStoreProductId = it.productId
                        offer.playStoreTitle = it.title
                        offer.playStoreDescription = it.description
                    }
                }
                done(offers)
            }
        }
    }
}
