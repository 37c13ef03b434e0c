/*
 * Sits between a shop screen and ShopInteractor: request methods called by the view are passed
 * straight to the interactor, and the interactor reports results back through the ShopListener
 * callbacks, which push them on to the view. The presenter hands itself to its interactor as the
 * listener at construction, so replies arrive on this same object. Every call goes through a safe
 * call, so a null view or interactor drops it silently.
 */
package com.app.urbanhello.activities.shop

import android.content.Context

import com.anjlab.android.iab.v3.BillingProcessor
import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher

class ShopPresenter(view: IShopView?, context: Context?) : IShopPresenter, ShopListener {

    private var mView: IShopView? = view
    private var mInteractor: ShopInteractor? = ShopInteractor(this)

    override fun onGetByIdProductOffer(productOffer: ExternalOffer?) {
        mView?.onGetByIdProductOffer(productOffer)
    }

    override fun onGetProductOffer(productOffers: List<ExternalOffer>?) {
        // The listener's own handling runs first, then the list reaches the view.
        super.onGetProductOffer(productOffers)
        mView?.updateProductOffers(productOffers)
    }

    override fun getProductById(productId: String?, otherProductId: String?) {
        mInteractor?.getProductById(productId, otherProductId )
    }

    override fun onGetPublishers(publishers: List<Publisher>) {
        mView?.onGetPublishers(publishers)
    }

    override fun getPublishers() {
        mInteractor?.getPublishers()
    }

    override fun getExternalProducts() {
        mInteractor?.getExternalProducts()

    }

    override fun onGetProductOffersByPublisherId(objectId: String?) {
        mInteractor?.onGetProductOffersByPublisherId(objectId)
    }

    override fun getExternalMusic(productId: String?) {
        mInteractor?.getExternalMusic(productId)

    }

    override fun onGetExternalMusics(externalMusics: List<ExternalMusic>?) {
        mView?.onGetExternalMusics(externalMusics)
    }

    override fun setBp(mBp: BillingProcessor?) {
        mInteractor?.setBp(mBp)
    }
}
