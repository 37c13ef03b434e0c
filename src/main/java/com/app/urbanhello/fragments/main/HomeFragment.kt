/*
 * Shows a home screen for the current Remi held in the session manager: a face pager, a clock, a
 * temperature readout, a luminosity slider and a Wi-Fi status icon. onViewCreated asks
 * mParseManager for faces, and a FACES_LOADED RemiEvent then reaches onEventGetFaces, which runs
 * initialization to wire up those views. Live-query events later refresh the same views from a
 * newer Remi object. Every RemiEvent is delivered to all three RemiEvent subscribers, and each one
 * filters on its own fields. Events arrive only while the fragment is registered, which is from
 * onCreate or onResume until onPause.
 */
package com.app.urbanhello.fragments.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.urbanhello.R
import com.app.urbanhello.activities.main.MainActivity
import com.app.urbanhello.activities.shop.ShopActivity
import com.app.urbanhello.activities.wifiChecker.WifiCheckerActivity
import com.app.urbanhello.adapters.RemiFaceItemAdapter
import com.app.urbanhello.events.EventLiveQuery
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.fragments.ReviewDialog
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.Remi
import com.app.urbanhello.models.User
import com.app.urbanhello.utils.ChangeFont
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MessageLog
import com.app.urbanhello.utils.MyTextView
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.Calendar
import java.util.Locale
import java.util.Random

