/*
 * Shows a REMI's music files and built-in sounds grouped into expandable folders, either as a
 * player driving a MusicControlsFragment or as a picker inside MusicPickerActivity. onViewCreated
 * registers on EventBus and calls init, which clears the current track and, when a REMI is
 * selected, runs a Parse query on Music whose results go to MusicFolderLoadCallback. initFolder
 * groups the session's music models into Folder objects, and updateRecyclerView turns them into
 * adapter items and, 400 ms later, calls openCurrentFolder to mark the track matching
 * getCurrentPath. Live query, REMI selection and message events then reload or reselect. These
 * steps share mCurrentMusicItem, mCurrentFolderItem, mSelectedMusicPath and mVolumeChanged.
 */
package com.app.urbanhello.fragments.main.musicPlayer

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.app.urbanhello.R
import com.app.urbanhello.activities.RemiStoreMusicManagerActivity
import com.app.urbanhello.activities.main.alarm.MusicPickerActivity
import com.app.urbanhello.activities.shop.ShopActivity
import com.app.urbanhello.adapters.MusicFolderItem
import com.app.urbanhello.adapters.MusicItem
import com.app.urbanhello.events.EventLiveQuery
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.fragments.MyCustomAlert
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.models.Folder
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicFolder
import com.app.urbanhello.models.MusicModel
import com.app.urbanhello.models.SoundFolder
import com.app.urbanhello.models.User
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.itemanimators.SlideDownAlphaAnimator
import com.parse.ParseQuery
import com.parse.ParseUser

