/*
 * Shop screen that shows publishers in a three-column grid and then, once one is tapped or passed
 * in the launching intent under "publisher", that publisher's offers in a vertical list. Requests
 * go out through ShopPresenter, and results come back through the IShopView callbacks:
 * onGetPublishers fills the grid or skips it, and updateProductOffers swaps the grid for the offer
 * list. The modePublisher flag records which list is showing and drives back navigation. A
 * BillingProcessor stored in InAppPurchaseManager is recreated on create and released on destroy.
 * Tapping an offer opens DetailsProductActivity with a shared-element transition, and returning
 * from it reloads the offers.
 */
package com.app.urbanhello.activities.shop

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.anjlab.android.iab.v3.BillingProcessor
import com.app.urbanhello.R
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.adapters.ProductOfferItem
import com.app.urbanhello.adapters.PublisherItem
import com.app.urbanhello.managers.InAppPurchaseManager
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseUser
import java.io.Serializable

class ShopActivity : RActivity(), IShopView {

    private var mPresenter: ShopPresenter? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var publisherFastAdapter: FastItemAdapter<PublisherItem>? = null
    private var offerFastAdapter: FastItemAdapter<ProductOfferItem>? = null
    /**
     * True while the publisher grid is the list on screen; false once offers replace it.
     */
    private var modePublisher = true
    /**
     * Publisher id from the launching intent. When it is set, the grid is never filled and back
     * always leaves the screen.
     */
    var publisher: String? = null
    /**
     * Publisher whose offers were last requested; used to reload them after returning from the
     * details screen.
     */
    private var currentPublisher: Publisher? = null


