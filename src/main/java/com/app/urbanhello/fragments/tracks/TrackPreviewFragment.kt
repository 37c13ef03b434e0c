/*
 * Shows the sleep summary for the currently selected device: a chart of its newest noise log, a
 * sleep score, bed time, wake-up time and duration, and a random tip. Control starts in
 * onViewCreated, which registers for EventBus events and calls checkIfAllowLogs. That either shows
 * the opt-in panel or saves a push_logs command, waits, then runs getTips and fetchNoiseLog.
 * fetchNoiseLog downloads the log's noise, light and temperature files and its sleep info into one
 * Track, and hands it through listener to setupMustRecentChart, which fills the chart and calls
 * updateScore. The Parse query, currentTrack and the session's track list are shared state,
 * cleared or cancelled on device change, stop and destroy.
 */
package com.app.urbanhello.fragments.tracks

import android.annotation.SuppressLint
import android.animation.Animator
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StrictMode
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import butterknife.ButterKnife

import com.app.urbanhello.R
import com.app.urbanhello.activities.LandscapeChartActivity
import com.app.urbanhello.activities.main.MainActivity
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.events.TrackEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.managers.ChartManager
import com.app.urbanhello.models.NoiseLog
import com.app.urbanhello.models.SleepInfo
import com.app.urbanhello.models.Tips
import com.app.urbanhello.models.Track
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MessageLog
import com.app.urbanhello.utils.MyButton
import com.app.urbanhello.utils.MyTextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineData
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseQuery
import com.parse.ParseUser
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import me.tankery.lib.circularseekbar.CircularSeekBar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Extends RFragment, whose shown uses here are mSessionManager, messageLog and stopLoadingDialog.
 * The hosting activity must be a MainActivity, because several methods cast activity to it without
 * checking.
 */
class TrackPreviewFragment : RFragment() {

    private var mainView: View? = null
    /**
     * Replaced by a fresh list at the start of every fetchNoiseLog run.
     */
    private var trackList = ArrayList<Track>()
    /**
     * Set only by getInstance; no other shown code reads it.
     */
    var mainChartIndex: Int = 0
    private var chartManager: ChartManager? = null
    private var numberOfLogs: Int = 0

    /**
     * Index into the session track list of the track on screen. It is set from the history result
     * and sent to the history screen as "pos".
     */
    private var currentTrackPos: Int = 0
    /**
     * Track on screen. fetchNoiseLog sets it once sleep info is resolved, onRemiSelected clears
     * it, and onSleepInfoTrackSet compares its noise log id with incoming tracks.
     */
    var currentTrack: Track? = null
    /**
     * Kept so onStop and onDestroy can cancel a fetch still in flight.
     */
    private var query: ParseQuery<NoiseLog>? = null

