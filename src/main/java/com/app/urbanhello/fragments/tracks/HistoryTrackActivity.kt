/*
 * Shows the current user's noise logs from Parse as a list of chart rows, newest first. onCreate
 * either reuses the track list cached in the session manager or queries up to 60 logs, wraps each
 * in a Track and passes it to getTraksData, which chains the downloads and reports back through
 * OnGetData. Reported tracks collect in newTrackList; a 5-second timer publishes what has arrived,
 * and the report that completes the set publishes the full list and sets isFisnished so later
 * reports are ignored. Tapping a row finishes with that row's position as the result, and getScore
 * posts a log id to a scoring service, then refetches the log and its sleep info to refresh one
 * row.
 */
package com.app.urbanhello.fragments.tracks

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.app.urbanhello.R
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.adapters.ChartItem
import com.app.urbanhello.models.NoiseLog
import com.app.urbanhello.models.SleepInfo
import com.app.urbanhello.models.Track
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ParseQuery

import kotlinx.android.synthetic.main.fragment_history_track.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import java.io.IOException

class HistoryTrackActivity : RActivity() {

    /**
     * Created once in initTracks and cleared and nulled in onDestroy; its rows are always rebuilt
     * from the session-cached list by updateRv.
     */
    private var mFastAdapter: FastItemAdapter<ChartItem>? = null
    private var query: ParseQuery<NoiseLog>? = null
    /**
     * Gets one Track per log returned by the query; it is set to null in onDestroy, after which
     * the ?. calls on it do nothing.
     */
    var trackList: ArrayList<Track>? = ArrayList()
    /**
     * Tracks in the order their data finished loading; it is reset when the query returns, then
     * sorted and stored in the session manager.
     */
    var newTrackList: ArrayList<Track?>? = ArrayList()
    /**
     * Row index from the "pos" extra, 0 when absent; updateRv scrolls to it after every refill.
     */
    private var currentPos = 0
    /**
     * Set only when every log has reported; from then on the timer publishes nothing and further
     * reports return at once.
     */
    var isFisnished = false
    var rapport = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_history_track)
        query = ParseQuery.getQuery(NoiseLog::class.java)
        // Without a current user's objectId nothing is loaded and the back arrow gets no listener.
        if (mSessionManager.currentRemiUser?.objectId != null) {
            isFisnished = false
            messageLog.error("onCreateHistory")
            aiv?.show()
            setColor()
            initTracks()
            // Read before any updateRv call, so the first refill already scrolls to the requested
            // row.
            currentPos = intent.getIntExtra("pos", 0)
            // The cache counts as missing when it is null or empty; a non-empty cache is shown as
            // is, with no query.
            if (mSessionManager.getsTracksList() == null || mSessionManager.getsTracksList()!!.size == 0) {

                mSessionManager.setsTracksList(arrayListOf())
                messageLog.error("getNoiselogs")
                // Matches logs whose "remi" field contains the user's objectId, newest timestamp
                // first, at most 60 of them.
                query?.whereContains("remi", mSessionManager.currentRemiUser!!.objectId)
                query?.orderByDescending("timestamp")
                query?.limit = 60

                query?.findInBackground(object : FindCallback<NoiseLog> {
                    override fun done(objects: MutableList<NoiseLog>?, e: ParseException?) {

                        // Counts reports for this query only; it is compared against the number of
                        // logs the query returned.
                        var count = 0
                        newTrackList = arrayListOf()
                        // After 5 seconds, show the tracks loaded so far if not all have arrived,
                        // an empty list when there are no logs or the query failed
                        Handler().postDelayed({
                            // A track still counts as loaded when its data failed; it is reported
                            // with that channel empty.
                            if (!isFisnished) {
                                newTrackList?.sortBy { it?.noiseLog?.timeStamp }
                                newTrackList?.reverse()
                                mSessionManager.setsTracksList(newTrackList)
                                updateRv()
                                aiv?.hide()
                            }

                        },5000)
                        // With null objects nothing is added, so no callback runs and the
                        // objects!! check below is never reached.
                        objects?.forEach {
                            trackList?.add(Track(it))
                        }
                        trackList?.forEach {
                            getTraksData(it, object : OnGetData {
                                override fun onGetData(track: Track?) {
                                    if(isFisnished)
                                    {
                                        return
                                    }
                                    // getTraksData reports each log once, so this counts tracks.
                                    count++
                                    newTrackList?.add(track)
                                    // With 60 logs the 60th report publishes; reports can arrive
                                    // in any order, which is why the list is sorted here rather
                                    // than kept in query order.
                                    if (count == objects!!.size) {
                                       isFisnished = true
                                        messageLog.error("got all tracks")
                                        // Sort ascending, then reverse, to get newest first.
                                        newTrackList?.sortBy { it?.noiseLog?.timeStamp }
                                        newTrackList?.reverse()
                                        mSessionManager.setsTracksList(newTrackList)
                                        updateRv()
                                        aiv?.hide()
                                    }
                                }
                            })
                        }




                    }
                })
            } else {
                messageLog.error("go updateRv")
                updateRv()
            }

            iv_back?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                    overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out)
                }
            })
        }
    }

    /**
     * Implemented inline in onCreate, which counts its calls to know when every log is done.
     */
    interface OnGetData {
        fun onGetData(track: Track?)
    }

    /**
     * Loads noise, then face, light and temperature data, then sleep info, each step only after
     * the one before has finished, and reports the track once. A missing file gives its channel
     * the tracker tab's one-byte placeholder; a failed download leaves the channel empty. A null
     * noiseLog reports an empty Track and loads nothing.
     */
    fun getTraksData(track: Track, onGetData: OnGetData) {

        val noiseLog = track?.noiseLog
        val onNoise = object : GetDataCallback {
            override fun done(data: ByteArray?, e: ParseException?) {
                if (data != null && e == null) {
                    track.setNoiseLogData(data)
                }
                // Face data is read from a space-separated string on the log rather than
                // downloaded; trailing empty pieces are dropped, so "3 5 2 " gives ["3","5","2"],
                // while a double space inside still yields an empty entry.
                var facePsmSplit: List<String>? = null
                var faceDataPsm = noiseLog?.faceDataPsm
                if (faceDataPsm != null) {
                    facePsmSplit = faceDataPsm.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                }
                // Stays null when the log has no face string.
                track?.faceLogs = facePsmSplit

                val onLight = object : GetDataCallback {
                    override fun done(data: ByteArray?, e: ParseException?) {
                        if (data != null && e == null) {
                            track?.setLightLogData(data)
                        }

                        val onTemp = object : GetDataCallback {
                            override fun done(data: ByteArray?, e: ParseException?) {
                                if (data != null && e == null) {
                                    track?.setTempLogData(data)
                                }

                                // A log with no linked sleep info is reported at once, without a
                                // fetch.
                                if (noiseLog?.sleepInfo?.objectId == null) {
                                    onGetData.onGetData(track)
                                } else {
                                    noiseLog?.sleepInfo?.fetchInBackground<SleepInfo>(object : GetCallback<SleepInfo> {
                                        override fun done(d: SleepInfo?, e: ParseException?) {
                                            // Assigned even when the fetch failed, so sleepInfo
                                            // can be null on a reported track.
                                            track.sleepInfo = d
                                            onGetData.onGetData(track)
                                        }
                                    })
                                }

                            }
                        }
                        // The Elvis branch calls the callback directly when there is no
                        // temperature file, so the chain still reaches the report.
                        noiseLog?.tempData?.getDataInBackground(onTemp) ?: onTemp.done(ByteArray(1), null)
                    }
                }
                noiseLog?.lightData?.getDataInBackground(onLight) ?: onLight.done(ByteArray(1), null)
            }
        }
        if (noiseLog == null) {
            onGetData.onGetData(Track())
        } else noiseLog.noiseData?.getDataInBackground(onNoise) ?: onNoise.done(ByteArray(1), null)


    }


    /**
     * Refills the adapter from the cached list, so a full list that arrives after the 5-second
     * fallback replaces the rows shown, not doubles them.
     */
    fun updateRv() {
        mFastAdapter?.clear()
        if (mSessionManager.getsTracksList() != null && mSessionManager.getsTracksList()!!.size > 0) {
            // One ChartItem per cached track, keeping the cached newest-first order.
            for (i in 0 until (mSessionManager.getsTracksList()!!.size)) {

                mFastAdapter?.add(ChartItem(applicationContext, mSessionManager.getsTracksList()?.get(i)))

            }
            // With an empty cache the adapter stays cleared and hiding the spinner is left to the
            // caller.
            aiv?.hide()
        }
        rv_charts?.scrollToPosition(currentPos)
    }

    /**
     * Sends the row's log objectId to the scoring service and, once any response arrives, reloads
     * that log and its sleep info into the same row.
     */
    fun getScore(item: ChartItem?) {
        val track = item?.mTrack
        messageLog.error("getScore")


        val JSON = MediaType.parse("application/json; charset=utf-8")
        val client = OkHttpClient()
        // The body is built by string concatenation, so a missing objectId is sent as the text
        // null.
        val bodyRequest = "{\"objectId\":\"" + track?.noiseLog?.objectId + "\"}"
        val body = RequestBody.create(JSON, bodyRequest)
        messageLog.error("body : " + bodyRequest)
        val request = Request.Builder()
                .url("http://api.example/scores")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .post(body)
                .build()


        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                messageLog.error("onFailure get Score")
                messageLog.error("excp :  " + e?.message.toString())
            }

            // Runs for any HTTP status and does not read the body; it only triggers the refetch of
            // the log.
            override fun onResponse(call: Call?, response: Response?) {
                track?.noiseLog?.fetchInBackground(object : GetCallback<NoiseLog> {
                    override fun done(ob: NoiseLog?, e: ParseException?) {
                        // Replaces the track's log with the fetched copy, which is null if the
                        // fetch failed.
                        track?.noiseLog = ob
                        val sleepInfo = track?.noiseLog?.sleepInfo

                        // Without linked sleep info the row is left as it was.
                        if (sleepInfo != null) {
                            sleepInfo.fetchInBackground(object : GetCallback<SleepInfo> {
                                override fun done(ob: SleepInfo?, e: ParseException?) {
                                    track?.sleepInfo = ob
                                    if (ob != null) {
                                        if (item != null) {
                                            // The refreshed track is put back on the item before
                                            // updateItem redraws it.
                                            item.mTrack = track
                                        }
                                        item?.updateItem()

                                    } else {
                                        messageLog.error("error after getScore sleepInfo not fetched : " + e?.message.toString())
                                    }


                                }
                            })
                        }

                    }
                })


            }
        })


    }


    private fun initTracks() {
        if (mFastAdapter == null) {
            mFastAdapter = FastItemAdapter<ChartItem>()
            val mLayoutManager = LinearLayoutManager(applicationContext,
                    LinearLayoutManager.VERTICAL, false)
            rv_charts?.layoutManager = mLayoutManager
            rv_charts?.setNestedScrollingEnabled(false)
            rv_charts?.setAdapter(mFastAdapter)
            rv_charts?.setItemViewCacheSize(5)
            rv_charts?.isDrawingCacheEnabled = true
            rv_charts?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
            // Only set up when the adapter is first created, so the listener is attached once.
            mFastAdapter!!.withOnClickListener(object : OnClickListener<ChartItem> {
                override fun onClick(v: View?, adapter: IAdapter<ChartItem>, item: ChartItem, position: Int): Boolean {

                    var intent = Intent()
                    // Returns the tapped position under "chart" with result code 42, for the
                    // caller to open that chart.
                    intent.putExtra("chart", position)
                    setResult(42, intent)
                    finish()
                    overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out)
                    return false
                }

            })
        } else {
            // A second call reuses the existing adapter and layout and only drops its rows.
            mFastAdapter!!.clear()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the track list, rows and click listener so the adapter holds no reference back to
        // this activity.
        trackList = null
        mFastAdapter?.clear()
        mFastAdapter?.withOnClickListener(null)
        mFastAdapter = null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Plays the same slide-out as the back arrow.
        overridePendingTransition(R.anim.anim_nothing, R.anim.slide_out)
    }

    override fun onStart() {
        super.onStart()


    }
}
