/*
 * Shows the current Remi's alarms or naps in one RecyclerView, switching between them by the
 * session manager's nap mode. Loading runs as a chain: getAllMusicsAndSounds rebuilds the
 * session's music model list from the Remi's Music and then the Sounds, and then asks the Parse
 * manager for events or naps. Those results come back through the listener set in onCreateView,
 * are stored in the session manager, and either build the adapter for the mode (initialization) or
 * refill it (updateEvents). Tapping an item, or an add request from the EventBus, opens
 * EventSettingsActivity with request code 123, and an OK result with an "action" extra fetches the
 * list again. The fragment registers on the EventBus in onCreateView and onResume and unregisters
 * in onStop.
 */
package com.app.urbanhello.fragments.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import butterknife.Unbinder

import com.app.urbanhello.R
import com.app.urbanhello.activities.main.alarm.settings.EventSettingsActivity
import com.app.urbanhello.adapters.AlarmItem
import com.app.urbanhello.adapters.NapItem
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.RemiEvent
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.managers.ParseSDKManager
import com.app.urbanhello.models.Event
import com.app.urbanhello.models.Face
import com.app.urbanhello.models.Music
import com.app.urbanhello.models.MusicModel
import com.app.urbanhello.models.Nap
import com.app.urbanhello.models.Remi
import com.app.urbanhello.models.Sounds
import com.app.urbanhello.utils.MessageLog
import com.app.urbanhello.utils.MyTextView
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter
import com.mikepenz.fastadapter.listeners.OnClickListener
import com.mikepenz.itemanimators.SlideDownAlphaAnimator
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseQuery
import com.parse.ParseUser
import com.polyak.iconswitch.IconSwitch
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class EventMainFragment : RFragment() {

    /**
     * Released in onDestroyView only when it has been set.
     */
    private var unbind: Unbinder? = null
    /**
     * Built lazily by initRemiEvents on the first events result outside nap mode; null means no
     * alarm list exists yet for the current view, and onDestroyView resets it to null.
     */
    private var fastAlarmItemAdapter: FastItemAdapter<AlarmItem>? = null
    /**
     * The nap counterpart of fastAlarmItemAdapter, built on the first naps result in nap mode and
     * reset to null in onDestroyView.
     */
    private var fastNapItemAdapter: FastItemAdapter<NapItem>? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Set to true by pull to refresh. While it is true, a result is routed to updateEvents instead
     * of initialization, and every result handler resets it to false.
     */
    private var hasRefreshed = false
    /**
     * Keeps the extras of the last OK result; only the presence of its "action" string is used.
     */
    private var extras: Bundle? = null
    private var mCurrentRemi: Remi? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onCreateView, because the listener and the loading chain log
        // through it.
        messageLog = MessageLog(TAG)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_main_alarms, container, false)

        // Guarded because onResume registers too, and EventBus rejects a second registration of
        // the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        mCurrentRemi = mSessionManager!!.currentRemiUser
        // Starts with no alarm selected, so an earlier choice does not carry over into this view.
        mSessionManager!!.setAlarmSelected(null)

        // Replaces whatever listener the manager held, so getEvents and getNaps results from
        // anywhere in this fragment arrive here.
        mParseManager.setOnGetParseObjectsListener(object : ParseSDKManager.OnGetParseObjectsListener{
            override fun onGetEvents(events: List<Event>?) {
                // The manager keeps this listener after the tab is left; a late answer finds no view.
                if (!isAdded) return
                if (events != null){
                    // Sorted in place before storing, so the session list and the items built from
                    // it follow event time.
                    sortEvents(events)
                    mSessionManager!!.setEventList(events)
                    // Example: on the first load the alarm adapter is null and hasRefreshed is
                    // false, so initialization builds the list. On a later load, or after a pull
                    // to refresh, the existing adapter is refilled instead.
                    if (fastAlarmItemAdapter == null && !hasRefreshed){
                        initialization()
                    }else{
                        updateEvents()
                    }
                }
                // The refresh spinner is stopped even when events is null, so a failed fetch does
                // not leave it spinning.
                if (requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer) != null){
                    requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.isRefreshing = false
                }
                // Cleared here so that only the result that answers a refresh skips
                // initialization.
                hasRefreshed = false

            }

            override fun onGetNaps(naps: List<Nap>) {
                if (!isAdded) return
                mSessionManager!!.setNapList(naps)
                // Same routing as onGetEvents, keyed on the nap adapter.
                if (fastNapItemAdapter == null && !hasRefreshed){
                    initialization()
                }else{
                    updateEvents()
                }
                messageLog.error("get naps : "+naps.toString())
                if (requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer) != null){
                    requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.isRefreshing = false
                }
                hasRefreshed = false
            }
            // These result kinds are not used by this screen.
            override fun onGetMusics(musics: List<Music>) {}
            override fun onGetFaces(faces: List<Face>) {}
            override fun onGetSounds(sounds: List<Sounds>) {}
            override fun onGetAllMusicAndSound(m: List<MusicModel>) {
                messageLog.error("onGetAllMusicAndSound is nap mode : "+mSessionManager!!.isNapMode)
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initSwitchModeIcon()
        // Starts the loading chain. The loading indicator shown next stays visible until
        // updateEvents hides it.
        getAllMusicsAndSounds()
        if (requireView().findViewById<AVLoadingIndicatorView?>(R.id.aiv) != null){
            requireView().findViewById<AVLoadingIndicatorView?>(R.id.aiv)?.show()
        }
    }

    /**
     * The Music query, the Sounds query and the events or naps fetch run one after another in
     * nested callbacks, so the music model list holds this Remi's Music entries first and then the
     * Sounds. The ParseException arguments are not read, and a null result list simply adds
     * nothing.
     */
    private fun getAllMusicsAndSounds() {
        val query = ParseQuery.getQuery<Music>("Music")

            // Only Music rows whose REMI field points to the current Remi are returned.
            query.whereEqualTo("REMI", mSessionManager!!.currentRemiUser)

        query.findInBackground(object : FindCallback<Music> {

            override fun done(objects: List<Music>?, e: ParseException?) {
                // An existing list is emptied and reused rather than replaced, so repeated loads
                // do not stack duplicate entries.
                if (mSessionManager!!.musicModelList != null) {
                    if (mSessionManager!!.musicModelList != null)
                        mSessionManager!!.musicModelList?.clear()
                } else {
                    mSessionManager!!.setMusicModelList(ArrayList<MusicModel>())
                }

                if (objects != null) {
                    for (m in objects) {
                        if (mSessionManager!!.musicModelList != null)
                            mSessionManager!!.musicModelList?.add(MusicModel(m))
                    }
                }

                // With no logged-in Parse user the Sounds query is skipped and events are fetched
                // whatever the nap mode.
                if (ParseUser.getCurrentUser() != null){
                    ParseQuery.getQuery<Sounds>("Sounds").findInBackground(object : FindCallback<Sounds> {
                        override fun done(sounds: MutableList<Sounds>?, e: ParseException?) {
                            // Sounds are listed by type, then by name
                            sounds?.sortWith(compareBy({it.type},{it.name}))
                            if (sounds != null) {
                                for (s in sounds) {
                                    if (mSessionManager!!.musicModelList != null)
                                        mSessionManager!!.musicModelList?.add(MusicModel(s))
                                }
                            }

                            // Nap mode decides whether the chain ends with getEvents or getNaps.
                            if (!mSessionManager!!.isNapMode){
                                mParseManager.getEvents()
                            }else
                                if (mSessionManager!!.isNapMode){
                                    mParseManager.getNaps()
                                }else messageLog.error("onGetMusics else")
                        }
                    })
                }else{
                    mParseManager.getEvents()
                }

            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Clears any selection left by a settings screen, so the next add or edit starts from a
        // known state.
        mSessionManager!!.setAlarmSelected(null)
        mSessionManager!!.setSelectedNap(null)
        // Registers again because onStop unregisters.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Builds the list only while the fragment is attached to an activity. Otherwise the result
     * stays in the session manager and nothing is drawn.
     */
    private fun initialization() {
        messageLog.error("initialization")
        if (isAdded && activity != null) {

            initRemiEvents()
        }
    }

    private fun initRemiEvents() {

        // Alarm branch: taken only outside nap mode and only once per view, while the alarm
        // adapter is still null.
        if (fastAlarmItemAdapter == null && !mSessionManager!!.isNapMode) {
            fastAlarmItemAdapter = FastItemAdapter()
            layoutManager = LinearLayoutManager(activity,  RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setLayoutManager(layoutManager)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setNestedScrollingEnabled(false)
            // Attaches the alarm adapter to the shared RecyclerView; the nap branch attaches its
            // own adapter to the same view.
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.swapAdapter(fastAlarmItemAdapter, false)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setItemAnimator(SlideDownAlphaAnimator());
            // Pull to refresh in alarm mode reruns the whole Music, Sounds and events chain. The
            // nap listener only refetches naps, or reruns that chain once back in alarm mode.
            // Whichever adapter was created last owns the refresh listener.
            requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    hasRefreshed = true
                    getAllMusicsAndSounds()
                }
            })

            // A tap either shows the offline dialog or opens the settings screen to edit the
            // tapped alarm.
            fastAlarmItemAdapter?.withOnClickListener(object : OnClickListener<AlarmItem> {
                override fun onClick(
                    v: View?,
                    adapter: IAdapter<AlarmItem>,
                    item: AlarmItem,
                    position: Int
                ): Boolean {
                    if (activity != null) {
                        if (!activity!!.isFinishing && isAdded) {
                            // When the current Remi is offline, the dialog is shown and the tap is
                            // consumed without opening settings.
                            if (!mSessionManager?.currentRemiUser?.online!!) {
                                showOfflineREMIDialog(activity)
                                return true
                            }
                        }
                    }

                    // The tapped event goes into the session manager. In the bundle, "type" 1
                    // marks an alarm and "modification" an edit, against "type" 2 for naps and
                    // "add" for new entries.
                    mSessionManager!!.setAlarmSelected(item.getEvent())

                    val intent = Intent(context, EventSettingsActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type", 1)
                    bundle.putString("action", "modification")
                    intent.putExtras(bundle)

                    // The result arrives in onActivityResult, which does not compare the request
                    // code.
                    startActivityForResult(intent, 123)

                    return true
                }
            })
            // Fills the new adapter and returns, so the trailing updateEvents is not run a second
            // time.
            updateEvents()
            return
        }else if(fastNapItemAdapter == null && mSessionManager!!.isNapMode){
            fastNapItemAdapter = FastItemAdapter()
            layoutManager = LinearLayoutManager(activity,  RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setLayoutManager(layoutManager)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setNestedScrollingEnabled(false)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.swapAdapter(fastNapItemAdapter, false)
            requireView().findViewById<RecyclerView?>(R.id.rv_events)?.setItemAnimator(SlideDownAlphaAnimator());
            requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeContainer)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
                override fun onRefresh() {
                    hasRefreshed = true
                    // The mode is read when the refresh happens, not when the listener was set.
                    if (mSessionManager!!.isNapMode) {
                        mParseManager.getNaps()
                    } else getAllMusicsAndSounds()
                }
            })

            fastNapItemAdapter?.withOnClickListener(object : OnClickListener<NapItem> {
                override fun onClick(
                    v: View?,
                    adapter: IAdapter<NapItem>,
                    item: NapItem,
                    position: Int
                ): Boolean {
                    if (activity != null) {
                        if (!activity!!.isFinishing && isAdded) {
                            if (!mSessionManager?.currentRemiUser?.online!!) {
                                showOfflineREMIDialog(activity)
                                return true
                            }
                        }
                    }

                    mSessionManager!!.setSelectedNap(item.nap)

                    val intent = Intent(context, EventSettingsActivity::class.java)
                    val bundle = Bundle()
                    bundle.putInt("type", 2)
                    bundle.putString("action", "modification")
                    intent.putExtras(bundle)

                    startActivityForResult(intent, 123)

                    return true
                }
            })

        }

        // Reached after the nap branch, or when the adapter for the current mode already exists
        // and only needs refilling.
        updateEvents()

    }

    /**
     * On REMI_SELECTED, switches the fragment and the Parse manager to the new Remi, drops the
     * cached lists and selections, and reruns the whole loading chain. Any other state is ignored.
     */
    @Subscribe
    fun onRemiPicked(remi : RemiEvent){
        if (remi.state == RemiEvent.REMI_SELECTED){
            mCurrentRemi = remi.remi
            mParseManager.setCurrentRemi(remi.remi)


            mSessionManager!!.setNapList(null)
            mSessionManager!!.setEventList(null)
            mSessionManager!!.setMusicList(null)
            mSessionManager!!.setAlarmSelected(null)
            mSessionManager!!.setSelectedNap(null)

            getAllMusicsAndSounds()
        }
    }

    /**
     * Hides the loading indicator and clears the recycled view pool so item views built from old
     * data are not reused. It then rebuilds the current mode's adapter from the session list and
     * shows it through updateAdapter. If the adapter or list for the mode is null, only
     * updateAdapter runs, on whatever the adapters already hold.
     */
    fun updateEvents(){
        messageLog.error("updateEvents")
        if (requireView().findViewById<AVLoadingIndicatorView?>(R.id.aiv) != null){
            requireView().findViewById<AVLoadingIndicatorView?>(R.id.aiv)?.hide()
        }
        if (requireView().findViewById<RecyclerView?>(R.id.rv_events) != null)
        requireView().findViewById<RecyclerView?>(R.id.rv_events)?.recycledViewPool?.clear()


        // Every item is recreated from the session event list, and updateAdapter is called here
        // and the method returns, so it runs once per call.
        if (fastAlarmItemAdapter != null && mSessionManager!!.eventList != null && !mSessionManager!!.isNapMode) {
            fastAlarmItemAdapter?.clear()
            for (e in mSessionManager!!.eventList!!) {
                fastAlarmItemAdapter?.add(AlarmItem(context, e))
            }
            updateAdapter()
            return
        }else if (fastNapItemAdapter != null && mSessionManager!!.napList != null && mSessionManager!!.isNapMode){
            fastNapItemAdapter?.clear()
            messageLog.error("fastNapItemAdapter init naps")
            for (n in mSessionManager!!.napList!!){
                fastNapItemAdapter?.add(NapItem(context, n))
            }
        }

        updateAdapter()

    }

    /**
     * The add button arrives as a MessageEvent. The offline check runs before the state check, so
     * any MessageEvent received while the Remi is offline shows the dialog.
     */
    @Subscribe
    fun onEventBtnAddAlarmClicked(event : MessageEvent){
        if (activity != null) {
            if (!activity!!.isFinishing && isAdded) {
                if (!mSessionManager?.currentRemiUser?.online!!) {
                    showOfflineREMIDialog(activity)
                    return
                }
            }
        }

        if (event.state == 6) {

            messageLog.error("onEventBtnAddAlarmClicked")

            if (requireView().findViewById<LinearLayout?>(R.id.ly_main) != null) run {
                // With 13 or more alarm items, a snackbar reports the limit and the return leaves
                // the whole method, so the settings screen is not opened.
                if (fastAlarmItemAdapter != null && fastAlarmItemAdapter!!.getAdapterItemCount() >= 13 ){
                    Snackbar.make(requireView().findViewById<LinearLayout>(R.id.ly_main), R.string.alert_limit_event, Snackbar.LENGTH_LONG).show()
                    return
                }
            }

            // No selection is kept, so the settings screen opens with "add" for a new alarm or
            // nap, depending on the mode.
            mSessionManager!!.setAlarmSelected(null)
            mSessionManager!!.setSelectedNap(null)

            if (isAdded) {
                val intent = Intent(context, EventSettingsActivity::class.java)

                val bundle = Bundle()
                if (mSessionManager!!.isNapMode){
                    bundle.putInt("type",2)
                }else {
                    bundle.putInt("type", 1)
                }
                bundle.putString("action", "add")

                intent.putExtras(bundle)
                startActivityForResult(intent, 123)
            }

        }
    }

    /**
     * Through runOnUiThread, re-attaches the adapter for the current mode and notifies it; alarm
     * items are also reordered by time first. Nothing happens while the fragment is detached or an
     * adapter is null.
     */
    private fun updateAdapter() {
        if (activity != null && isAdded) {
            activity?.runOnUiThread {
                if (mSessionManager!!.isNapMode){
                    if (requireView().findViewById<RecyclerView?>(R.id.rv_events) != null && fastNapItemAdapter != null){
                        requireView().findViewById<RecyclerView?>(R.id.rv_events)?.swapAdapter(fastNapItemAdapter, false)
                        fastNapItemAdapter?.notifyDataSetChanged()
                    }
                } else
                if (requireView().findViewById<RecyclerView?>(R.id.rv_events) != null && fastAlarmItemAdapter != null) {
                    requireView().findViewById<RecyclerView?>(R.id.rv_events)?.swapAdapter(fastAlarmItemAdapter, false)
                    sortAlarmItem(fastAlarmItemAdapter?.getAdapterItems()!!)
                    fastAlarmItemAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Any OK result whose extras carry an "action" string fetches again for the current mode, and
     * the reply goes through the listener into updateEvents.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        messageLog.error("alarmsFragment : onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.extras != null) {
                extras = data.extras
                if (extras != null && extras!!.getString("action") != null) {
                    if (mSessionManager!!.isNapMode) {
                        mParseManager.getNaps()
                    } else {
                        mParseManager.getEvents()
                    }
                }
            }
        }
    }

    /**
     * Orders alarm items by event time; when either time is null the comparator returns 0, so that
     * pair counts as equal.
     */
    private fun sortAlarmItem(alarmItems: List<AlarmItem>) {
        Collections.sort(alarmItems, Comparator<AlarmItem> { o1, o2 ->
            var result = 0
            if (o1.getEvent().dateEventTime != null && o2.getEvent().dateEventTime != null) {
                result = o1.getEvent().dateEventTime?.compareTo(o2.getEvent().dateEventTime!!)!!
            }
            result
        })
    }

    /**
     * Same ordering for raw events, applied to the list from onGetEvents before it is stored.
     */
    private fun sortEvents(events: List<Event>) {
        Collections.sort(events, Comparator<Event> { o1, o2 ->
            var result = 0
            if (o1.dateEventTime != null && o2.dateEventTime != null) {
                result = o1.dateEventTime?.compareTo(o2.dateEventTime!!)!!
            }
            result
        })
    }

    /**
     * Shows the mode switch in place of the header, with LEFT meaning alarms and RIGHT meaning
     * naps, as read from the stored mode. Switching sets the mode, clears selections and fetches
     * only events or naps; the music model list is not reloaded.
     */
    private fun initSwitchModeIcon() {
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.visibility = View.VISIBLE
        requireView().findViewById<MyTextView?>(R.id.tv_header)?.visibility = View.INVISIBLE
        if (mSessionManager!!.isNapMode) {
            requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setChecked(IconSwitch.Checked.RIGHT)
        } else {
            requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setChecked(IconSwitch.Checked.LEFT)
        }

        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setActiveTintIconLeft(ContextCompat.getColor(context!!, R.color.material_color_black))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setInactiveTintIconRight(ContextCompat.getColor(context!!, R.color.white))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setInactiveTintIconLeft(ContextCompat.getColor(context!!, R.color.white))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setActiveTintIconRight(ContextCompat.getColor(context!!, R.color.material_color_black))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setThumbColorLeft(ContextCompat.getColor(context!!, R.color.white))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setThumbColorRight(ContextCompat.getColor(context!!, R.color.white))
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.white_transparent_100))
        // The mode is written to the session manager before the fetch, so the result handler
        // routes it to the matching adapter.
        requireView().findViewById<IconSwitch?>(R.id.icon_switch)?.setCheckedChangeListener(object : IconSwitch.CheckedChangeListener{
            override fun onCheckChanged(current: IconSwitch.Checked?) {
                mSessionManager!!.setAlarmSelected(null)
                mSessionManager!!.setSelectedNap(null)
                if (current == IconSwitch.Checked.LEFT){
                    mSessionManager.setIsNapMode(false)
                    mParseManager.getEvents()
                }else {
                    mSessionManager.setIsNapMode(true)
                    mParseManager.getNaps()
                }

            }
        })
    }

    /**
     * Empties both adapters, drops their click listeners and sets them to null, so the first
     * result for a new view runs initialization again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (unbind != null)
            unbind!!.unbind()
        if (fastAlarmItemAdapter!=null){
            fastAlarmItemAdapter?.clear()
            fastAlarmItemAdapter?.withOnClickListener(null)
            fastAlarmItemAdapter = null
        }
        if (fastNapItemAdapter!=null){
            fastNapItemAdapter?.clear()
            fastNapItemAdapter?.withOnClickListener(null)
            fastNapItemAdapter = null
        }
        layoutManager = null
        extras = null
    }

    /**
     * Between onStop and the next onResume, RemiEvent and MessageEvent posts do not reach this
     * fragment.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    companion object{
        /**
         * Tag passed to MessageLog in onCreate.
         */
        private val TAG = "EventMainFragment"
    }

}
