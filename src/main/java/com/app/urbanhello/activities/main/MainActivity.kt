/*
 * Hosts the main screen: it shows a loading overlay, loads the signed-in Parse user and the Remi
 * objects listed on that user, then installs the top and bottom bar fragments and swaps the
 * central fragment as bottom-bar events arrive over EventBus. Control runs onCreate, then
 * fetchRemis, then initHomeFragment, then initFragments and loadFragment. ActivityNewSetup is
 * started with request 123 whenever no Remi can be chosen, and fetchRemis runs again when it
 * returns. Shared state lives in mSessionManager (user, Remi list, current Remi, config flags) and
 * in mCurrentFragmentPos, which decides what the two action icons do. The EventBus registration
 * made in onCreate or onRestart is undone in onDestroy, which also stops the babyphone services.
 */
package com.app.urbanhello.activities.main

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.app.remiandroidappv2.events.EventBottomBar
import com.app.urbanhello.BuildConfig
import com.app.urbanhello.R
import com.app.urbanhello.activities.ActivityNewSetup
import com.app.urbanhello.activities.AuthenticationActivity
import com.app.urbanhello.activities.RActivity
import com.app.urbanhello.activities.SettingsActivity
import com.app.urbanhello.activities.shop.ShopActivity
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.events.TrackEvent
import com.app.urbanhello.fragments.BottomBarFragment
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.fragments.TopNavBarFragment
import com.app.urbanhello.fragments.main.BabyphoneFragment
import com.app.urbanhello.fragments.main.EventMainFragment
import com.app.urbanhello.fragments.main.HomeFragment
import com.app.urbanhello.fragments.main.musicPlayer.MusicFolderFragment
import com.app.urbanhello.fragments.tracks.TrackPreviewFragment
import com.app.urbanhello.models.AppVersion
import com.app.urbanhello.models.MyParseInstallation
import com.app.urbanhello.models.Remi
import com.app.urbanhello.models.User
import com.app.urbanhello.services.BabyphoneManagerService
import com.app.urbanhello.services.BackgroundBabyphoneService
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.HomeTutorial
import com.app.urbanhello.utils.MessageLog
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.parse.ConfigCallback
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseConfig
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

class MainActivity : RActivity() {
    /**
     * Tab ids compared against EventBottomBar.btn and mCurrentFragmentPos; BABYPHONE_FRAGMENT is 0
     * and the others run 1 to 4, so every id is distinct.
     */
    private val TRACKER_FRAGMENT = 1
    private val HOME_FRAGMENT = 2
    private var BABYPHONE_FRAGMENT = 0
    private val ALARM_FRAGMENT = 3
    private val MUSIC_FRAGMENT = 4

    /**
     * Only onEventBottomBar changes this; both action-icon click handlers in listeners branch on
     * it, so it must match the tab the user last picked.
     */
    private var mCurrentFragmentPos = HOME_FRAGMENT
    /**
     * Set by loadFragment only once the fragment transaction has been committed.
     */
    private var tempFragId = HOME_FRAGMENT
    private var mCurrentFragment: RFragment? = null
    var topBarFragment: TopNavBarFragment? = null
    var bottomBarFragment: BottomBarFragment? = null
    private var parseQuery: ParseQuery<Remi>? = null
    var myParseInstallation: MyParseInstallation? = null
    var homeTutorial: HomeTutorial? = null
    var h: Handler? = null

    val topBarInstance: TopNavBarFragment?
        get() = topBarFragment

    /**
     * The loading overlay stays up from here until hideLoadingPage runs, and the content is only
     * built after fetchRemis finds a Remi.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registration must happen before any bottom-bar or Remi event can be posted; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this)
        messageLog = MessageLog("MainActivity")
        val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(4337)
        // Made visible first so the screen has a cover while the user and Remis load in the
        // background.
        showLoadingPage()

        fetchRemis()

        listeners()

        //PUSH PART
        myParseInstallation = ParseInstallation.getCurrentInstallation() as MyParseInstallation
        myParseInstallation?.setGCMSenderID("YOUR_GCM_SENDER_ID")
        // Both this line and the user lines below cast the current user to User, which throws if
        // no user is signed in, so this screen needs an active session.
        myParseInstallation?.setUser(ParseUser.getCurrentUser() as User)

        //Build.VERSION_CODES.N = 24
        val locale: Locale?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration holds a locale list and the first entry is the
            // preferred one; older versions expose a single locale.
            locale = resources.configuration.locales[0]
        } else {
            locale = resources.configuration.locale
        }
        (ParseUser.getCurrentUser() as User).timezone = TimeZone.getDefault().id
        (ParseUser.getCurrentUser() as User).language = locale?.language?.toLowerCase()
        (ParseUser.getCurrentUser() as User).saveInBackground()

        // Saved after the user is attached so the installation record carries that user.
        myParseInstallation?.saveInBackground()

    }

    /**
     * Coming back from the background does not run onCreate, so the bus registration and the
     * update check are done again here.
     */
    override fun onRestart() {
        super.onRestart()
        // EventBus throws if a subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        messageLog.error("onRestart")
        checkVersion()
    }