    private var gridLayoutManager: GridLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        // Status and navigation bar colours can only be set from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.main_color_50)
            window.navigationBarColor = ContextCompat.getColor(applicationContext, R.color.material_light_black)
        }
        setColor(R.id.appBar)
        setColor()

        // Created before the user fetch so that the callback below can use it.
        mPresenter = ShopPresenter(this, applicationContext)
        initBp()
        // Refreshes the current user first. Publishers are requested and the grid is set up only
        // inside the callback, and this happens whether or not the fetch reported an error.
        ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                mPresenter?.getPublishers()
                init()
            }
        })

    }

    /**
     * The processor sits in a shared static slot, so any one left by an earlier instance is
     * released before it is replaced; the new processor is initialized right away, with no billing
     * handler passed.
     */
    private fun initBp() {
        if (InAppPurchaseManager.bp != null) {
            InAppPurchaseManager.bp?.release()
        }
        InAppPurchaseManager.bp = BillingProcessor(this, InAppPurchaseManager.pubLicence, null)
        if (InAppPurchaseManager.bp != null) {
            InAppPurchaseManager.bp?.initialize()
        }
    }

    /**
     * Runs its body once: the null check on the publisher adapter stops a repeated call from
     * rebuilding the grid or adding a second click listener.
     */
    private fun init() {
        if (publisherFastAdapter == null) {
            modePublisher = true
            gridLayoutManager = GridLayoutManager(applicationContext, 3, LinearLayoutManager.VERTICAL, false)
            publisherFastAdapter = FastItemAdapter()
            findViewById<RecyclerView>(R.id.rvPublisher)?.layoutManager = gridLayoutManager
            findViewById<RecyclerView>(R.id.rvPublisher)?.adapter = publisherFastAdapter
            findViewById<RecyclerView>(R.id.rvPublisher)?.visibility = View.VISIBLE
            // A tap stores the publisher so its offers can be reloaded later, then requests those
            // offers; returning true marks the click as handled.
            publisherFastAdapter?.withOnClickListener { _, _, item, _ ->
                currentPublisher = item?.mPublisher
                mPresenter?.onGetProductOffersByPublisherId(item?.mPublisher?.objectId)
                true
            }
        }
    }

    /**
     * With a publisher id from the intent, the grid stays empty and offers are requested directly
     * for each publisher whose objectId matches, and no match leaves the screen unchanged. For
     * example, an intent id "abc" matching one publisher sets currentPublisher and sends one
     * request. Without an id, the grid is cleared and refilled.
     */
    override fun onGetPublishers(publishers: List<Publisher>) {
        super.onGetPublishers(publishers)

        publisher = intent?.getStringExtra("publisher")
        if (publisher != null) {
            for (mPublisher in publishers) {
                if (publisher == mPublisher.objectId) {
                    currentPublisher = mPublisher
                    mPresenter?.onGetProductOffersByPublisherId(mPublisher.objectId)
                }
            }
        } else {
            publisherFastAdapter?.clear()
            for (publisher in publishers) {
                publisherFastAdapter?.add(PublisherItem(publisher, applicationContext))
            }
            publisherFastAdapter?.notifyAdapterDataSetChanged()
        }

    }

    /**
     * Switches to offer mode. The offer adapter, its click listener and the list layout are built
     * on the first call only; later calls reuse them and only replace the items.
     */
    @SuppressLint("RestrictedApi")
    override fun updateProductOffers(productOffers: List<ExternalOffer>?) {
        super.updateProductOffers(productOffers)
        modePublisher = false
        if (offerFastAdapter == null) {
            offerFastAdapter = FastItemAdapter()
            linearLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
            findViewById<RecyclerView>(R.id.rvProductOffers)?.layoutManager = linearLayoutManager
            // Builds the details intent from the tapped offer: the image URL only when present,
            // the transition name, the lower-cased product id, the object id and the purchase
            // flag. The tapped item must have a bound holder with an image view and a transition
            // name, because the !! operators throw otherwise.
            offerFastAdapter?.withOnClickListener { _, _, item, _ ->
                val intent = Intent(this, DetailsProductActivity::class.java)
                val transitionName = ViewCompat.getTransitionName(item?.mHolder?.mIvProduct!!)
                val mUrl = item?.mProduct?.picture?.url
                if (mUrl != null) {
                    intent.putExtra("EXTRA_IMAGE_TRANSITION_URL", mUrl)
                }
                intent.putExtra("EXTRA_IMAGE_TRANSITION_NAME", transitionName)
                intent.putExtra("PRODUCT", item?.mProduct?.productId?.toLowerCase())
                intent.putExtra("OBJECTID", item?.mProduct?.objectId)
                intent.putExtra("isPurchased", item?.mProduct?.isPurchased as Serializable?)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, item!!.mHolder!!.mIvProduct!!, transitionName!!)
                // Request code 42 is matched in onActivityResult to reload the offers.
                this.startActivityForResult(intent, 42, options.toBundle())

                true
            }
        }

        // The grid is hidden and the list shown before the list is filled, so an empty or null
        // result still shows an empty list.
        findViewById<RecyclerView>(R.id.rvPublisher)?.visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvProductOffers)?.visibility = View.VISIBLE
        offerFastAdapter?.clear()
        if (productOffers != null) {
            for (productOffer in productOffers) {
                messageLog.error("updateProductOffers : " + productOffer.title)
                offerFastAdapter?.add(ProductOfferItem(productOffer, applicationContext))
            }
        }

        // The layout manager and adapter are set again on every call. The first call needs this,
        // because the adapter was not attached to the list when it was built above.
        findViewById<RecyclerView>(R.id.rvProductOffers)?.layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvProductOffers)?.adapter = offerFastAdapter
        offerFastAdapter?.notifyAdapterDataSetChanged()


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // returning from the product details screen: reload the offers of the current publisher
        if (requestCode == 42) {
            modePublisher = false
            // Ignores resultCode, so offers reload after any return from details; with no current
            // publisher, a null id is passed.
            mPresenter?.onGetProductOffersByPublisherId(currentPublisher?.objectId)
        }
    }


    /**
     * Releases the shared billing processor when this screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (InAppPurchaseManager.bp != null) {
            InAppPurchaseManager.bp?.release()
        }
    }

    /**
     * Closes the shop once a purchase is reported.
     */
    override fun onProductBought() {
        super.onProductBought()
        finish()
    }

    /**
     * From the offer list, back returns to the publisher grid only when the screen was opened
     * without a publisher id; otherwise, and from the grid, it leaves the screen. For example, if
     * the screen was opened with a publisher id and shows its offers, back closes the screen
     * instead of showing the empty grid.
     */
    override fun onBackPressed() {
        if (!modePublisher && publisher == null) {
            findViewById<RecyclerView>(R.id.rvProductOffers)?.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvPublisher)?.visibility = View.VISIBLE
            modePublisher = true
        } else {
            super.onBackPressed()
            finish()
        }

    }
}
