/*
 * Shows one shop product, lets the user buy it through the billing processor kept in
 * InAppPurchaseManager, and plays free samples of its tracks. onCreate reads the intent extras,
 * styles the screen and replaces the shared BillingProcessor with one that reports to this
 * activity. When billing is ready, onBillingInitialized gives the processor to ShopPresenter and
 * asks for the product; the presenter answers through onGetByIdProductOffer, which fills the views
 * and requests the tracks for onGetExternalMusics. A purchase goes from buyProduct through
 * onActivityResult to onProductPurchased, which records a Purchase in Parse. One MediaPlayer and
 * the currentItem row are shared by all sample taps and by the player callbacks.
 */
package com.app.urbanhello.activities.shop

import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.app.urbanhello.R
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.adapters.ExternalMusicOfferITem
import com.app.urbanhello.managers.InAppPurchaseManager
import com.app.urbanhello.models.ExternalMusic
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Publisher
import com.app.urbanhello.models.Purchase
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class DetailsProductActivity : RActivity(), BillingProcessor.IBillingHandler, IShopView, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Row whose sample was last started or stopped; starting another sample clears this row's
     * playing flag first, and onCompletion resets it.
     */
    var currentItem: ExternalMusicOfferITem? = null

    /**
     * Lower-cased when read from the extras, then used both for the purchase flow and for the
     * presenter lookup.
     */
    private var productId: String?=null
    private var objectId:String?=null
    /**
     * Single player shared by every row; created in onCreate, listeners attached in onStart and
     * removed in onStop, released in onDestroy.
     */
    var mediaPlayer:MediaPlayer? = null
    /**
     * Stays null until the first onGetExternalMusics, and that null check makes the track list get
     * built only once.
     */
    var notfreeSampleFastAdapter: FastItemAdapter<ExternalMusicOfferITem>?= null
    /**
     * Overwritten from the "isPurchased" extra, which reads as false when the key is absent; while
     * true, both buy controls show an information dialog instead of buying.
     */
    private var isPurchased:Boolean = true
    private var mPresenter:ShopPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_product)
        mPresenter = ShopPresenter(this, this)
        // The enter transition waits for the product image; both Picasso callbacks resume it, so a
        // failed load still lets the screen appear.
        supportPostponeEnterTransition()
        mediaPlayer = MediaPlayer()
        // The root layout takes the session's background colour, the navigation bar a darker shade
        // (factor 0.7) and the status bar the colour at factor 1.
        mSessionManager?.apply {
            backgroundColor
            findViewById<CoordinatorLayout>(R.id.ly_main).setBackgroundColor(backgroundColor)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.navigationBarColor = HelperMethods.manipulateColor(backgroundColor, 0.7f)
                window.statusBarColor = HelperMethods.manipulateColor(backgroundColor, 1f)
            }
        }
        // Extras must be present: every read below dereferences this bundle without a null check.
        val bundle = intent.extras;

         if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The transition name has to match the one set by the launching screen for the shared
            // image to animate between them.
            val imageTransition = bundle.getString("EXTRA_IMAGE_TRANSITION_NAME")
            val imageUrl = bundle.getString("EXTRA_IMAGE_TRANSITION_URL")
            findViewById<ImageView>(R.id.ivProduct).apply {
                transitionName = imageTransition
            }
            Picasso.with(this).load(imageUrl).noFade().into(findViewById<ImageView>(R.id.ivProduct),
                object: Callback{
                    override fun onSuccess() {
                        supportStartPostponedEnterTransition()
                    }

                    override fun onError() {
                        supportStartPostponedEnterTransition()
                    }
                })
        }

        productId = bundle.getString("PRODUCT")?.toLowerCase()
        objectId = bundle.getString("OBJECTID")
        isPurchased = bundle.getBoolean("isPurchased")
        messageLog.error("productId :$productId")
        // The button and the price text act the same; the extra lower-casing here changes nothing
        // because productId is already lower-case.
        findViewById<FloatingActionButton>(R.id.fab)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if (isPurchased) MaterialDialog.Builder(this@DetailsProductActivity)
                        .title("Information")
                        .content(getString(R.string.already_purchased))
                        .positiveText(getString(R.string.action_close))
                        .show()
                else {
                    buyProduct(productId?.toLowerCase())
                }
            }
        })
        findViewById<MyTextView>(R.id.tvPrice)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                if (isPurchased) MaterialDialog.Builder(this@DetailsProductActivity)
                        .title("Information")
                        .content(getString(R.string.already_purchased))
                        .positiveText(getString(R.string.action_close))
                        .show()
                else {
                    buyProduct(productId)
                }
            }
        })
        // Any earlier processor is released before a new one is stored, because this activity
        // becomes the handler; initialize later triggers onBillingInitialized.
        InAppPurchaseManager.bp?.release()
        InAppPurchaseManager.bp = BillingProcessor(getApplicationContext(), InAppPurchaseManager.pubLicence, this)
        InAppPurchaseManager.bp?.initialize()
    }
    override fun onStart() {
        super.onStart()
        // Listeners are attached on every start because onStop removes them.
        mediaPlayer?.setOnPreparedListener(this)
        mediaPlayer?.setOnCompletionListener(this)
        mediaPlayer?.setOnErrorListener(this)
    }
    /**
     * Runs after the billing processor accepts the result passed on in onActivityResult.
     */
    override fun onProductPurchased(productId:String, details: TransactionDetails?) {
        Log.e("DetailsProductActivity", "onProductPurchased : $productId")
        val query = ParseQuery.getQuery(ExternalOffer::class.java)
        // Case-insensitive regex match, unanchored, so an offer whose productId merely contains
        // the purchased id also matches; only the first result is used.
        query?.whereMatches("productId","($productId)","i")
        query?.findInBackground(object: FindCallback<ExternalOffer> {
            override fun done(objects: MutableList<ExternalOffer>, e: ParseException?) {
                var externaloffer:ExternalOffer? =null
                if( objects.size>0){
                    externaloffer = objects.first()
                }
                Log.e("DetailsProductActivity","offer : ${externaloffer?.productId}")
                // An empty result or a current user that isn't a User leads to the error dialog
                // with code 10 and saves nothing.
                if(ParseUser.getCurrentUser() is User&&  externaloffer!=null) {
                    val mPurchase = Purchase(externaloffer, ParseUser.getCurrentUser() as User?)
                    // The callback consumes the purchase and shows the dialog whether or not the
                    // save reported an error.
                    mPurchase.saveInBackground(object: SaveCallback{
                        override fun done(e: ParseException?) {
                            Log.e("Interactor", "onProductBought")
                            // Consuming lets the billing service sell this id again.
                            InAppPurchaseManager.bp?.consumePurchase(productId.toLowerCase())
                            // The dialog can't be cancelled or dismissed by touching outside, so
                            // only its button closes it, which also ends the activity.
                            MaterialDialog.Builder(this@DetailsProductActivity)
                                    .title(getString(R.string.purchase_finalized))
                                    .content(getString(R.string.dowloading_purchase))
                                    .positiveText(getString(R.string.action_close))
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                                        override fun onClick(m: MaterialDialog, e: DialogAction) {
                                            finish()
                                        }
                                    }).show()
                        }
                    })
                }else{
                    MaterialDialog.Builder(this@DetailsProductActivity)
                            .title("Error")
                            .content("An error happen.\ncode : 10")
                            .positiveText(getString(R.string.action_close))
                            .show()
                }
            }
        })
    }
    /**
     * Starts the billing flow; its outcome comes back through onActivityResult and then
     * onProductPurchased or onBillingError.
     */
    fun buyProduct(productId:String?) {
        Log.e("DetailsProductActivity", "buyProduct : $productId")
        InAppPurchaseManager.bp?.purchase(this, productId)
    }
    override fun onBillingInitialized() {
        Log.e("DetailsProductActivity", "onBillingInitialized : " + InAppPurchaseManager.bp?.isInitialized)
        // The presenter must have the processor before the product request, so it is set first.
        mPresenter?.setBp( InAppPurchaseManager.bp)
        mPresenter?.getProductById(objectId,productId)
    }

    override fun onPurchaseHistoryRestored() {

    }

    private fun isAlreadyPurchase() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Log.e("DetailsProductActivity", "error biling : $errorCode")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The processor returns true when the result belonged to the billing flow; only other
        // results reach the superclass. The processor must be non-null here.
        if(  !InAppPurchaseManager.bp?.handleActivityResult(requestCode, resultCode, data)!!) {
            super.onActivityResult(requestCode, resultCode, data)
            messageLog.error("onActivityResult")
        }
    }
    override fun onBackPressed() {
        // Calls finish directly instead of the default back handling.
        finish()
    }

    override fun onGetByIdProductOffer(productOffer: ExternalOffer?){
        super.onGetByIdProductOffer(productOffer)
        messageLog.error("onGetByIdProductOffer : ${productOffer?.title}")
        findViewById<MyTextView>(R.id.tvTitle)?.apply {
                // The title drops a fixed suffix before display; a null offer leaves the fields
                // empty.
                text = productOffer?.title?.replace("(REMI - Babyphone, Sleep Trainer)","")
        }
        findViewById<MyTextView>(R.id.tvDescription)?.apply {
                text =productOffer?.content
        }
        findViewById<MyTextView>(R.id.tvPrice)?.apply {
                text =productOffer?.priceText
        }
        // Leads to onGetExternalMusics with this offer's tracks.
        mPresenter?.getExternalMusic(productOffer?.objectId)
    }

    override fun updateProductOffers(productsOffers: List<ExternalOffer>?) {
        super.updateProductOffers(productsOffers)
    }

    override fun onGetPublishers(publishers: List<Publisher>) {
        super.onGetPublishers(publishers)
    }

    override fun onGetExternalMusics(externalMusics: List<ExternalMusic>?) {
        super.onGetExternalMusics(externalMusics)
        if( notfreeSampleFastAdapter==null) {
            messageLog?.error("onGetExternalMusics")
            notfreeSampleFastAdapter = FastItemAdapter()
            val fastAdapter: FastItemAdapter<ExternalMusicOfferITem> = FastItemAdapter()
            val llm = LinearLayoutManager(applicationContext);
            findViewById<RecyclerView>(R.id.rvMusic)?.layoutManager = llm
            findViewById<RecyclerView>(R.id.rvMusic).adapter = notfreeSampleFastAdapter
            (externalMusics?.sortedWith(compareBy { it?.index }))?.forEach {
                if (it != null) notfreeSampleFastAdapter?.add(ExternalMusicOfferITem(it, applicationContext))
            }

            // set a click listener
            notfreeSampleFastAdapter?.withOnClickListener(object : OnClickListener<ExternalMusicOfferITem> {
                override fun onClick(v: View?, adapter: IAdapter<ExternalMusicOfferITem>, tem: ExternalMusicOfferITem, position: Int): Boolean {
                    messageLog?.error("withOnClickListener url : ${tem.mExternalMusic?.freeSampleUrl}")
                    if (tem.mExternalMusic?.freeSampleUrl.isNullOrEmpty()) return false
                    // The previous row loses its playing flag before the shared player is reused.
                    if (!tem.isPlaying && tem.mExternalMusic?.freeSampleUrl != null) {
                        currentItem?.apply {
                            if (isPlaying) {
                                isPlaying = false
                                update()
                            }
                        }
                        // A sample still preparing holds its data source too, so the player is
                        // reset whether it plays or not.
                        mediaPlayer?.reset()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mediaPlayer?.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        }
                        try {
                            var url = tem.mExternalMusic!!.freeSampleUrl!!
                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                url = "http://${tem.mExternalMusic?.freeSampleUrl}"
                            messageLog?.error("url : $url")
                            mediaPlayer?.setDataSource(url)
                            // This listener replaces the activity's own onPrepared on the player;
                            // both only start playback.
                            mediaPlayer?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                                override fun onPrepared(mp: MediaPlayer?) {
                                    mediaPlayer?.start()
                                }
                            })
                            // Returns at once; playback begins only when preparation finishes.
                            mediaPlayer?.prepareAsync()
                        } catch (e: Throwable) {
                            messageLog.error("error:  ${e.message}")

                            MaterialDialog.Builder(this@DetailsProductActivity)
                                    .title(getString(R.string.error))
                                    .content("${e.message}")
                                    .positiveText(getString(R.string.action_close))
                                    .show()
                            // On failure the row is not marked playing and currentItem keeps its
                            // old value.
                            return true
                        }

                        // The row shows as playing while the sample is still preparing.
                        tem.isPlaying = true
                        tem.update()
                        currentItem = tem

                    } else {
                        // Tapping the playing row stops it and resets the player.
                        tem.isPlaying = false
                        tem.update()
                        mediaPlayer?.reset()
                        currentItem = tem
                    }
                    return false
                }
            })
            fastAdapter.notifyAdapterDataSetChanged()
            notfreeSampleFastAdapter?.notifyAdapterDataSetChanged()
        }
    }

    override fun onProductBought() {
        super.onProductBought()
        messageLog.error("DetailsProductActivity onProductBought")
    }

    override fun onStop() {
        super.onStop()
        // Only a playing player is reset here; removing the listeners keeps callbacks from
        // reaching the stopped screen until onStart attaches them again.
        if( mediaPlayer!=null && mediaPlayer!!.isPlaying)
            mediaPlayer?.reset()
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.setOnErrorListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After release the player cannot be used again, so it is released only in onDestroy.
        mediaPlayer?.release()
        currentItem = null
    }

    /**
     * Resets the player and clears the row's flag, so the next tap on it starts the sample again.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        currentItem?.apply {
            mediaPlayer?.reset()
            isPlaying = false
            update()
        }
    }
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer?.start()
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning false makes MediaPlayer call onCompletion after an error, which resets the
        // player and the current row.
        return false
    }

}