import kotlin.math.roundToInt

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HomeFragment : RFragment() {
    /**
     * Set once by initSeekBarListener, and it doubles as the flag that stops a second listener
     * being attached. onDestroyView clears it so the next view gets a fresh listener.
     */
    private var mOnProgressChangeListener: DiscreteSeekBar.OnProgressChangeListener? = null
    /**
     * Holds the Remi that was current when the fragment was created. The fetch callbacks compare
     * it by objectId to spot a switch to another Remi.
     */
    private var mCurrentRemi: Remi? = null
    /**
     * Created lazily by initClock and reused for every clock update. onDestroy clears its queue
     * before releasing it.
     */
    private var mHandler: Handler? = null

    /**
     * Adapter for the face ViewPager. It is rebuilt each time initRemiFaceChooser runs.
     */
    private var mRemiFaceChooseFastAdapter: RemiFaceItemAdapter? = null


    /**
     * Registers with EventBus here as well as in onResume, so events can arrive before the first
     * pause. The isRegistered check keeps a second registration from throwing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        messageLog = MessageLog(TAG)
        mCurrentRemi = mSessionManager.currentRemiUser
    }

    /**
     * Sets the image container's margins to 6% of screen width at the sides and 2% of screen
     * height at the top. For example, a 1080x1920 screen gives side margins of 64 px and a top
     * margin of 38 px.
     */
    fun resizeRemi() {
        val outMetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(outMetrics)

        val densityDpi = outMetrics.densityDpi
        val density = densityDpi / 160

        val params = (requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image).layoutParams) as ConstraintLayout.LayoutParams
        params.setMargins((outMetrics.widthPixels * 0.06).toInt(), (outMetrics.heightPixels * 0.02).toInt(), (outMetrics.widthPixels * 0.06).toInt(), 0)

        requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image)?.setLayoutParams(params)
        val vto = requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image)?.viewTreeObserver
        // The container's width is only known after layout, so the pager is sized inside a
        // global-layout callback. The callback removes itself after its first run, so the sizing
        // happens once.
        vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (requireView().findViewById<ViewPager>(R.id.rv_remi_face) != null
                        && requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image) != null) {
                    val layoutParams = requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.layoutParams

                    val measuredWidth = requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image).width

                    // Keeps the face pager square at 43% of the container width. For example, a
                    // 1000 px container gives a 430x430 pager.
                    val pxSize = (measuredWidth * 0.43).toInt()

                    layoutParams?.height = pxSize
                    layoutParams?.width = pxSize

                    requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.setLayoutParams(layoutParams)
                }
                requireView().findViewById<ConstraintLayout>(R.id.ly_remi_image)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main_home, container, false)
    }

    /**
     * Order matters here. getAllCurrentRemiProperties starts the face load whose event later
     * triggers initialization. The review and message dialogs are shown first, while the activity
     * is known to be attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (ParseUser.getCurrentUser() as? User)?.fetchInBackground<User>()

        resizeRemi()

        showAskForReviewUserDialog()

        if (mSessionManager.currentRemiUser != null) {
            mSessionManager.currentRemiUser.saveInBackground()
        }

        checkMessageForUserExist()
        getAllCurrentRemiProperties()

        if (activity != null) {
            // The shop button is shown when the user is a debug user or the session's remiStore
            // flag is true. Otherwise it is removed from layout with GONE.
            if ((ParseUser.getCurrentUser() as? User)?.debugUser!! || mSessionManager?.remiStore == true) {
                (requireView().findViewById<ImageView>(R.id.btnShop))?.visibility = View.VISIBLE
            } else {
                (requireView().findViewById<ImageView>(R.id.btnShop))?.visibility = View.GONE
            }

            (requireView().findViewById<ImageView>(R.id.iv_remi_base)).setColorFilter(ContextCompat.getColor(activity!!, R.color.white))

            (requireView().findViewById<ImageView>(R.id.btnShop))?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(activity, ShopActivity::class.java))
                }
            })

            (requireView().findViewById<ImageView>(R.id.iv_no_wifi))?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(activity, WifiCheckerActivity::class.java))
                }
            })
        }

        // Looks up installations whose "user" field equals the current user's objectId. The
        // results go to OnViewCreatedFindCallback.
        val query = ParseQuery.getQuery<ParseInstallation>(ParseInstallation::class.java)
        query?.whereEqualTo("user", ParseUser.getCurrentUser().objectId)
        query.findInBackground(OnViewCreatedFindCallback)
    }

    /**
     * Makes the readout visible even when no Remi is loaded, in which case its text is left
     * unchanged. Otherwise the raw value becomes Celsius as (temp - 50) / 5, rounded. For example,
     * 150 gives 20°C, or 68°F when the user's tempFormat is true.
     */
    private fun setTemp() {
        requireView().findViewById<MyTextView>(R.id.tv_remi_connected_id)?.visibility = View.VISIBLE
        if (mSessionManager.currentRemiUser != null) {
            val currentRemi = mSessionManager.currentRemiUser
            var temp = currentRemi!!.temperature
            var changedTemp = ((temp!! - 50) / 5f).roundToInt()
            if ((ParseUser.getCurrentUser() as? User)?.tempFormat!!) {
                var fahrenheit = (1.80 * changedTemp) + 32
                requireView().findViewById<MyTextView>(R.id.tv_remi_connected_id)?.text = "${fahrenheit.roundToInt()}°F"
            } else {
                requireView().findViewById<MyTextView>(R.id.tv_remi_connected_id)?.text = "${changedTemp}°C"
            }
        }
    }

    /**
     * Shows the ReviewDialog only when the user's shouldRate is true and the
     * "btnRatingDontShowAgain" shared preference is not set. HomeFragmentAskForReviewListener
     * receives the dialog's actions.
     */
    private fun showAskForReviewUserDialog() {
        messageLog.error("(ParseUser.getCurrentUser() as User).shouldRate : " + (ParseUser.getCurrentUser() as User).shouldRate)
        if (activity != null && !activity!!.isFinishing && ParseUser.getCurrentUser() != null) {
            if ((ParseUser.getCurrentUser() as User).shouldRate
                    && !HelperMethods.getValueSharedPref(activity, "btnRatingDontShowAgain")) {
                ReviewDialog().show(activity!!, HomeFragmentAskForReviewListener(this))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        messageLog.error("onStart")
    }

    /**
     * Views may only be touched on the main thread, so the update is posted through runOnUiThread.
     * The checks are in priority order: an rssi below -75 shows the weak-signal icon even when the
     * Remi is online, an offline Remi shows the Wi-Fi-off icon, and otherwise the icon is hidden
     * but keeps its space.
     */
    private fun checkRssi() {
        if (mSessionManager?.currentRemiUser == null)
            return

        activity?.runOnUiThread(Runnable {
            if (activity != null && !activity!!.isFinishing) {
                if (mSessionManager?.currentRemiUser?.rssi!! < -75) {
                    requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.iv_wifi_signal))
                    requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.visibility = View.VISIBLE
                } else if (!mSessionManager?.currentRemiUser?.online!!) {
                    requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_signal_wifi_off_white_24dp))
                    requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.visibility = View.INVISIBLE
                }
            }
        })
    }

    @Subscribe
    fun onEventTimeout(event: MessageEvent) {
        // Only state 0 counts as a timeout. The handler calls startCountDownTimer with 10000 and
        // then asks for the Remi data again, which leads to initialization once faces load.
        if (event.state == 0) {
            messageLog.error("timeout")
            startCountDownTimer(10000)
            getAllCurrentRemiProperties()
        }
    }

    /**
     * Once faces are loaded, the loading page is hidden and the views are set up. If either the
     * stored Remi or the session Remi is missing, the user's currentRemi is fetched first and the
     * same setup runs in the callback. If the fetched Remi differs from mCurrentRemi, the
     * properties are requested again and mCurrentRemi follows the switch.
     */
    private fun initialization() {
        if (activity != null && isAdded) {
            messageLog.error("hideLoadingPage")
            (activity as MainActivity).hideLoadingPage()
        }

        if (mCurrentRemi == null || mSessionManager.currentRemiUser == null) {
            messageLog.error("initializationHome remi is null")
            (ParseUser.getCurrentUser() as? User)?.currentRemi?.fetchInBackground(object : GetCallback<Remi> {
                override fun done(fetchRemi: Remi?, e: ParseException?) {

                    if (fetchRemi != null) {
                        mSessionManager?.currentRemiUser = fetchRemi
                        if (mCurrentRemi != null && mSessionManager.currentRemiUser != null && mCurrentRemi?.objectId != mSessionManager.currentRemiUser.objectId) {
                            getAllCurrentRemiProperties()
                            mCurrentRemi = mSessionManager.currentRemiUser
                        }

                        if (mSessionManager.currentRemiUser != null) {
                            setTemp()
                            isRemiOnline()
                            initRemiFaceChooser()
                            updateRemiFace()
                            initClock()
                            initSeekBarListener()
                            updateRemiProperties()
                            stopCountDownTimer()
                        }
                    }
                }

            })

        } else {
            // The setup order is significant: initRemiFaceChooser must install the adapter before
            // updateRemiFace can select a page. stopCountDownTimer runs last, once everything has
            // been set up.
            setTemp()
            isRemiOnline()
            initRemiFaceChooser()
            updateRemiFace()
            initClock()
            initSeekBarListener()
            updateRemiProperties()
            stopCountDownTimer()
        }
    }

    /**
     * Refetches the session Remi in the background. IsRemiOnlineCallback handles the result.
     */
    private fun isRemiOnline() {
        if (mSessionManager.currentRemiUser != null)
            mSessionManager.currentRemiUser.fetchInBackground(IsRemiOnlineCallback)
    }

    /**
     * Selects the pager page whose face has the same objectId as the Remi's face. Scrolling is
     * turned off, so the page jumps instead of animating. Nothing changes if no face matches.
     */
    private fun updateRemiFace() {
        if (mSessionManager.faceList != null && mSessionManager.currentRemiUser?.face != null) {
            for (face in mSessionManager.faceList!!) {
                if (face.objectId == mSessionManager.currentRemiUser?.face?.objectId) {
                    requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.setCurrentItem(mSessionManager.faceList.indexOf(face), false)
                }
            }
        }
    }

    /**
     * Applies the numeric font to the clock, then sets the slider from the Remi's luminosity when
     * it is not null.
     */
    private fun updateRemiProperties() {
        if (activity != null) {
            val clock = requireView().findViewById<MyTextView>(R.id.tv_clock)
            val newFont = ChangeFont.returnNewFont(activity, "NumericFont.ttf")
            clock.setTypeface(newFont)
        }
        mSessionManager.currentRemiUser?.name
        var luminosity = mSessionManager.currentRemiUser?.luminosity
        if (luminosity != null) {
            requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity)?.progress = luminosity
        }
    }

    /**
     * Proceeds when there is no usable activity or the device is online. In that case it empties
     * an existing face list and asks mParseManager for faces again. When offline, it replaces any
     * open dialog with a non-cancelable one whose retry button calls this method again, so the
     * user can only leave it by retrying.
     */
    private fun getAllCurrentRemiProperties() {
        if (activity == null || activity!!.isFinishing || HelperMethods.isOnline(activity)) {
            messageLog.error("getAllCurrentRemiProperties")
            mSessionManager.faceList?.let { mSessionManager.setListFaces(ArrayList()) }
            mParseManager.getFaces()
        } else {
            dismissSimpleDialog()
            materialDialog = MaterialDialog.Builder(context!!).title(R.string.dialog_title_no_connection).content(R.string.error_no_connection)
                    .positiveText(getString(R.string.action_retry))
                    .onPositive(object : MaterialDialog.SingleButtonCallback {
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            dialog.dismiss()
                            getAllCurrentRemiProperties()
                        }
                    }).cancelable(false).show()
        }
    }

    /*
     * EventBus Implementation
     */

    @Subscribe
    fun onEventRemiSelected(remi: RemiEvent) {
        // Switches the session to the chosen Remi. It sets currentRemi on the user object without
        // saving the user here, then saves the Remi with a "get_status:" command whose suffix is a
        // random number from 0 to 99. RemiSelectedSaveCallback receives the result of that save.
        if (remi.state == RemiEvent.REMI_SELECTED) {
            mSessionManager.isSwitching = true
            messageLog.error("RemiSelected")
            ParseUser.getCurrentUser().put("currentRemi", remi.remi)
            mSessionManager.currentRemiUser = remi.remi
            mSessionManager.currentRemiUser.cmd = "get_status:" + Random().nextInt(100)
            mSessionManager.currentRemiUser?.saveInBackground(RemiSelectedSaveCallback(this))
        }
    }

    /**
     * This subscriber also receives RemiSelected and paired-list events, so it acts only on
     * FACES_LOADED with a non-null list. It dedupes, sorts with FaceIndexComparator, and then runs
     * initialization.
     */
    @Subscribe
    fun onEventGetFaces(event: RemiEvent) {
        messageLog.error("onEventGetFacesHome")
        if (event.state == RemiEvent.FACES_LOADED && event.faceList != null) {
            // keep only the first face for each objectId
            SessionManager.getInstance().setListFaces(event.faceList.distinctBy { it.objectId })
            SessionManager.getInstance().faceList?.sortWith(FaceIndexComparator())
            mSessionManager?.faceList?.forEach {
                messageLog.error("face : ${it?.objectId}")
            }
            initialization()
        } else {
            messageLog.error("listFace is null")
        }
    }

    /**
     * Acts only on events that carry a Remi list and no single Remi. It stores the list in the
     * session, clears any existing face list and starts a new face load.
     */
    @Subscribe
    fun onEventGetAllRemiPaired(event: RemiEvent) {
        if (event.remiList != null && event.remi == null) {
            event.remiList?.forEach {
                messageLog.error("remi : ${it.name}")
            }
            mSessionManager.remiList = event.remiList
            mSessionManager.faceList?.let { mSessionManager.setListFaces(ArrayList()) }
            mParseManager.getFaces()

        }
    }

    @Subscribe
    fun onEventLiveQuery(event: EventLiveQuery) {
        // An update is applied only when the event's Remi is the session's current Remi and that
        // Remi is also the user's currentRemi pointer. This means updates for other Remis, or
        // updates that arrive mid-switch, are ignored.
        if (event.remi != null) {
            if (mSessionManager?.currentRemiUser?.objectId != null && event.remi?.objectId == mSessionManager?.currentRemiUser?.objectId) {
                if (mSessionManager?.currentRemiUser?.objectId == ParseUser.getCurrentUser()?.getParseObject("currentRemi")?.objectId) {

                    mSessionManager.currentRemiUser = event.remi
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            checkRssi()
                            setTemp()
                            updateRemiFace()

                            // Falls back to 1 when the Remi has no luminosity. The light image's
                            // alpha follows the slider as progress / 100, so a value of 40 gives
                            // an alpha of 0.4.
                            var luminosity = mSessionManager?.currentRemiUser?.luminosity ?: 1
                            requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity)?.progress = luminosity
                            requireView().findViewById<ImageView>(R.id.iv_remi_light)?.alpha = requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity).progress / 100f
                        }
                    })

                }
            }
        }
    }

    /**
     * Returns without any change until the face list exists. Otherwise it builds a new adapter
     * over the session list, selects the Remi's current face and adds a RemiFacePageListener.
     */
    fun initRemiFaceChooser() {
        mSessionManager.faceList
        if (mSessionManager == null || mSessionManager.faceList == null) {
            messageLog.error("mRemiFaceChooseFastAdapterHome != null")
            return
        }

        mRemiFaceChooseFastAdapter = RemiFaceItemAdapter(activity!!, mSessionManager.faceList!!)

        requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.setAdapter(mRemiFaceChooseFastAdapter)
        updateRemiFace()

        requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.addOnPageChangeListener(RemiFacePageListener(this))
    }

    /**
     * Reads the local hour and minute and formats them with the Remi's hourFormat24 setting. The
     * method then posts itself again after 60000 ms, so each call keeps the clock running until
     * onDestroy clears the handler.
     */
    private fun initClock() {
        if (mHandler == null) {
            mHandler = Handler()
        }
        val calendar = Calendar.getInstance(Locale.getDefault())
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        if (mSessionManager.currentRemiUser != null) {
            requireView().findViewById<MyTextView>(R.id.time_indicator)?.visibility = View.INVISIBLE
            val time = mSessionManager.currentRemiUser?.hourFormat24?.let { HelperMethods.getFormatedTime(it, hourOfDay, minute) }

            // The suffix check ignores case. For example, "7:05pm" shows "PM" in the indicator and
            // "7:05" on the clock. When the time has no am or pm suffix, the indicator stays
            // invisible.
            if (time?.endsWith("am", true) == true) {
                requireView().findViewById<MyTextView>(R.id.time_indicator)?.visibility = View.VISIBLE
                requireView().findViewById<MyTextView>(R.id.time_indicator)?.text = "AM"
            }
            if (time?.endsWith("pm", true) == true) {
                requireView().findViewById<MyTextView>(R.id.time_indicator)?.visibility = View.VISIBLE
                requireView().findViewById<MyTextView>(R.id.time_indicator)?.text = "PM"
            }

            // Only lowercase "am" and "pm" are removed, because the ignoreCase argument is false.
            val finalTime = time?.replace("am", "", false)?.replace("pm", "", false)

            requireView().findViewById<MyTextView>(R.id.tv_clock)?.text = finalTime
        }

        val updateTimeTask = object : Runnable {
            override fun run() {
                initClock()
            }
        }
        mHandler?.postDelayed(updateTimeTask, 60000)
    }

    /**
     * Runs its body only while no listener is set. It first syncs the slider to the Remi's
     * luminosity and the light image's alpha to the slider, then attaches a SeekBarListener bound
     * to this fragment.
     */
    private fun initSeekBarListener() {
        if (mOnProgressChangeListener == null) {
            if (mSessionManager.currentRemiUser != null) {
                requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity)?.progress = mSessionManager.currentRemiUser.luminosity
                requireView().findViewById<ImageView>(R.id.iv_remi_light)?.visibility = View.VISIBLE
            }
            if (requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity) != null
                    && requireView().findViewById<ImageView>(R.id.iv_remi_light) != null) {
                requireView().findViewById<ImageView>(R.id.iv_remi_light)?.alpha = requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity)?.progress?.div(100f)!!
            }


            mOnProgressChangeListener = SeekBarListener(this)
            requireView().findViewById<DiscreteSeekBar>(R.id.sb_home_luminosity)?.setOnProgressChangeListener(mOnProgressChangeListener)
        }
    }

    /**
     * Shows an alert only when the user has a non-empty message. CheckMessageForUserExistListener
     * gets the user so it can act on the close action.
     */
    private fun checkMessageForUserExist() {
        if (ParseUser.getCurrentUser() != null) {
            val user = ParseUser.getCurrentUser() as User
            if (user.message != null && user.message!!.length > 0) {
                MyCustomAlert()
                        .build(activity)
                        .title(getString(R.string.alert_important_message))
                        .content(user.message)
                        .icon(R.drawable.ic_warning_black_24dp)
                        .boutonPositiveText(getString(R.string.action_close))
                        .setOnActionListener(CheckMessageForUserExistListener(user))
                        .show()
            }
        }
    }

    /**
     * Unregistering here means events posted while the fragment is paused are not delivered to it.
     * onResume registers again.
     */
    override fun onPause() {
        super.onPause()
        messageLog.error("onPause")
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Detaches the adapter and the Wi-Fi click listener from the old view. Clearing
     * mOnProgressChangeListener lets initSeekBarListener attach one to the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopCountDownTimer()

        requireView().findViewById<ViewPager>(R.id.rv_remi_face)?.setAdapter(null)
        mOnProgressChangeListener = null

        requireView().findViewById<ImageView>(R.id.iv_no_wifi)?.setOnClickListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        messageLog.error("onDestroyFragment")
        mOnProgressChangeListener = null
        mCurrentRemi = null
        // stop the pending clock updates before dropping the handler
        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null

    }

    /**
     * Re-registers for events and refreshes the status views. When a session Remi exists, it gets
     * a new "get_status:" command and is set as the user's currentRemi, and both objects are saved
     * in the background. When there is no session Remi, the user's currentRemi is fetched and the
     * same refresh runs in the callback.
     */
    override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        if (mSessionManager != null && mSessionManager.currentRemiUser != null) {

            mSessionManager?.currentRemiUser?.cmd = "get_status:" + Random().nextInt(100)


            if (mSessionManager?.currentRemiUser != null) {
                checkRssi()
                setTemp()
                initClock()
                (ParseUser.getCurrentUser() as? User)?.currentRemi = mSessionManager?.currentRemiUser
                (ParseUser.getCurrentUser() as? User)?.saveInBackground()
                mSessionManager?.currentRemiUser?.saveInBackground()
            }
        } else {

            (ParseUser.getCurrentUser() as? User)?.currentRemi?.fetchInBackground(object : GetCallback<Remi> {
                override fun done(fetchRemi: Remi?, e: ParseException?) {

                    if (fetchRemi != null) {
                        mSessionManager?.currentRemiUser = fetchRemi
                        // Requests the properties again if the fetched Remi is not the one stored
                        // at creation.
                        if (mCurrentRemi != null && mSessionManager?.currentRemiUser != null && mCurrentRemi?.objectId != mSessionManager?.currentRemiUser?.objectId) {
                            getAllCurrentRemiProperties()
                            mCurrentRemi = mSessionManager?.currentRemiUser

                        }

                        if (mSessionManager?.currentRemiUser != null) {
                            checkRssi()
                            setTemp()
                            initClock()
                        }
                    }
                }

            })


        }
    }
}