    /**
     * Looks up the mandatory Android AppVersion row and, if the server version is newer than the
     * running build, shows a dialog that cannot be dismissed and whose only button opens the app's
     * store page; it runs on restart and after each successful user fetch.
     */
    private fun checkVersion() {
        val query = ParseQuery.getQuery(AppVersion::class.java)
        query?.whereEqualTo("isMandatory", true)
        query?.whereEqualTo("deviceType", "android")
        query?.findInBackground(object : FindCallback<AppVersion> {
            override fun done(appVersions: List<AppVersion>?, e: ParseException?) {
                // Exactly one mandatory row must come back; none, several, or an error all leave
                // the dialog unshown.
                if (appVersions != null && appVersions.size == 1) {
                    // The build name has the RELEASE and DEBUG tags (any case) and all spaces
                    // stripped, so "2.9.1 RELEASE" becomes "2.9.1".
                    var myCurrentVersion = BuildConfig.VERSION_NAME.replace("RELEASE", "", true)
                    myCurrentVersion = myCurrentVersion.replace("DEBUG", "", true)
                    myCurrentVersion = myCurrentVersion.replace(" ", "")
                    var appVersion = appVersions[0]
                    var version = appVersion.version
                    // Only a server version newer than this one shows the dialog. The versions are
                    // compared number by number, so 2.8.10 is newer than 2.8.7.7.
                    val server = version?.split(".")?.map { it.trim().toIntOrNull() ?: 0 }
                    // Parts that are not numbers count as 0, and a shorter list is padded with 0,
                    // so "2.8" equals "2.8.0".
                    val mine = myCurrentVersion.split(".").map { it.toIntOrNull() ?: 0 }
                    // The first non-zero part difference decides: server "3.0" against "2.9.5"
                    // gives 1, so newer; "2.8.0" against "2.8" gives no non-zero part, so 0, not
                    // newer.
                    val newer = server != null && ((0 until maxOf(server.size, mine.size))
                            .map { server.getOrElse(it) { 0 } - mine.getOrElse(it) { 0 } }.firstOrNull { it != 0 } ?: 0) > 0
                    if(version != null && newer){
                        MaterialDialog.Builder(this@MainActivity)
                                .title(getString(R.string.update_need))
                                .content(getString(R.string.content_need_update))
                                .positiveText(getString(R.string.update))
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .onPositive(object : MaterialDialog.SingleButtonCallback {
                                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                        // The dialog stays on screen after this button, because it
                                        // cannot be cancelled.
                                        startActivity(Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.app.urbanhello")))
                                    }
                                })
                                .show()
                    }
                }
            }
        })
    }