    /**
     * The session track list is reset and the activity's right button hidden. The button stays
     * hidden until setupMustRecentChart shows it again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageLog = MessageLog(Companion.tag)
        chartManager = ChartManager(activity)
        messageLog.error("onCreate")
        mSessionManager?.setsTracksList(null)
        this.activity?.let {
            (it as MainActivity).hideRightButton()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mainView = inflater.inflate(R.layout.fragment_track_preview, container, false)

        // Binds ButterKnife targets to the inflated view; the code below looks every view up with
        // findViewById instead.
        ButterKnife.bind(this, mainView!!)

        return mainView
    }

    /**
     * Registration is guarded so a recreated view does not register twice; onDestroyView
     * unregisters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        checkIfAllowLogs()
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  ACTION Method
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    internal fun checkIfAllowLogs() {
        // The opt-in button's listener is set on every call. Its save callback runs
        // checkIfAllowLogs again, so the screen reloads once sending logs is switched on.
        val button = requireView()?.findViewById<MyButton>(R.id.btnEnableLogs)
        button?.setOnClickListener {
            mSessionManager?.currentRemiUser?.dontSendLogs = false
            mSessionManager?.currentRemiUser?.saveInBackground {
                messageLog.error("setOnClickListener saveInBackground dontSendLogs false : " + mSessionManager?.currentRemiUser!!.name)
                checkIfAllowLogs()
            }
        }
        (requireView()?.findViewById<ConstraintLayout>(R.id.lyEnableLogs))?.visibility = View.GONE

        // A null flag counts as allowed. Only an explicit true shows the opt-in panel, hides the
        // right button and returns before any loading starts.
        if (mSessionManager?.currentRemiUser?.dontSendLogs != null && mSessionManager?.currentRemiUser!!.dontSendLogs!!) {
            setColor(requireView()?.findViewById(R.id.lyEnableLogs))
            (requireView()?.findViewById<ConstraintLayout>(R.id.lyEnableLogs))?.visibility = View.VISIBLE
            activity?.let {
                (it as MainActivity).hideRightButton()
            }
            return
        }

        (requireView()?.findViewById<ConstraintLayout>(R.id.lyEnableLogs))?.visibility = View.GONE

//        Init view
        getLastLogs()
        (requireView()?.findViewById<LineChart>(R.id.chart))?.visibility = View.INVISIBLE
        (requireView()?.findViewById<ConstraintLayout>(R.id.ly_lg))?.visibility = View.INVISIBLE


        // Both a real null and the literal text "null" for the name fall back to the generic
        // title.
        val name = mSessionManager?.currentRemiUser?.name
        if (name == null || mSessionManager?.currentRemiUser?.name == "null") {
            (requireView().findViewById<MyTextView>(R.id.myTextView3))?.text = getString(R.string.sleep_score2)
        } else {
            (requireView().findViewById<MyTextView>(R.id.myTextView3))?.text = "${getString(R.string.sleep_score)} ${mSessionManager?.currentRemiUser?.name}"

        }

        // Tapping the score ring only reacts when there is no positive score; a positive score
        // does nothing.
        requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar)?.setOnClickListener {
            messageLog.error("ly_score click score : ${currentTrack?.sleepInfo?.score}")

            // All four branches below pick the same message, so null, 0, -1 and any other
            // non-positive score read the same.
            if (currentTrack?.sleepInfo?.score == null || currentTrack?.sleepInfo?.score!! <= 0) {
                var strMessage: String?
                val count = currentTrack?.sleepInfo?.score
                if (count == null)
                    strMessage = getString(R.string.no_data_sleep_info)
                else if (count == 0)
                    strMessage = getString(R.string.no_data_sleep_info)
                else if (count == -1)
                    strMessage = getString(R.string.no_data_sleep_info)
                else {
                    strMessage = getString(R.string.no_data_sleep_info)
                }
                // The dialog's three listener methods are empty, so closing it only dismisses it.
                MyCustomAlert().build(activity)
                        .title("Information")
                        .content(strMessage)
                        .icon(R.drawable.ic_track_selected)
                        .boutonPositiveText(getString(R.string.action_close))
                        .setOnActionListener(object : MyCustomAlert.OnActionListener {
                            override fun onPositiveAction(dialog: Dialog?) {

                            }

                            override fun onNegativeAction(dialog: Dialog?) {

                            }

                            override fun onDismiss() {

                            }

                        })
                        .show()
            }
        }

//        Set view listener
        requireView()?.findViewById<ImageView>(R.id.btnShare)?.setOnClickListener({
            (requireView()?.findViewById<RelativeLayout>(R.id.ly_content))?.setBackgroundColor(mSessionManager!!.backgroundColor)
            // These layout changes style the screen for the capture. onActivityResult with request
            // code 345 reverts them when the share chooser returns.
            requireView()?.findViewById<View>(R.id.viewMargin)?.visibility = View.VISIBLE
            (requireView().findViewById<CardView>(R.id.ly_card_tips))?.visibility = View.GONE
            (requireView().findViewById<MyTextView>(R.id.tvShareTitle))?.visibility = View.VISIBLE
            val displayMetrics = resources.displayMetrics

            val layout = requireView().findViewById<RelativeLayout>(R.id.ly_content)
            // The content layout is measured and laid out at the full display size, so the bitmap
            // covers the whole screen area even where the view is scrolled or clipped.
            layout.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY))
            layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)

            // ARGB_8888 keeps full colour and alpha; the bitmap size equals the measured layout,
            // for example 1080 x 1920 on such a display.
            val bitmap = Bitmap.createBitmap(layout.measuredWidth, layout.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            layout.draw(canvas)
            prepareShareIntent(bitmap)
        })
    }

    /**
     * Resets any chart zoom or pan each time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        messageLog.error("onResumeTrackPreviewFragment")
        requireView().findViewById<LineChart>(R.id.chart)?.fitScreen()
    }

    /**
     * Runs from getLastLogs' delayed callback once the push command is saved. It starts the tips
     * query and the noise log fetch, which run independently.
     */
    internal fun initialization() {
        messageLog.error("initialization")
        getTips();
        fetchNoiseLog()
    }