import java.util.ArrayList
import java.util.Collections
import java.util.Random
import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MusicFolderFragment : RFragment() {

    // region vars
    private var folderList: ArrayList<Folder>? = null
    /**
     * Holds one MusicFolderItem per Folder; it is created in initRecyclerView and nulled in
     * onDestroyView, so callers reach it through safe calls.
     */
    private var folderItemAdapter: FastItemAdapter<MusicFolderItem>? = null
    /**
     * Set from the "showControls" argument; stays true only when the fragment has no arguments at
     * all.
     */
    internal var doShowControls = true
    /**
     * Picker mode: selecting a track records it for MusicPickerActivity instead of playing it, and
     * the shop button and live query reselection are skipped.
     */
    internal var doMusicPickerMode = false
    /**
     * The folder holding the current track or last clicked; its music adapter is refreshed
     * whenever the selection changes.
     */
    internal var mCurrentFolderItem: MusicFolderItem? = null
    /**
     * Picker mode only: "path/name" for music, or "../.WakeUpSounds/name" /
     * "../.SleepingSounds/name" for sounds; empty means nothing is picked.
     */
    private var mSelectedMusicPath = ""
    /**
     * True after expandAllFolders, false after collapseAllFolders; event state 19 toggles between
     * the two.
     */
    private var mIsExtended: Boolean = false
    /**
     * Last alert opened by showDownloadMusicDialog; a state 29 MessageEvent dismisses it.
     */
    private var mca: MyCustomAlert? = null
    /**
     * Reset to 0 when another REMI is selected; in this class it is otherwise only logged.
     */
    internal var currentIndexInFolder = 0
    internal var mCurrentMusicItem: MusicItem? = null
    /**
     * One query object is reused, so each init sets its REMI constraint again before running it.
     */
    val query = ParseQuery.getQuery<Music>("Music")
    internal var mMusicControlsFragment: MusicControlsFragment? = null
    internal var selectedByUser = false
    /**
     * While true, the next live query event does not change the selection; both onEventLiveQuery
     * and onMusicSelected clear it.
     */
    internal var mVolumeChanged = false


    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing boolean keys read as false, so a bundle without them turns off both controls and
        // picker mode.
        super.onCreate(savedInstanceState)
        val bundle = this.arguments

        if (bundle != null) {
            doMusicPickerMode = bundle.getBoolean("musicPickerMode")
            doShowControls = bundle.getBoolean("showControls")
            // A null selectedMusicName keeps the empty path: nothing is picked.
            mSelectedMusicPath = bundle.getString("selectedMusicName") ?: ""
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_music_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus rejects a second registration of the same subscriber, hence the check;
        // onDestroy undoes it.
        val eventBus = EventBus.getDefault()
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }

        // init looks up views, so it can only run once the view exists.
        init()
        if (!doMusicPickerMode) {
            // Player mode only: the controls container slides up into view.
            val controlsContainer = this.view!!.findViewById<FrameLayout>(R.id.ly_container_controls_music)
            if (controlsContainer != null) {
                YoYo.with(Techniques.SlideInUp).playOn(controlsContainer)
                controlsContainer.visibility = View.VISIBLE
            }

            // Debug users always see the shop button; other users see it only when the session's
            // remiStore flag is true.
            val user = ParseUser.getCurrentUser() as? User
            if (user?.debugUser!!) {
                val shopButton = this.view!!.findViewById<ConstraintLayout>(R.id.btnShop)
                if (shopButton != null) {
                    shopButton.visibility = View.VISIBLE
                }
            } else {
                if (mSessionManager?.remiStore != true) {
                    val shopButton = this.view!!.findViewById<ConstraintLayout>(R.id.btnShop)
                    if (shopButton != null) {
                        shopButton.visibility = View.GONE
                    }
                } else {
                    val shopButton = this.view!!.findViewById<ConstraintLayout>(R.id.btnShop)
                    if (shopButton != null) {
                        shopButton.visibility = View.VISIBLE
                    }
                }
            }
            // The click listener is attached whenever the button exists, even if it was just
            // hidden.
            val shopButton = this.view!!.findViewById<ConstraintLayout>(R.id.btnShop)
            if (shopButton != null) {
                shopButton.setOnClickListener {
                    startActivity(Intent(activity, ShopActivity::class.java))
                }
            }
        }
        else {
            // Picker mode never shows the shop.
            val shopButton = this.view!!.findViewById<ConstraintLayout>(R.id.btnShop)
            if (shopButton != null) {
                shopButton.visibility = View.GONE
            }
        }

        // The music manager button opens in both modes.
        val imageButton = this.view!!.findViewById<ImageButton>(R.id.download_offers_button)
        if (imageButton != null) {
            imageButton.setOnClickListener {
                messageLog.error("btn_manage_music")
                startActivity(Intent(activity, RemiStoreMusicManagerActivity::class.java))
            }
        }
    }

    /**
     * Reloads everything for the current REMI; it is run on first view creation, on REMI selection
     * and on a state 29 event with a positive code other than 2.
     */
    private fun init() {
        messageLog.error("init MusicFolderFragment")
        // The current music is cleared before reloading so getCurrentPath() does not fall back to a
        // track from the previous load.
        mCurrentMusicItem = null
        mSessionManager.currentMusic = null
        // Shows the loading layout; without a current REMI nothing is loaded and it stays visible.
        val layout = view!!.findViewById<RelativeLayout>(R.id.ly_aiv)
        if (layout != null) {
            layout.visibility = View.VISIBLE
        }
        if (mSessionManager.currentRemiUser !== null) {

            // The adapter is created before the query starts so it exists when the load results
            // come back.
            initRecyclerView()
            // load the music entries of the current REMI
            query.whereEqualTo("REMI", mSessionManager.currentRemiUser)
            query.findInBackground(MusicFolderLoadCallback(this))
        }
    }

    /**
     * Builds a fresh adapter each call, so items of a previous REMI are not kept.
     */
    private fun initRecyclerView() {
        if (isAdded && activity != null) {
            folderItemAdapter = FastItemAdapter()

            val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL,
                false)
            view!!.findViewById<RecyclerView>(R.id.rv_folder_picker).layoutManager = layoutManager
            view!!.findViewById<RecyclerView>(R.id.rv_folder_picker).isNestedScrollingEnabled = false
            view!!.findViewById<RecyclerView>(R.id.rv_folder_picker).itemAnimator = SlideDownAlphaAnimator()
            view!!.findViewById<RecyclerView>(R.id.rv_folder_picker).adapter = folderItemAdapter
            folderItemAdapter?.withSelectable(true)
            // An offline REMI shows a dialog and consumes the click. Otherwise the clicked folder
            // animates, every other folder collapses, and the clicked item is swapped to the top.
            // Example: clicking index 2 of [A, B, C] animates C, collapses A and B, and swaps to
            // [C, B, A]. Returning false lets the adapter's own selection handling proceed.
            folderItemAdapter?.withOnClickListener { v, adapter, item, i ->
                if (activity != null && !activity!!.isFinishing && mSessionManager?.currentRemiUser != null && !mSessionManager?.currentRemiUser?.online!!) {
                    showOfflineREMIDialog(activity)
                    return@withOnClickListener true
                }
                mCurrentFolderItem = item
                val adapterItems = folderItemAdapter?.adapterItems
                requireNotNull(adapterItems)
                for (folderItem in adapterItems) {
                    // indexOf finds the first equal item, so this matches the clicked position i
                    // for distinct items.
                    if (folderItemAdapter?.adapterItems?.indexOf(folderItem) == i) {
                        item.doAnimation()
                    } else {
                        folderItem.collapseFolder()
                    }
                }
                Collections.swap(folderItemAdapter?.adapterItems, i, 0)
                folderItemAdapter?.notifyItemMoved(i, 0)
                view!!.findViewById<RecyclerView>(R.id.rv_folder_picker)?.smoothScrollToPosition(0)

                false
            }

        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Builds the folder list from the session's music models.
     */
    internal fun initFolder() {
        // getString below needs an attached context.
        if (!isAdded) return
        val pattern = Pattern.compile("1+/(.*)$")

        folderList = ArrayList()
        // The two sound folders come first, wake-up then sleeping, and only when a Parse user is
        // logged in.
        if (ParseUser.getCurrentUser() != null) {
            folderList!!.add(SoundFolder(getString(R.string.wake_up_sounds), 1))
            folderList!!.add(SoundFolder(getString(R.string.sleeping_sounds), 0))
        }

        val musicModelList = mSessionManager?.musicModelList

        if (musicModelList != null) {
            // An empty list only shows a hint; the build still continues with the sound folders.
            if (musicModelList.size == 0) {

                if (isAdded) {
                    MyCustomAlert()
                        .build(activity)
                        .title("Information")
                        .content(getString(R.string.add_music))
                        .icon(R.drawable.ic_help_outline_white_24dp)
                        .boutonPositiveText(getString(R.string.action_close)).show()
                }

            }

        }
        for (musicModel in mSessionManager!!.musicModelList) {


            // Type 11 entries are music files grouped by folder, type 10 entries are sounds; any
            // other type is skipped.
            when (musicModel.type) {
                11 -> {
                    if (messageLog != null) {
                        messageLog?.error("music :" + musicModel?.path?.replace("(..*\\/)".toRegex(), ""))
                    }

                    val music = musicModel.music

                    // The greedy regex drops everything up to the last slash and underscores
                    // become spaces: "music/My_Songs" gives "My Songs". A path without a slash
                    // stays whole, and a null or empty result goes to the "/" folder.
                    var direct = musicModel.path?.replace("(..*\\/)".toRegex(), "")
                    direct = direct?.replace("_", " ")

                    if (direct == null || direct.length == 0)
                        direct = "/"

                    // The last folder with a matching name wins.
                    var foundInFolderList = false
                    var folder: Folder? = null
                    for (currentFolder in folderList!!) {
                        if (currentFolder.folderName == direct) {
                            foundInFolderList = true
                            folder = currentFolder
                        }
                    }

                    if (foundInFolderList) {

                        var musicAlreadyInFolder = false
                        // A track whose music name is already in the folder is not added twice.
                        for (musicItemModel in (folder as MusicFolder).musicModelList!!) {
                            if (musicItemModel.music.name == music.name) {
                                musicAlreadyInFolder = true
                            }
                        }


                        if (!musicAlreadyInFolder) {
                            folder.musicModelList?.add(musicModel)
                        }

                    } else {
                        // folders starting with "." are not displayed
                        if (direct?.startsWith(".") == false) {
                            // New folders are created on first sight of a name, in the order
                            // tracks appear.
                            val tmpFolder = MusicFolder(direct)
                            tmpFolder.musicModelList?.add(musicModel)
                            folderList?.add(tmpFolder)
                        }
                    }
                }

                10 -> {

                    // single expects exactly one folder with that name, which the two sound
                    // folders added above provide; sound types other than 1 and 0 are dropped.
                    when (musicModel.sound?.type) {
                        1 -> folderList?.single {it.folderName == getString(R.string.wake_up_sounds) }?.musicModelList?.add(
                            musicModel)
                        0 -> folderList?.single {it.folderName == getString(R.string.sleeping_sounds) }?.musicModelList?.add(
                            musicModel)
                        else -> {
                        }
                    }
                }
            }
        }
        // Rebuilds the adapter from the new folder list.
        updateRecyclerView()
    }

    /* ****    Download Sounds ******* */
    internal fun showDownloadMusicDialog() {
        // Asks the REMI to sync its sounds by writing a command to its Parse object.
        mca = MyCustomAlert()
            .build(activity)
            .title("Information")
            .content(getString(R.string.notif_do_download_sounds))
            .icon(R.drawable.ic_music_note_black_24dp)
            .boutonPositiveText(getString(R.string.action_yes))
            .boutonNegativeText(getString(R.string.action_no))
            .setOnActionListener(object : MyCustomAlert.OnActionListener {
                override fun onPositiveAction(dialog: Dialog?) {
                    // The random suffix from 0 to 99 makes the stored command usually differ from
                    // the previous one.
                    mSessionManager?.currentRemiUser?.cmd = "sync_sounds:" + Random().nextInt(100)
                    mSessionManager?.currentRemiUser?.saveInBackground()

                    // The loading alert replaces mca, so a later state 29 event dismisses this
                    // one.
                    mca = MyCustomAlert().build(activity)
                        .content(getString(R.string.downloading_sounds))
                        .hideTitle(true)
                        .isLoadingMode(true)
                        .show()
                }

                override fun onNegativeAction(dialog: Dialog?) {

                }

                override fun onDismiss() {

                }

            })
            .show()
    }

    fun updateRecyclerView() {
        // Clearing first empties the list even when folderList is null.
        folderItemAdapter?.clear()
        if (folderList == null) {
            return
        }
        if (isAdded) {
            requireNotNull(folderList)
            for (folder in folderList!!) {
                val folderItem = MusicFolderItem(folder, activity, doMusicPickerMode)
                // Each folder's random button reports through its own MusicFolderCallback.
                folderItem.setOnOnRandomButtonFolderClickedListener(MusicFolderCallback(this, folder))
                folderItemAdapter?.add(folderItem)
            }
            // Notifies on the UI thread, because this method can be reached from the load
            // callback.
            activity?.runOnUiThread (object : Runnable {
                override fun run() {
                    folderItemAdapter?.notifyDataSetChanged()
                }
            }
                )

            // Handler() binds to the calling thread's Looper. openCurrentFolder runs 400 ms later,
            // after the notify posted above.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    openCurrentFolder()
                }

            }, 400)
        }
    }

    /**
     * Player mode plays the item through the controls fragment. Picker mode records it and marks
     * it via openCurrentFolder. Example: music path "Songs" with name "a.mp3" gives
     * mSelectedMusicPath "Songs/a.mp3". A wake-up sound "bird" gives "../.WakeUpSounds/bird".
     */
    internal fun onMusicSelected(item: MusicItem?) {

        if (!doMusicPickerMode) {


            if (item != null ) {
                // Type 10 items are sounds and go to playSound; everything else plays as music.
                if (item.getmMusic()?.type == 10) {
                    mMusicControlsFragment?.playSound(item.getmMusic()?.sound)
                } else {
                    mMusicControlsFragment?.playMusic(item.getmMusic()?.music)
                }
                mCurrentMusicItem = item
            }
        } else {
            if (doMusicPickerMode && item != null) {

                (activity as MusicPickerActivity).currentMusic = item.getmMusic()
                if (item.getmMusic()?.music?.path !== null && item.getmMusic()?.music?.name !== null && item.getmMusic()?.type == 11) {
                    mSelectedMusicPath =
                        item.getmMusic()?.music?.path + "/" + item.getmMusic()?.music?.name
                } else if (item.getmMusic()?.type == 10 && item.getmMusic()?.sound?.name != null) {
                    if (item.getmMusic()?.sound?.type == 1) {
                        mSelectedMusicPath =
                            "../.WakeUpSounds/" + item.getmMusic()?.sound?.name
                    } else if (item.getmMusic()?.sound?.type == 0) {
                        mSelectedMusicPath =
                            "../.SleepingSounds/" + item.getmMusic()?.sound?.name
                    }
                }
                // Marks the chosen item through the same path matching used after a reload.
                openCurrentFolder()


            }
        }
        // A user selection clears any pending volume skip.
        mVolumeChanged = false
    }

    /**
     * mIsExtended changes only when the adapter has an item list.
     */
    private fun collapseAllFolders() {
        if (folderItemAdapter?.adapterItems != null) {
            val adapterItems = folderItemAdapter?.adapterItems
            requireNotNull(adapterItems)
            for (folderItem in adapterItems) {
                folderItem?.collapseFolder()
            }
            mIsExtended = false
        }
    }

    private fun expandAllFolders() {
        if (folderItemAdapter?.adapterItems != null) {
            val adapterItems = folderItemAdapter?.adapterItems
            requireNotNull(adapterItems)
            for (folderItem in adapterItems) {
                folderItem?.expandFolder()
            }
            mIsExtended = true
        }
    }

    /**
     * Picker mode returns mSelectedMusicPath, adding a leading "/" when it has no slash. Player
     * mode prefers the REMI's musicPath: an empty value is returned as is, otherwise it gets a
     * leading "/" ("Songs/a.mp3" gives "/Songs/a.mp3"). Only when musicPath is null does it fall
     * back to the session's current music: "path/name", or "/name" when the path is empty. Without
     * a REMI or music it returns an empty string.
     */
    private fun getCurrentPath(): String {
        return if (doMusicPickerMode) {
            if (mSelectedMusicPath.contains("/")) {
                mSelectedMusicPath
            } else {
                "/$mSelectedMusicPath"
            }
        } else {
            if (mSessionManager?.currentRemiUser !== null) {
                if (mSessionManager?.currentRemiUser?.musicPath != null) {
                    if (mSessionManager?.currentRemiUser!!.musicPath != null && mSessionManager?.currentRemiUser!!.musicPath?.length == 0) {
                        mSessionManager?.currentRemiUser!!.musicPath
                    } else {

                        "/" + mSessionManager?.currentRemiUser!!.musicPath
                    }
                } else if (mSessionManager?.currentMusic?.path !== null && mSessionManager?.currentMusic!!.name !== null) {
                    if (mSessionManager?.currentMusic!!.path != null && mSessionManager?.currentMusic!!.path?.length == 0) {
                        "/" + mSessionManager?.currentMusic!!.name
                    } else {
                        mSessionManager?.currentMusic!!.path + "/" + mSessionManager?.currentMusic!!.name
                    }

                } else {
                    ""
                }
            } else {
                ""
            }
        }
    }

    internal fun openCurrentFolder() {
        var path = getCurrentPath()
        // Lowercasing and replacing underscores matches the folder names built in initFolder:
        // "/My_Songs/A.mp3" becomes "/my songs/a.mp3".
        path = path.toLowerCase()
        path = path.replace("_", " ")
        messageLog.error("openCurrentFolder : $path")
        // With no path, nothing is selected or opened.
        if (path.length > 0) {

            if (folderItemAdapter?.adapterItems != null) {
                for (folderItem in folderItemAdapter?.adapterItems!!) {

                    messageLog.error("fodler name:  " + folderItem?.folder?.folderName)

                    // A folder is searched only when the path contains its lowercased folderPath.
                    if (folderItem?.fastMusicItemsAdapter?.adapterItems !== null &&
                        folderItem.folder?.folderName !== null && path.contains(folderItem.folder?.folderPath?.toLowerCase()!!)
                    ) {

                        for (musicItem in folderItem.fastMusicItemsAdapter?.adapterItems!!) {
                            messageLog.error("path : " + path + "\n " + "MusicItem : " + musicItem?.getmMusic()?.path?.toLowerCase() + "/" + musicItem?.getmMusic()?.name?.toLowerCase()
                            )

                            // A track matches when the path contains its lowercased path, with
                            // underscores as spaces, plus "/" plus its lowercased name. The first
                            // match wins and the method returns.
                            if (path.contains(musicItem?.getmMusic()?.path?.toLowerCase()?.replace("_", " ") + "/" + musicItem?.getmMusic()?.name?.toLowerCase())
                            ) {
                                messageLog.error("\nMusique trouv\u00e9e : $path\n")
                                // Clears the previous selection flag before setting the new one,
                                // so at most one of these two items stays marked.
                                mCurrentMusicItem?.getmMusic()?.isSelected = false

                                musicItem?.getmMusic()?.isSelected = true


                                if (doMusicPickerMode)
                                    (activity as MusicPickerActivity).currentMusic = musicItem.getmMusic()
                                // mCurrentFolderItem still points at the previous folder here,
                                // because showCurrentMusic updates it afterwards.
                                activity?.runOnUiThread {
                                    mCurrentFolderItem?.fastMusicItemsAdapter?.notifyDataSetChanged()
                                }

                                // A folder that is not collapsed causes the previous current
                                // folder to collapse and the matched one to expand; a collapsed
                                // folder is left as it is.
                                if (!folderItem.isCollapsed) {
                                    if (mCurrentFolderItem != null) {
                                        mCurrentFolderItem?.collapseFolder()
                                    }
                                    folderItem.expandFolder()
                                    showCurrentMusic(musicItem, folderItem)
                                } else {
                                    showCurrentMusic(musicItem, folderItem)
                                }

                                return
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Picker mode hands the item to MusicPickerActivity only when its name differs from the
     * session's current music and does not start with "random_". Otherwise the pick is cleared:
     * picking the track already held in the session toggles it off, and a "random_" item also
     * collapses every folder. Either clearing case returns before recording anything.
     */
    private fun showCurrentMusic(musicItem: MusicItem, folderItem: MusicFolderItem?) {
        if (!isAdded) return
        messageLog.error(
            "\n\n---------showCurrentMusic currentItem = " + musicItem?.getmMusic()?.music?.name + " isplaying ? :"
                + musicItem?.getmMusic()?.isSelected + "" + " previous item : " + mCurrentMusicItem?.getmMusic()?.music?.name + " is playing ? : "
                + mCurrentMusicItem?.getmMusic()?.isSelected + " " + "currentindex = " + currentIndexInFolder
        )
        if (doMusicPickerMode) {
            if ((activity as MusicPickerActivity).currentMusic?.name != mSessionManager.currentMusic?.name &&
                !musicItem?.getmMusic()?.name!!.startsWith("random_")
            ) {
                (activity as MusicPickerActivity).setMusic(musicItem.getmMusic())
            } else {
                (activity as MusicPickerActivity).currentMusic = null
                mSessionManager.currentMusic = null
                musicItem?.getmMusic()?.isSelected = (false)
                (activity as MusicPickerActivity).setMusic(MusicModel())
                // The runnable receives the folder so it can refresh that folder after the item
                // was unmarked.
                activity?.runOnUiThread(ShowCurrentMusicRunnable(folderItem))
                mSelectedMusicPath = ""
                if (musicItem?.getmMusic()?.name?.startsWith("random_")!!) {
                    collapseAllFolders()
                }
                return
            }
        }
        // Records the shown track so getCurrentPath and later deselection use it.
        mSessionManager.currentMusic = musicItem.getmMusic()
        mCurrentMusicItem = musicItem
        mCurrentFolderItem = folderItem
    }

    @Subscribe
    fun onEventLiveQuery(liveQueryEvent: EventLiveQuery) {
        // Reacts to REMI updates in player mode only; the picker keeps its own selection.
        messageLog.error("onEventLiveQuery mSessionManager?.currentRemiUser?.soundsSync: " + mSessionManager?.currentRemiUser?.soundsSync)
        messageLog.error("onEventLiveQuery liveQueryEvent?.remi?.soundsSync: " + liveQueryEvent.remi?.soundsSync)
        messageLog.error("====onEventLiveQuery onMusicFragments===== : " + liveQueryEvent.remi?.musicPath + " liveQueryEvent.state"
            + liveQueryEvent.state +
            " doMusicPickerMode =" + doMusicPickerMode
        )

        if (!doMusicPickerMode) {


            messageLog.error("====onEventLiveQuery onMusicFragments===== : " + liveQueryEvent.remi?.musicPath)
            messageLog.error("compare : " + liveQueryEvent.remi?.musicPath + " with previous item"
                + mCurrentMusicItem?.getmMusic()?.music?.path + "/" + mCurrentMusicItem?.getmMusic()?.music?.name + " mVolumeChanged = " + mVolumeChanged
            )
            // The new path is stored before the filter below, so getCurrentPath() sees it even when
            // this event does not reselect anything.
            mSessionManager?.currentRemiUser?.musicPath = liveQueryEvent.remi?.musicPath
            // Paths containing "random" or ":" never move the selection, and neither does the
            // first event after a volume change. mVolumeChanged is cleared after every event, so
            // only one event is skipped per volume change. A missing path goes on to the checks
            // below.
            if (liveQueryEvent.remi?.musicPath?.contains("random") != true &&
                liveQueryEvent.remi?.musicPath?.contains(":") != true &&
                !mVolumeChanged
            ) {
                // An empty musicPath unmarks the current track; any other path, or a missing one,
                // reselects through openCurrentFolder.
                if (liveQueryEvent.remi?.musicPath !== null &&
                    liveQueryEvent.remi?.musicPath?.isEmpty()!!) {

                    mCurrentMusicItem?.getmMusic()?.isSelected = false

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            mCurrentFolderItem?.fastMusicItemsAdapter?.notifyDataSetChanged()
                        }

                    })
                } else {
                    openCurrentFolder()
                }

            }
            mVolumeChanged = false
        }
    }

    /**
     * Only REMI_SELECTED triggers a reload; any other state or a null event is ignored.
     */
    @Subscribe
    fun onEventRemiPicked(remiEvent: RemiEvent?) {

        if (remiEvent != null && remiEvent.state == RemiEvent.REMI_SELECTED) {
            // The old REMI's items and the session's music list are dropped before init loads the
            // new REMI.
            folderItemAdapter?.clear()
            mSessionManager?.musicList?.clear()
            mSessionManager?.musicList = null
            currentIndexInFolder = 0

            init()
        }
    }

    /**
     * Drops view-bound references; EventBus registration stays until onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        folderList = null
        folderItemAdapter?.clear()
        folderItemAdapter = null
        mCurrentFolderItem = null
        mCurrentMusicItem = null
        mMusicControlsFragment = null

    }

    @Subscribe
    fun onEventBtnA2DP(event: MessageEvent) {


        // State 19 toggles every folder between expanded and collapsed.
        if (event.state == 19) {
            if (mIsExtended) {
                collapseAllFolders()
            } else {
                expandAllFolders()
            }

        } else if (event.state == 29) {

            // State 29 runs on the UI thread: it dismisses the download alert, and a positive code
            // other than 2 reloads through init. Code 2 and codes of zero or less only dismiss.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (isAdded) {
                        if (mca != null)
                            mca!!.dismiss()
                        if (event.code > 0 && event.code != 2) {
                            init()
                        } else {
                            if (event.code.equals(2)) {
                            }
                        }
                    }
                }
            })
        }
    }

    internal fun setMusicControlsListener() {
        messageLog.error("setMusicControlsListener")
        // Has no effect until mMusicControlsFragment is set.
        mMusicControlsFragment?.setOnMusicControlsListener(MusicFolderControlsListener (this) )
    }

    companion object {

        // region newInstance
        fun newInstance(
            showControls: Boolean, musicPickerMode: Boolean,
            selectedMusicName: String?
        ): MusicFolderFragment {

            // Both flags are always written, so onCreate never falls back to defaults; a null
            // selectedMusicName is read back as an empty path.
            val args = Bundle()
            args.putBoolean("showControls", showControls)
            args.putBoolean("musicPickerMode", musicPickerMode)
            args.putString("selectedMusicName", selectedMusicName)
            val frag = MusicFolderFragment()
            frag.arguments = args
            return frag
        }

        // endregion
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onViewCreated, so events keep arriving while the view is
        // destroyed but the fragment lives on.
        val eventBus = EventBus.getDefault()
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }

    }

}
