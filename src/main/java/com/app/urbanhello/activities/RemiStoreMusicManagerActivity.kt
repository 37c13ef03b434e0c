/*
 * Lists the store offers the current user has bought as switches, one per offer, and lets them
 * block offers for the current Remi and save that choice. On creation the screen resets its state
 * and runs a two-stage lookup: first the user's Purchase records, then the ExternalOffer behind
 * each purchase. Each offer becomes a list item whose switch starts from the Remi's saved block
 * list. Toggling a switch edits the screen's own list of blocked offer ids. The sync button, or
 * going back after any toggle, asks for confirmation; on yes the list is written to the Remi user
 * and saved in the background.
 */
package com.app.urbanhello.activities

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.adapters.MusicManagerItem
import com.app.urbanhello.models.ExternalOffer
import com.app.urbanhello.models.Purchase
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback

/**
 * Each MusicManagerItem is built with this activity passed in, and toggles reach this activity
 * through onSwitchChanged.
 */
class RemiStoreMusicManagerActivity : RActivity(), MusicManagerItem.OnSwitchListener {

    /**
     * Stays true until any switch is toggled, even if it is later toggled back; onBackPressed
     * closes without asking only while it is true.
     */
    private var noChange = true

    var purchaseQuery: ParseQuery<Purchase>? = null
    /**
     * This field is overwritten for every purchase, so it holds only the query for the last
     * purchase handled.
     */
    var externalOfferQuery: ParseQuery<ExternalOffer>? = null
    /**
     * Object ids of blocked offers. It is null until onCreate creates the list.
     */
    var notAllowedOffer: ArrayList<String>? = null

    /**
     * Switching on removes the offer's id and switching off adds it once. For example, with [a,
     * b], switching b off leaves [a, b] and switching a on gives [b].
     */
    override fun onSwitchChanged(item: MusicManagerItem, state: Boolean) {
        noChange = false
        messageLog.error("onSwitchChanged : " + state)
        messageLog.error("notAllowedOffer1 : " + notAllowedOffer)
        if (state) {
            val objectId = item.mOffer?.objectId
            if(notAllowedOffer != null && objectId != null)
                notAllowedOffer?.remove(objectId)
        } else {
            val objectId = item.mOffer?.objectId
            // The non-null assertion relies on onCreate having created the list before any item
            // can report a toggle.
            if(objectId != null && !notAllowedOffer!!.contains(objectId))
                notAllowedOffer?.add(objectId)
        }
        messageLog.error("notAllowedOffer2 : " + notAllowedOffer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music_manager)
        setColor()
        setColor(R.id.appBar)

        noChange = true
        // A fresh list on each creation, so nothing carries over from an earlier visit.
        notAllowedOffer = ArrayList()
        getOwnerPurchase()

        val btnSync = findViewById<CardView>(R.id.btnSyncOffer)
        btnSync?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                saveChanges(false)
            }
        })
    }

    /**
     * The offer queries run independently, one per purchase. Items from all of their callbacks
     * collect in one shared adapter, so the list fills in as the answers arrive.
     */
    private fun getOwnerPurchase() {
        val fastAdapter = FastItemAdapter<MusicManagerItem>()
        val rvPlaylist = findViewById<RecyclerView>(R.id.rvMusicManager)
        rvPlaylist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        purchaseQuery = ParseQuery.getQuery(Purchase::class.java)
        purchaseQuery?.whereContains("user", ParseUser.getCurrentUser()?.objectId)
        purchaseQuery?.findInBackground(object: FindCallback<Purchase> {
            override fun done(purchases: MutableList<Purchase>?, e: ParseException?) {
                if (purchases != null) {
                    for (purchase in purchases) {
                        externalOfferQuery = ParseQuery.getQuery(ExternalOffer::class.java)
                        // The offer is looked up by the object id of the offer recorded on the
                        // purchase.
                        externalOfferQuery?.whereContains("objectId", purchase?.offer?.objectId)
                        externalOfferQuery?.findInBackground(object : FindCallback<ExternalOffer> {
                            override fun done(offers: MutableList<ExternalOffer>?, e: ParseException?) {
                                if (offers != null) {
                                    for (offer in offers) {
                                        val currentRemiUser = mSessionManager?.currentRemiUser
                                        // An offer is only added while a current Remi user exists,
                                        // so without one the list stays empty.
                                        if (currentRemiUser != null) {
                                            if (currentRemiUser.notAllowedOffers != null) {
                                                notAllowedOffer?.clear()
                                                // Replaces the screen's list with the Remi's saved
                                                // one for every offer handled. When nothing is
                                                // saved, the list keeps its current contents.
                                                notAllowedOffer?.addAll(currentRemiUser.notAllowedOffers!!)
                                            }
                                            // An offer is switched on unless the Remi blocks it
                                            val switchState = !notAllowedOffer!!.contains(offer?.objectId)
                                            fastAdapter.add(MusicManagerItem(offer, switchState, this@RemiStoreMusicManagerActivity, applicationContext))
                                        }
                                    }
                                }
                                // Runs at the end of each offer callback, so the same adapter is
                                // attached again every time. The list can show after the first
                                // answer.
                                rvPlaylist.adapter = fastAdapter
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * The confirmation dialog is built on the UI thread. Yes saves the block list, and No closes
     * the screen without saving the toggles.
     */
    private fun saveChanges(finish: Boolean) {
        runOnUiThread {
            MaterialDialog.Builder(this)
                    .title(getString(R.string.synch))
                    .content(getString(R.string.sync_content))
                    .positiveText(getString(R.string.action_yes))
                    .negativeText(getString(R.string.action_no))
                    .onPositive { _, _ ->
                        // An empty block list is saved as null rather than as an empty list; the
                        // screen keeps its own list for further switches and syncs.
                        mSessionManager?.currentRemiUser?.notAllowedOffers = if (notAllowedOffer!!.isEmpty()) null else notAllowedOffer
                        // Marks the Remi as needing its offers synced, together with the new block
                        // list.
                        mSessionManager?.currentRemiUser?.mustSyncOffers = true
                        mSessionManager?.currentRemiUser?.saveInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {
                                // A failed save keeps the screen open with its changes, so the
                                // user can sync again.
                                if (e != null) {
                                    MaterialDialog.Builder(this@RemiStoreMusicManagerActivity)
                                            .title(getString(R.string.error_occured))
                                            .content(getString(R.string.error_occured_retry))
                                            .positiveText(getString(R.string.action_close))
                                            .show()
                                    return
                                }
                                // Shown only after a successful save.
                                MaterialDialog.Builder(this@RemiStoreMusicManagerActivity)
                                        .title(getString(R.string.remi_busy_title))
                                        .content(getString(R.string.remi_busy_content))
                                        .positiveText(getString(R.string.action_close))
                                        .onPositive { _, _ ->
                                           finish()
                                        }
                                        .dismissListener(object: DialogInterface.OnDismissListener {
                                            // Dismissing the busy dialog in any way also closes
                                            // the screen, as the close button does.
                                            override fun onDismiss(dialog: DialogInterface?) {
                                                finish()
                                            }
                                        })
                                        .show()
                            }
                        })
                    }
                    .onNegative { _, _ ->
                        finish()
                    }
                    .show()
        }
    }

    /**
     * Going back with no toggles just closes the screen. After any toggle it asks whether to sync
     * first.
     */
    override fun onBackPressed() {
        if (noChange)
            finish()
        else
            saveChanges(true)
    }
}
