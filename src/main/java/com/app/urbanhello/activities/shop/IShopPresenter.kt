/*
 * Presenter operations matching the interactor contract one for one, for products, publishers,
 * music and offers.
 */
package com.app.urbanhello.activities.shop

interface IShopPresenter {
    fun getProductById(productId: String?, productId1:String?)
    fun getPublishers()
    fun getExternalProducts()
    fun getExternalMusic(productId: String?)
    fun onGetProductOffersByPublisherId(objectId: String?)

}