    /**
     * Request 123 is the setup flow and 124 the settings screen; other codes, such as the shop's
     * 125, do nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 123) {
            messageLog.error("setupActivityDone")
            fetchRemis()
        }else if(requestCode == 124){
            messageLog.error("Settingsdone")

            // A settings result with action "remove" means the Remi list may have changed, so
            // everything is reloaded; any other result only refreshes the top bar and colours.
            if (data != null && data.getStringExtra("action")?.equals("remove") == true) {
                fetchRemis()
            } else {
                // The bar is refreshed in place and pointed at the current Remi's objectId rather
                // than rebuilt.
                topBarFragment?.updateAdapter()
                topBarFragment?.updateItem(mSessionManager?.currentRemiUser?.objectId)
                // setColor gets true while the loading overlay is still showing and false once it
                // is hidden or gone.
                val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
                if(viewLoading != null && viewLoading?.visibility == View.VISIBLE){
                    setColor(true, findViewById<View>(R.id.include_top_bar), findViewById<FrameLayout>(R.id.container_bottom_bar))
                }else {
                    setColor(false, findViewById<View>(R.id.include_top_bar), findViewById<FrameLayout>(R.id.container_bottom_bar))
                }
            }
        }
    }

    /**
     * Loads the user and its Remis, then either opens the home screen for one Remi, sends the user
     * to setup (request 123), or to sign-in when the user fetch fails.
     */
    private fun fetchRemis() {
        // While offline it re-posts itself every 5 seconds on the main looper, with no retry
        // limit, until a connection is seen.
        if (!HelperMethods.isOnline(applicationContext)) {
            Handler().postDelayed({ fetchRemis() }, 5000)
            return
        }
        // Refreshing from the server picks up the latest "remis" array and "currentRemi" pointer.
        ParseUser.getCurrentUser().fetchInBackground<ParseUser>(object : GetCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                // A failed fetch clears the stored token and sends the user back to sign in;
                // finish() takes this screen off the back stack.
                if (user == null) {
                    messageLog.error("Error fetchs REMI: " + e?.message)
                    HelperMethods.removeToken(this@MainActivity)
                    startActivity(Intent(this@MainActivity, AuthenticationActivity::class.java))
                    finish()
                } else {

                    // "remis" holds Remi objectIds as strings.
                    var remisJson = user.getJSONArray("remis")

                    var remiIdList = ArrayList<String>()
                    mSessionManager?.setCurrentUser(user)

                    checkVersion()

                    // An array that is missing, empty, or whose first entry is "" means no device
                    // is set up, so setup starts instead of a query.
                    if (remisJson == null || remisJson?.length() == 0 || remisJson?.get(0) == "") {
                        startActivityForResult(Intent(this@MainActivity, ActivityNewSetup::class.java), 123)
                    } else {
                        // Entries that cannot be read as strings are logged and skipped, so the id
                        // list can be shorter than the array.
                        for (i in 0 until remisJson.length()) {
                            try {
                                messageLog.error("remisJson.getString(i) : " + remisJson.getString(i))
                                remiIdList.add(remisJson.getString(i))
                            } catch (e: JSONException) {
                                Log.e("Exception ParseManager", e?.message)
                            }

                        }
                        // Nothing is queried and nothing is started unless at least one id was
                        // read.
                        if (remiIdList.size > 0) {
                            messageLog.error("remiIdLddist.size > 0 user : " + user.email)
                            val queryRemi = ParseQuery.getQuery(Remi::class.java)
                            // One query returns all listed Remis; ids with no matching object just
                            // do not appear in the result.
                            queryRemi.whereContainedIn("objectId", remiIdList)
                            queryRemi.findInBackground(object : FindCallback<Remi> {
                                override fun done(remis: List<Remi>?, e: ParseException?) {
                                    if (e == null) {
                                        var currentRemiParseObject: ParseObject? = user.getParseObject("currentRemi")
                                        messageLog.error("e == null : " + currentRemiParseObject?.getObjectId() + " remis.size : " + remis?.size)
                                        mSessionManager?.setRemiList(remis)
                                        // The user's "currentRemi" pointer decides which Remi is
                                        // opened when it is among those returned.
                                        val remiObjectId = user.getParseObject("currentRemi")?.getObjectId()

                                        // Example: with results [A, B] and currentRemi B, B is
                                        // opened; if currentRemi is missing or not among them, the
                                        // loop below opens A, the first non-null one.
                                        val remi = remis?.filter { it?.objectId == remiObjectId }?.firstOrNull()


                                        if (remi != null) {
                                            //Set Current REMI (default or first one)
                                            initHomeFragment(remi)
                                            messageLog.error("current REMI is not null")
                                        } else {
                                            messageLog.error("current REMI is null")
                                            // The return leaves done() as soon as the first
                                            // non-null Remi is opened, so setup below runs only
                                            // when none is usable.
                                            if (remis != null) {
                                                for (remi: Remi? in remis) {
                                                    if (remi != null) {
                                                        initHomeFragment(remi)
                                                        return
                                                    }
                                                }
                                            }
                                            startActivityForResult(Intent(this@MainActivity, ActivityNewSetup::class.java), 123)
                                        }
                                    } else {
                                        // A failed Remi query is treated like having no device and
                                        // opens setup.
                                        startActivityForResult(Intent(this@MainActivity, ActivityNewSetup::class.java), 123)
                                    }
                                }
                            })
                        }
                    }
                }
            }
        })
    }

    /**
     * Makes the given Remi current both in the session and on the user's currentRemi, then builds
     * the bars and loads the home tab.
     */
    private fun initHomeFragment(remi: Remi) {
        //Initialisation fragments
        mSessionManager?.setCurrentRemiUser(remi)
        //Saving Current Remi
        (ParseUser.getCurrentUser() as? User)?.currentRemi = remi
        (ParseUser.getCurrentUser() as? User)?.saveInBackground()

        // Must come after setCurrentRemiUser, because the colour it uses is read from the
        // session's current Remi.
        changeLoadingColor()

        val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
        if(viewLoading != null && viewLoading?.visibility == View.VISIBLE){
            setColor(true, findViewById<View>(R.id.include_top_bar), findViewById<FrameLayout>(R.id.container_bottom_bar))
        }else {
            setColor(false, findViewById<View>(R.id.include_top_bar), findViewById<FrameLayout>(R.id.container_bottom_bar))
        }

        // The bars are replaced with new instances on each call, so a fresh Remi list gets a fresh
        // top bar.
        initFragments()
        loadFragment(HOME_FRAGMENT)
    }

    /**
     * Creates a new fragment for the given tab id, sets the two action icons to fit it, and swaps
     * it into container_main.
     */
    fun loadFragment(fragId: Int) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()

        // Home shows add and settings, tracker shows fullscreen and list, alarm shows only an add
        // button on the right, babyphone hides both, music shows a list icon on the left and hides
        // the right one.
        if (fragId == BABYPHONE_FRAGMENT) {
            mCurrentFragment = BabyphoneFragment()
            findViewById<ImageView>(R.id.iv_action_one).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_action_two).visibility = View.INVISIBLE

        } else if (fragId == TRACKER_FRAGMENT) {
            mCurrentFragment = TrackPreviewFragment()
            findViewById<ImageView>(R.id.iv_action_one).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_action_one).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_white_24dp))

            findViewById<ImageView>(R.id.iv_action_two).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_white_24dp))
            findViewById<ImageView>(R.id.iv_action_two).visibility = View.VISIBLE


        } else if (fragId == HOME_FRAGMENT) {
            mCurrentFragment = HomeFragment()
            findViewById<ImageView>(R.id.iv_action_one).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_action_one).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_24dp_vec))

            findViewById<ImageView>(R.id.iv_action_two).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_settings))
            findViewById<ImageView>(R.id.iv_action_two).visibility = View.VISIBLE


        } else if (fragId == ALARM_FRAGMENT) {
            mCurrentFragment = EventMainFragment()
            findViewById<ImageView>(R.id.iv_action_one).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.iv_action_two).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_24dp_vec))
            findViewById<ImageView>(R.id.iv_action_two).visibility = View.VISIBLE

        } else if (fragId == MUSIC_FRAGMENT) {
            mCurrentFragment = MusicFolderFragment()
            findViewById<ImageView>(R.id.iv_action_one).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_list_white_24dp))
            findViewById<ImageView>(R.id.iv_action_two)?.visibility = View.INVISIBLE

        }

        // No transaction or animation is started once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) {

        } else {
            YoYo.with(Techniques.SlideInRight).duration(300).playOn(findViewById<ImageView>(R.id.iv_action_two))
            YoYo.with(Techniques.SlideInLeft).duration(300).playOn(findViewById<ImageView>(R.id.iv_action_one))
            // commitAllowingStateLoss lets the swap happen even after onSaveInstanceState, for
            // example when a network callback arrives while the screen is in the background,
            // accepting that the change may be lost on restore.
            ft.replace(R.id.container_main, mCurrentFragment!!, null).commitAllowingStateLoss()
            tempFragId = fragId
        }
    }

    /**
     * Bars are only added while the activity is not finishing.
     */
    private fun initFragments() {
        if (!isFinishing) {
            initBarFragment()
        }
    }

    private fun initBarFragment() {
        if (isFinishing || isDestroyed) return
        try {
            topBarFragment = TopNavBarFragment()
            // Each bar goes in its own transaction; an exception in either is printed and does not
            // stop the rest of initHomeFragment.
            supportFragmentManager.beginTransaction().replace(R.id.ly_top_navbar_container, topBarFragment!!, null).commitAllowingStateLoss()
            bottomBarFragment = BottomBarFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container_bottom_bar, bottomBarFragment!!, null).commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * GONE rather than INVISIBLE, so both bars also give up their layout space.
     */
    fun hideBars() {
        messageLog.error("hideBars")
        findViewById<View>(R.id.include_top_bar).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ly_bottom_bar_container).visibility = View.GONE
    }

    fun showBars() {
        messageLog.error("showBars")
        findViewById<View>(R.id.include_top_bar).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ly_bottom_bar_container).visibility = View.VISIBLE

    }

    @Subscribe
    fun onEventBottomBar(e: EventBottomBar) {
        // Tapping the tab that is already open is ignored, so its fragment is not recreated.
        if (mCurrentFragmentPos != e.btn) {
            mCurrentFragmentPos = e.btn
            loadFragment(e.btn)
        }
    }

    /**
     * Only a REMI_SELECTED event that carries a Remi is handled; other states are ignored.
     */
    @Subscribe
    fun onEventRemiChanged(e: RemiEvent) {
        if (e.getRemi() != null && e.getState() == RemiEvent.REMI_SELECTED) {
            // An Int payload is posted, so it reaches subscribers that take an Int.
            EventBus.getDefault().post(4)
            mSessionManager?.setCurrentRemiUser(e.getRemi())
            setColor(false, findViewById<View>(R.id.include_top_bar), findViewById<FrameLayout>(R.id.container_bottom_bar))
        }
    }

    /**
     * Colours the loading overlay with the current Remi's background colour: animated on API 21
     * and up, set at once below it, and main_color when the Remi has no colour.
     */
    private fun changeLoadingColor() {
        // The colour is turned into a hex string and given to Color.parseColor, which throws
        // IllegalArgumentException on a format it cannot read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSessionManager?.getCurrentRemiUser()?.getBackgroundColor() != null) {
            messageLog.error("changeLoadingColor with anim")
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(),
                    ContextCompat.getColor(this@MainActivity, R.color.main_color_50),
                    Color.parseColor(HelperMethods.RGBtoHex(mSessionManager?.getCurrentRemiUser()?.getBackgroundColor())))
            // Over 1000 ms the value fades from main_color_50 to the Remi colour.
            colorAnimation.duration = 1000
            colorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                // Each frame applies the same colour to the overlay, the navigation bar and the
                // status bar so they change together.
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
                    if (viewLoading != null) {
                        viewLoading.setBackgroundColor(animator.animatedValue as Int)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.navigationBarColor = animator.animatedValue as Int
                        window.statusBarColor = animator.animatedValue as Int
                    }
                }
            })
            colorAnimation.start()
        } else if (mSessionManager?.getCurrentRemiUser()?.getBackgroundColor() != null) {
            val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
            if (viewLoading != null) {
                viewLoading?.setBackgroundColor(Color.parseColor(HelperMethods.RGBtoHex(mSessionManager?.getCurrentRemiUser()?.getBackgroundColor())))
            }
        } else {
            val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
            viewLoading?.setBackgroundColor(ContextCompat.getColor(this, R.color.main_color))
        }

    }

    /**
     * When a current Remi is already known, the overlay is faded out, for example on returning
     * from setup or settings.
     */
    override fun onResume() {
        super.onResume()
        messageLog.error("onResume")
        // The overlay is looked up without a null check here, so activity_main must contain
        // ly_background_loading.
        if (mSessionManager?.getCurrentRemiUser() != null) {
            val viewLoading = findViewById<ConstraintLayout>(R.id.ly_background_loading)
            if (viewLoading.visibility == View.VISIBLE) {
                hideLoadingPage()
            }
        }
        // Feature flags are re-read on every resume; on error the session keeps its old values,
        // and a null config stores null.
        ParseConfig.getInBackground(object : ConfigCallback {
            override fun done(config: ParseConfig?, e: ParseException?) {
                if (e == null) {
                    mSessionManager?.musicModeControl = config?.getBoolean("MusicModeControl")
                    mSessionManager?.remiStore = config?.getBoolean("REMIStore")
                    mSessionManager?.sleepTrackingControl = config?.getBoolean("SleepTrackingControl")
                }
            }
        })
    }

    /**
     * Wires the two action icons; what each click does depends on mCurrentFragmentPos, not on
     * which icon image loadFragment last set.
     */
    fun listeners() {
        findViewById<ImageView>(R.id.iv_action_one).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The tracker and music tabs get a MessageEvent with their own code; babyphone and
                // alarm do nothing on the left icon.
                when (mCurrentFragmentPos) {
                    MUSIC_FRAGMENT -> EventBus.getDefault().post(MessageEvent(19, "mainActivity"))
                    TRACKER_FRAGMENT -> EventBus.getDefault().post(MessageEvent(18, "mainActivity"))
                    // Request 123 makes onActivityResult reload the Remis when setup ends.
                    HOME_FRAGMENT -> startActivityForResult(Intent(this@MainActivity, ActivityNewSetup::class.java), 123)
                    BABYPHONE_FRAGMENT -> {
                    }
                    ALARM_FRAGMENT -> {
                    }
                }
            }
        })

        findViewById<ImageView>(R.id.iv_action_two).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                messageLog.error("iv_settings_btn " + mCurrentFragmentPos)
                when (mCurrentFragmentPos) {
                    // Request 124 lets onActivityResult refresh the top bar or reload after a
                    // removal.
                    HOME_FRAGMENT -> startActivityForResult(Intent(this@MainActivity, SettingsActivity::class.java), 124)
                    MUSIC_FRAGMENT -> startActivityForResult(Intent(this@MainActivity, ShopActivity::class.java), 125)
                    TRACKER_FRAGMENT -> {
                        EventBus.getDefault().post(TrackEvent(3))
                        messageLog.error("iv_settings_btn 1")

                    }
                    ALARM_FRAGMENT -> EventBus.getDefault().post(MessageEvent(6, "mainActivity"))

                }
            }
        })

    }

    /**
     * Lets fragments toggle the left icon; these two calls touch the view directly and so must run
     * on the main thread.
     */
    fun showLeftButton() {
        findViewById<ImageView>(R.id.iv_action_one)?.visibility = View.VISIBLE
    }

    fun hideLeftButton() {
        findViewById<ImageView>(R.id.iv_action_one)?.visibility = View.INVISIBLE
    }

    /**
     * Wrapped in runOnUiThread, so these two may be called from any thread.
     */
    fun hideRightButton() {
        runOnUiThread {
            findViewById<ImageView>(R.id.iv_action_two)?.visibility = View.INVISIBLE
        }
    }

    fun showRightButton() {
        runOnUiThread {
            findViewById<ImageView>(R.id.iv_action_two)?.visibility = View.VISIBLE
        }
    }


    /**
     * Back sends the whole task to the background instead of finishing, so this activity and its
     * state stay alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * The tutorial gets the main layout, the home fragment's layout, both action icons and the
     * Remi picker list.
     */
    fun loadHomeTutorial(ly_home_fragment: View) {
        homeTutorial = HomeTutorial(this, findViewById<LinearLayout>(R.id.ly_main), ly_home_fragment,
                findViewById<ImageView>(R.id.iv_action_one), findViewById<ImageView>(R.id.iv_action_two),
                findViewById<RecyclerView>(R.id.rv_remi_picker))
    }

    private fun showLoadingPage() {
        findViewById<ConstraintLayout>(R.id.ly_background_loading).visibility = View.VISIBLE
    }

    /**
     * Waits 600 ms, fades the overlay out, then sets it GONE so the visibility checks in onResume,
     * onActivityResult and initHomeFragment see it as hidden.
     */
    fun hideLoadingPage() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (findViewById<ConstraintLayout>(R.id.ly_background_loading) != null) {
                    YoYo.with(Techniques.FadeOut).onEnd(object : YoYo.AnimatorCallback {
                        override fun call(animator: Animator?) {
                            // The view is looked up again when the fade ends, since the activity
                            // may have been torn down by then.
                            findViewById<ConstraintLayout>(R.id.ly_background_loading)?.visibility = View.GONE
                        }
                    }).playOn(findViewById<ConstraintLayout>(R.id.ly_background_loading))
                }
            }
        }, 600)
    }

    override fun onStop() {
        super.onStop()
        messageLog.error("onStop")
    }

    /**
     * Undoes the onCreate setup: bus registration, babyphone state, face list, the two babyphone
     * services and a notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        messageLog.error("onDestroy")
        EventBus.getDefault().unregister(this)
        // The face list is cleared and then the session reference set to null, so no other holder
        // keeps the old faces.
        mSessionManager?.setBabyphoneStarted(false)
        //Reset faces
        mSessionManager?.getFaceList()?.clear()
        mSessionManager?.setListFaces(null)

        // Both babyphone services are stopped together, so none keeps running after the main
        // screen is gone.
        stopService(Intent(applicationContext, BabyphoneManagerService::class.java))
        stopService(Intent(applicationContext, BackgroundBabyphoneService::class.java))
        try {
            val nManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nManager.cancel(4336)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A member extension, so it can only be called inside MainActivity.
     */
    fun Context.toast(message: CharSequence) {
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(this, message, duration)
        toast.show()
    }
}