    /**
     * Asks the server to compute the score of a Track, then refreshes its sleep info
     * @param track
     */
    fun getScore(track: Track?) {
        // Sends the track's noise log object id to a remote scoring endpoint as a JSON body such
        // as {"objectId":"abc"}. A null log gives the text "null" inside the quotes.
        messageLog.error("---- GET SCORE ----")
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val client = OkHttpClient()

        val str = "{\"objectId\":\"${track?.noiseLog?.objectId}\"}"

        val body = RequestBody.create(JSON, str)

        messageLog.error("body : $str")
        val request = Request.Builder().url("https://scores-api.example/scores")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .post(body)
                .build()

        // Replaces the thread policy with one that permits everything, for the whole thread it
        // runs on.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // enqueue runs the call off the calling thread; a failure is only logged and leaves the
        // track unchanged.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                messageLog.error("onFailure get Score : ${e?.message}")
            }

            // The response status and body are not read. Any reply leads to a refetch of the noise
            // log and then of its sleep info, which is where the server's score is picked up.
            override fun onResponse(call: Call?, response: Response?) {
                track?.noiseLog?.fetchInBackground(GetCallback<NoiseLog> { noiseLog, parseException ->
                    track?.noiseLog = noiseLog
                    // Chained inside the first callback, so the sleep info comes from the freshly
                    // fetched noise log.
                    track?.noiseLog?.sleepInfo?.fetchInBackground(GetCallback<SleepInfo> { sleepInfo, parseException ->
                        track?.sleepInfo = sleepInfo
                        if (sleepInfo != null) {
                            // updateScore switches to the UI thread itself, so calling it from
                            // this callback is fine.
                            updateScore(track!!)
                        } else {
                            if (parseException != null)
                                messageLog.error("SleepInfo not fetched: " + parseException.message + " objid : " + track?.sleepInfo?.objectId)
                        }
                    })
                })
            }

        })
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Inner Class
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------


    interface GetDataListener {
        fun onDone(track: Track)

        fun onGetLightData(data: ByteArray, track: Track)

        fun onGetNoiseData(data: ByteArray, track: Track)

        fun onGetTempData(data: ByteArray, track: Track)
    }


    /**
     * Collects the downloaded files into the Track. onDone is called by fetchNoiseLog's counter
     * once every part has reported.
     */
    val listener: GetDataListener = object : TrackPreviewFragment.GetDataListener {

        // The three data callbacks only store bytes on the track; nothing is drawn until onDone.
        override fun onGetNoiseData(data: ByteArray, track: Track) {
            track.setNoiseLogData(data)
            messageLog.error("onGetNoiseData")
        }

        override fun onGetLightData(data: ByteArray, track: Track) {
            track.setLightLogData(data)
            messageLog.error("onGetLightData")
        }

        override fun onGetTempData(data: ByteArray, track: Track) {
            track.setTempLogData(data)
            messageLog.error("onGetTempData")
        }

        override fun onDone(track: Track) {
            messageLog.error("onDone")
            // Chart building touches views, so it is posted to the UI thread, and only while an
            // activity is attached.
            activity?.runOnUiThread {
                setupMustRecentChart(track)
            }
        }
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Util Method
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A missing intent or extra gives index 0. A result code of 42 with a stored track list
        // selects that track and returns, skipping the share handling below.
        val chartIndex = data?.getIntExtra("chart", 0) ?: 0
        if (chartIndex >= 0 && resultCode == 42) {
            if (mSessionManager?.getsTracksList() != null) {
                activity?.runOnUiThread {
                    // The chart is redrawn from the session's copy of the chosen track. The index
                    // is not range-checked against the list size.
                    setupMustRecentChart(mSessionManager!!.getsTracksList()[chartIndex])
                }
                currentTrack = mSessionManager!!.getsTracksList()[chartIndex]
                currentTrackPos = chartIndex
                return
            }
        }
        // 345 is the request code used by prepareShareIntent. Its return restores the tips card,
        // hides the share title and margin, and puts back the transparent background.
        if (requestCode == 345) {
            (requireView().findViewById<CardView>(R.id.ly_card_tips))?.visibility = View.VISIBLE
            (requireView().findViewById<MyTextView>(R.id.tvShareTitle))?.visibility = View.GONE
            requireView().findViewById<View>(R.id.viewMargin)?.visibility = View.GONE
            (requireView()?.findViewById<RelativeLayout>(R.id.ly_content))?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.bpTransparent))
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Network Method
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private fun getTips() {
        // Loads every tip and shows one at random. Nothing happens when the list is empty, null,
        // or the view is gone.
        ParseQuery.getQuery(Tips::class.java).findInBackground(FindCallback { tips_list, e ->
            if (tips_list != null && tips_list.size > 0 && view != null) {
                val tvTip = requireView().findViewById<MyTextView>(R.id.tv_tips_content)
                if (tvTip != null) {
                    // Math.random() is in [0, 1), so with 5 tips the index is 0 to 4 and never out
                    // of range.
                    val tips = tips_list[(Math.random() * tips_list.size).toInt()]
                    tvTip.text = tips.getTip(Locale.getDefault().language)
                }
            }
        })
    }

    /**
     * Shares the screenshot through the system chooser and passes a read grant for the stream Uri.
     * It is started for a result so the screen can be restored under code 345.
     */
    private fun prepareShareIntent(bmp: Bitmap) {
        val bmpUri = getLocalBitmapUri(bmp)
        val waIntent = Intent(Intent.ACTION_SEND)
        waIntent.action = Intent.ACTION_SEND
        waIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_title))
        waIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
        waIntent.type = "image/*"
        waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A null Uri from getLocalBitmapUri is still placed in EXTRA_STREAM.
        startActivityForResult(Intent.createChooser(waIntent, "Share Opportunity"), 345)
    }

    /**
     * Writes the bitmap to the app's external pictures directory under a millisecond-stamped name,
     * so each share makes a new file. It returns null if the file cannot be opened.
     */
    private fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        val builder = StrictMode.VmPolicy.Builder()
        // Installs a VmPolicy built with no options, replacing whatever VM policy was set before
        // the file Uri below is created.
        StrictMode.setVmPolicy(builder.build())
        val file = File(activity?.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png")
        try {
            val out = FileOutputStream(file)
            // Quality 100 with JPEG compression; the file still gets the .png name built above.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)
            try {
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            bmpUri = Uri.fromFile(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return bmpUri
    }

    /**
     * Fetches the newest noise log for the selected device and builds one Track from it. The
     * loading indicator stays visible until setupMustRecentChart hides it.
     */
    private fun fetchNoiseLog() {
        requireView().findViewById<AVLoadingIndicatorView>(R.id.aiv)?.show()
        messageLog.error("fetchNoiseLog")
        // This reset happens before the device check, so an early return still leaves an empty
        // list.
        trackList = ArrayList()
        query = ParseQuery.getQuery(NoiseLog::class.java)
        val currentRemiUser = mSessionManager?.currentRemiUser
        // Without a device id there is nothing to query. A snackbar is shown only while the
        // fragment is attached.
        if (currentRemiUser?.objectId == null) {
            if (isAdded)
                Snackbar.make(requireView()!!.findViewById(R.id.ly_main), "No current REMI detected.", Snackbar.LENGTH_LONG).show()
            return
        }
        // The session list is cleared before the query.
        mSessionManager?.setsTracksList(ArrayList())
        // whereContains does a substring match on the "remi" field with the device's object id.
        // Descending timestamp with limit 1 keeps only the newest log.
        query?.whereContains("remi", mSessionManager?.currentRemiUser!!.objectId)
        query?.orderByDescending("timestamp")
        query?.limit = 1


        // Because && binds tighter than ||, the early exit covers an empty result list or any
        // error. A null list with no error falls through with currentLog null.
        query?.findInBackground(FindCallback { objects, parseException ->
            if (objects != null && objects.isEmpty() || parseException != null) {
                val ma = activity
                if (ma != null) {
                    if (!ma.isFinishing && isAdded) {
                        ma.runOnUiThread {
                            Snackbar.make(requireView()!!.findViewById(R.id.ly_main), getString(R.string.no_logs) + ". code : 1", Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
                return@FindCallback
            }
            // Only the first element is read, which is all the limit of 1 allows.
            var currentLog: NoiseLog? = null
            if (objects != null) currentLog = objects[0]

            // Reused in turn for the noise, light and temperature files. Each lambda parameter
            // named data shadows it, so the callbacks see their own bytes.
            var data: ParseFile?
            val trackToSend = Track(currentLog)
            // Counts what the chart waits for: the three downloads, the sleep info and the delay below.
            var pending = 5
            val ready = { if (--pending == 0) listener.onDone(trackToSend) }

            // A missing file becomes a one-byte placeholder and counts down at once. The counter
            // reaches zero the same way whether a part was downloaded or absent.
            data = currentLog?.noiseData
            if (data == null) {
                listener.onGetNoiseData(ByteArray(1), trackToSend)
                ready()
            } else
                data.getDataInBackground(GetDataCallback { data, e ->
                    if (e != null) messageLog.error("e : " + e.message)
                    if (e != null) messageLog.error("e : " + e.cause)
                    if (e != null) messageLog.error("e : " + e.code)
                    if (e != null) e.printStackTrace()


                    // Face data is parsed only in the noise callback, so it is attached once the
                    // noise download finishes.
                    val facePsm = currentLog?.faceDataPsm
                    var faceLogs: List<String>? = null
                    if (facePsm != null) {
                        // Kotlin's split keeps trailing empty strings, so "a b  " gives ["a", "b",
                        // "", ""].
                        faceLogs = facePsm.split(" ".toRegex(), 0).toTypedArray().map { it }
                        // Cuts after the last non-empty entry: ["a", "b", "", ""] has its last
                        // non-empty entry at index 1, giving subList(0, 2) = ["a", "b"]. An
                        // all-empty list gives index -1 and an empty list.
                        faceLogs = faceLogs.subList(0, faceLogs.indexOfLast { it.isNotEmpty() } + 1)
                    }

                    trackToSend.setFaceLogs(faceLogs)
                    if (data != null)
                        listener.onGetNoiseData(data, trackToSend)
                    ready()
                })

            data = currentLog?.lightData
            if (data == null) {
                listener.onGetLightData(ByteArray(1), trackToSend)
                ready()
            } else
                data?.getDataInBackground(GetDataCallback { data, e ->
                    if (data != null)
                        listener.onGetLightData(data, trackToSend)
                    ready()
                })

            data = currentLog?.tempData
            if (data == null) {
                listener.onGetTempData(ByteArray(1), trackToSend)
                ready()
            } else
                data.getDataInBackground(GetDataCallback { data, e ->
                    if (data != null)
                        listener.onGetTempData(data, trackToSend)
                    ready()
                })

            // Sleep info is fetched only when it has an id and a user is logged in. Otherwise the
            // track is published with no sleep info and updateScore shows dashes.
            if (currentLog?.sleepInfo?.objectId != null && ParseUser.getCurrentUser() != null) {
                currentLog?.sleepInfo?.fetchInBackground(GetCallback<SleepInfo> { sleepInfo, parseException ->

                    if (parseException == null) messageLog.error("sleepInfo")
                    trackToSend.setSleepInfo(sleepInfo)
                    this.currentTrack = trackToSend
                    ready()
                })
            } else {
                this.currentTrack = trackToSend
                ready()
            }


            // Hand the track over after a short delay
            // onDone fires 1400 ms after the query returns, or later, once the noise, light and
            // temperature downloads and the sleep info fetch have all called back, so the chart
            // is built from the data they brought.
            Handler().postDelayed({
                ready()
            }, 1400)
        })
    }


    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  Updating Methods
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    internal fun updateScore(track: Track) {
        // Every view change runs on the UI thread, so this can be called from network callbacks
        // such as getScore's.
        activity?.runOnUiThread {
            // No sleep info at all resets the four texts and the ring, and skips colouring and
            // time formatting.
            if (track.sleepInfo == null) {
                requireView().findViewById<MyTextView>(R.id.tv_wake_up_time)?.text = "--"
                requireView().findViewById<MyTextView>(R.id.tv_sleep_time)?.text = "--"
                requireView().findViewById<MyTextView>(R.id.tv_sleep_duration)?.text = "--"
                requireView().findViewById<MyTextView>(R.id.tv_score)?.text = "--"
                requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar)?.setProgress(0f)
                return@runOnUiThread
            }

            // A null or zero score shows dashes, but the time fields below are still filled.
            if (track.sleepInfo?.score == null || track.sleepInfo?.score == 0) {
                (requireView().findViewById<MyTextView>(R.id.tv_score))?.text = "--"
                requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar)?.setProgress(0f)
            } else {
                messageLog.error("set Score to view : " + track.sleepInfo?.score)
                requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar)?.setProgress(track.sleepInfo?.score!!.toFloat())
                (requireView().findViewById<MyTextView>(R.id.tv_score))?.text = track.sleepInfo?.score.toString()

                val score = track.sleepInfo?.score!!

                // Score bands: 0–30 red, 31–69 orange, 70–100 green. 45 gives orange and 85 green;
                // values above 100 or negative also fall to green.
                val color = when {
                    0 <= score && 30 >= score -> ContextCompat.getColor(context!!, R.color.material_color_red_300)
                    31 <= score && 69 >= score -> ContextCompat.getColor(context!!, R.color.material_color_orange_300)
                    70 <= score && 100 >= score -> ContextCompat.getColor(context!!, R.color.material_color_green_500)
                    else -> ContextCompat.getColor(context!!, R.color.material_color_green_500)
                }
                requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar)?.setCircleProgressColor(color)
                (requireView().findViewById<MyTextView>(R.id.tv_score))?.setTextColor(color)
            }

            // wakeUpTime is read as [hour, minute]. A null hour or a minute of -1 means no value;
            // for example [7, 5] formats through get12HourFormat.
            val wakeUpHour = track.sleepInfo?.wakeUpTime?.get(0)
            val wakeUpMin = track.sleepInfo?.wakeUpTime?.get(1)
            // Only the hour is checked for null; the minute is then unwrapped with !! below.
            if (wakeUpHour == null || wakeUpMin == -1) {
                requireView().findViewById<MyTextView>(R.id.tv_wake_up_time)?.text = "--"
            } else {
                if (track.sleepInfo?.wakeUpTime != null) {
                    requireView().findViewById<MyTextView>(R.id.tv_wake_up_time)?.text = get12HourFormat(wakeUpHour, wakeUpMin!!)
                }
            }

            val bedTimeHour = track.sleepInfo?.bedTime?.get(0)
            val bedTimeMin = track.sleepInfo?.bedTime?.get(1)
            if (bedTimeHour == null || bedTimeMin == -1) {
                requireView().findViewById<MyTextView>(R.id.tv_sleep_time)?.text = "--"
            } else {
                if (track.sleepInfo?.bedTime != null) {
                    requireView().findViewById<MyTextView>(R.id.tv_sleep_time)?.text = get12HourFormat(bedTimeHour, bedTimeMin!!)
                }
            }

            // sleepDuration is read as [hours, minutes]. [0, 0] shows dashes and [7, 30] shows
            // "7:30".
            if (track.sleepInfo?.sleepDuration?.get(0) == 0 && track.sleepInfo?.sleepDuration?.get(1) == 0) {
                requireView().findViewById<MyTextView>(R.id.tv_sleep_duration)?.text = "--"
            } else {
                if (track.sleepInfo?.sleepDuration != null) {
                    (requireView().findViewById<MyTextView>(R.id.tv_sleep_duration))?.text =
                            track.sleepInfo?.sleepDuration?.get(0).toString() + ":" + track.sleepInfo?.sleepDuration?.get(1)
                }
            }
        }
    }

    /**
     * Formats hour and minute per the device's 24-hour setting. The minute gets a leading zero
     * when below 10, and a negative minute is made positive first, so -5 gives "05".
     */
    private fun get12HourFormat(hourOfDay: Int, minuteOfHour: Int): String {
        var hours = hourOfDay
        val timeNotation: String

        var m = if (minuteOfHour < 0) minuteOfHour * -1 else minuteOfHour
        val minute = if (minuteOfHour < 10) "0" + m else "" + m

        // In 24-hour mode any "24" in the hour text becomes "0", so 24 shows as "0:05"; other
        // hours are printed as given.
        if (mSessionManager?.currentRemiUser?.hourFormat24!!) {
            timeNotation = ""
            return hours.toString().replace("24", "0") + ":" + minute
        } else {
            // 12 Hours Format
            if (hours > 12) {
                // Examples: 13 gives "1:05pm", 0 gives "12:05am", 12 gives "12:05pm", 9 gives
                // "9:05am".
                hours -= 12
                timeNotation = "pm"
            } else if (hours == 0) {
                hours = 12
                timeNotation = "am"
            } else if (hours == 12) {
                timeNotation = "pm"
            } else {
                timeNotation = "am"
            }
            return hours.toString() + ":" + minute + timeNotation
        }
    }

    /**
     * Builds and shows the chart for a track, then reveals the score, date, legend, tips and share
     * button. It does nothing but log when the fragment is no longer attached.
     */
    @SuppressLint("SetTextI18n")
    fun setupMustRecentChart(track: Track) {
        if (isAdded) {

            (activity as MainActivity).showRightButton()
            // The line data from ChartManager is also stored in the session as currentChart,
            // whether or not it has any entries.
            val lineData = chartManager?.setupLine(track)
            val data = LineData(lineData)

            mSessionManager?.currentChart = data

            // The chart is configured only when there is at least one entry and one data set;
            // otherwise it keeps its old contents.
            if (data.entryCount > 0 && data.dataSetCount > 0) {
                chartManager?.setupChart(data, requireView()?.findViewById(R.id.chart))
            }

            // Posted to the UI thread because onActivityResult and listener.onDone may reach this
            // from other threads.
            activity?.runOnUiThread {
//                animate date text into the layout
                (requireView().findViewById<MyTextView>(R.id.tv_chart_date))?.text = HelperMethods.dateYesterday(track.noiseLog.timeStamp).toString() + " - " + HelperMethods.dateNowToString(track.noiseLog.timeStamp).toString()
                if (null != requireView()?.findViewById<MyTextView>(R.id.tv_chart_date)) {
                    YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<MyTextView>(R.id.tv_chart_date))
                }

                // Score and times are refreshed here, so each chart change also updates the
                // summary.
                updateScore(track)

                // animate views inside the layout
                if (null != requireView().findViewById<ConstraintLayout>(R.id.ly_lg)) {
                    YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<ConstraintLayout>(R.id.ly_lg))
                    requireView().findViewById<ConstraintLayout>(R.id.ly_lg)?.visibility = View.VISIBLE
                }
                if (null != requireView().findViewById<LineChart>(R.id.chart)) {
                    YoYo.with(Techniques.FadeIn).playOn(requireView().findViewById<LineChart>(R.id.chart))
                    requireView().findViewById<LineChart>(R.id.chart)?.visibility = View.VISIBLE
                }

                // animate the tips layout
                if (null != requireView().findViewById<CardView>(R.id.ly_card_tips)) {
                    YoYo.with(Techniques.FadeIn).onEnd(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator?) {}
                    }).playOn(requireView().findViewById(R.id.ly_card_tips))

                    requireView().findViewById<CardView>(R.id.ly_card_tips)?.visibility = View.VISIBLE
                }

                // Hiding the loader and showing share here makes sharing available only after a
                // chart has been set up.
                requireView().findViewById<AVLoadingIndicatorView>(R.id.aiv)?.hide()
                requireView().findViewById<ImageView>(R.id.btnShare)?.visibility = View.VISIBLE

            }

        } else {
            messageLog.error("no Tracks")
        }

    }


    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  EVENT
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Subscribe
    fun onRemiSelected(event: RemiEvent) {

        // Switching device drops the current track and session list, then runs the whole opt-in
        // check and load again for the new device.
        mSessionManager?.currentRemiUser = event.remi
        activity?.let {
            (it as MainActivity).hideRightButton()
        }
        mSessionManager?.setsTracksList(null)
        this.currentTrack = null
        checkIfAllowLogs()

    }

    @Subscribe
    fun onSleepInfoTrackSet(track: Track) {
        // Only a track with the same noise log id as the one on screen updates the summary; events
        // for other tracks are ignored.
        if (track.noiseLog.objectId == currentTrack?.noiseLog?.objectId) {
            updateScore(track)
        }
    }

    @Subscribe
    fun onEventTrack(event: TrackEvent) {
        messageLog.error("onEventTrack")
        when (event.tag) {
            // Tag 3 opens the history screen at the current position. Request code 32 leads back
            // into onActivityResult, where a result code of 42 selects a track.
            3 -> {
                if (activity != null && !activity!!.isFinishing) {
                    val intent = Intent(activity, HistoryTrackActivity::class.java)
                    intent.putExtra("pos", currentTrackPos)
                    startActivityForResult(intent, 32)
                    Answers.getInstance().logCustom(CustomEvent("HistoryTrack"))

                }
            }
        }
    }

    @Subscribe
    fun onEventMessage(event: MessageEvent) {
        messageLog.error("onEventMessageMainTRack")
        when (event.state) {
            // State 0 closes the loading dialog.
            0 -> // Close Dialog Alert
                stopLoadingDialog(true)

            // State 18 opens the landscape chart, only while a device is selected and the fragment
            // is attached.
            18 -> if (mSessionManager?.currentRemiUser != null && activity != null && activity != null && isAdded) {

                Answers.getInstance().logCustom(CustomEvent("LandScape Mode"))
                val intent = Intent(activity, LandscapeChartActivity::class.java)
                startActivity(intent)

            }

        }

    }

    /**
     * Sends a push_logs command to the device record and then loads data. The tips card stays
     * hidden until setupMustRecentChart fades it in.
     */
    private fun getLastLogs() {
        messageLog.error("Pushing new logs")

        (requireView().findViewById<CardView>(R.id.ly_card_tips))?.visibility = View.INVISIBLE
        requireView().findViewById<AVLoadingIndicatorView>(R.id.aiv)?.show()
        // The suffix is a random integer 0 to 99, so successive commands usually carry different
        // values.
        mSessionManager?.currentRemiUser?.cmd = "push_logs:" + (Math.random() * 100).toInt()
        mSessionManager?.currentRemiUser?.saveInBackground {
            // Waits 2000 ms after the save completes before fetching tips and the latest noise
            // log, unless the tab's view is gone by then.
            Handler().postDelayed({
                messageLog.error("getLastLogs")
                if (view != null) initialization()
            }, 2000)

        }
    }

    override fun onPause() {
        super.onPause()
    }

    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  LifeCycle
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onDestroy() {
        // Clears the shared track list and cancels any pending log query, so a late query callback
        // does not fill a destroyed fragment.
        super.onDestroy()
        mSessionManager?.setsTracksList(null)
        query?.cancel()

    }

    /**
     * Unregistering here matches the registration in onViewCreated. Event handlers call
     * requireView, which would fail without a view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        messageLog.error("onDestroyViewTrackerView")
        mainView = null
        // The chart is cleared and redrawn empty before the manager is dropped. onCreate builds a
        // new manager when the fragment is recreated.
        chartManager?.getmChart()?.clear()
        chartManager?.getmChart()?.invalidate()
        chartManager = null

    }

    /**
     * The noise log query is cancelled on every stop, and the loading dialog closed through
     * stopLoadingDialog(false).
     */
    override fun onStop() {
        super.onStop()
        messageLog.error("onStop")
        query?.cancel()
        stopLoadingDialog(false)
    }

    /**
     * Holds the log tag used for messageLog and a factory for new instances.
     */
    companion object {

        private const val TAG = "TrackPreviewFragment"
        private val tag: String
            get() = TAG

        /**
         * Creates a fragment with mainChartIndex set; no arguments bundle is used, so the value is
         * not restored if the system recreates the fragment.
         */
        fun getInstance(index: Int): TrackPreviewFragment {
            val frag = TrackPreviewFragment()
            frag.mainChartIndex = index
            return frag
        }
    }
}
