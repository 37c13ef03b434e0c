/*
 * Contract for shop lookups: products by id, publishers, external products, music and offers per
 * publisher.
 */
package com.app.urbanhello.activities.shop

interface IShopInteractor {
    fun getProductById(productId: String?, productId1:String?)
    fun getPublishers()
    fun getExternalProducts()
    fun getExternalMusic(productId: String?)
    fun onGetProductOffersByPublisherId(objectId: String?)

}
