/*
 * Keeps a babyphone session alive in the background. On creation it takes a high-performance Wi-Fi
 * lock and a partial wake lock. Each start command registers it on the EventBus and schedules a
 * check every 30 seconds, with the first check after 20 seconds. While SessionManager reports the
 * babyphone started and the user not talking, each check restarts BackgroundBabyphoneService if
 * there was an exception, no audio, or the service is gone while the phone is online. A restart
 * deletes the user's Audio_Call records, starts the service and requests a new call from the
 * cloud, whose socket details go out as a BabyServiceEvent. After 50 counted restarts, a check
 * raises a notification and stops both services; onDestroy then releases the locks and posts a
 * SocketEvent with the error code.
 */
package com.app.urbanhello.services

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.app.urbanhello.R
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.events.SocketEvent
import com.app.urbanhello.fragments.RFragment
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.models.AudioCall
import com.app.urbanhello.utils.HelperMethods
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseQuery

import java.text.DateFormat
import java.util.Date
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BabyphoneManagerService : Service() {

    /**
     * Holds the latest call returned by the startAudioCall cloud function, after its state has
     * been set to true.
     */
    var mAudioCall: AudioCall? = null
    /**
     * Counts restarts. restart() increments it, and a socket state of 130 resets it to 0. When a
     * check finds it at exactly 50, the session ends.
     */
    private var counterBeforeStopSession = 0
    /**
     * Replaced on every start command. A single thread runs each check in turn, so checks never
     * overlap.
     */
    private var reconnectionManager: ScheduledExecutorService? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var mNotificationManager: NotificationManager? = null
    private var future: ScheduledFuture<*>? = null
    /**
     * Sent with SocketEvent 124 in onDestroy. It stays empty unless the restart limit set it to
     * "12".
     */
    private var error = ""


    /**
     * The locks are taken once per service instance and released only in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        wifiLock()
    }

    /**
     * Only delivered after onStartCommand registers this instance. States other than 130 and 123
     * are ignored.
     */
    @Subscribe
    fun onSocketEvent(socketEvent: SocketEvent) {
        when (socketEvent.socketState) {
            130 -> counterBeforeStopSession = 0

            123 -> EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_EVENT_SEND_IDS))
        }
    }

    private fun wifiLock() {
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mylock")
        val pManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Without reference counting, the single release in onDestroy frees the lock however many
        // times it was acquired.
        wifiLock?.setReferenceCounted(false)
        wifiLock?.let {
            if (!it.isHeld)
                it.acquire()
        }
        wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag")
        wakeLock?.let {
            if (!it.isHeld)
                it.acquire()
        }
    }

    //Periodically restarts the babyphone when audio is lost; gives up after 50 restarts
    private fun startBabyphoneReconnectionManager() {
        // A later start replaces the checks of an earlier one, which would otherwise run on.
        reconnectionManager?.shutdownNow()
        reconnectionManager = Executors.newSingleThreadScheduledExecutor()
        future = reconnectionManager?.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                // At one restart per tick, the counter reaches 50 on the tick at 20 + 49 × 30 =
                // 1490 s. The session then stops on the next tick, at 1520 s.
                if (counterBeforeStopSession == 50) {
                    Log.e(TAG, "counter == 50 Stopping session")
                    error = "12"
                    raiseNotification()
                    stopBackgroundBabyphoneService()
                    // stopSelf leads to onDestroy, which cancels these checks. The return skips
                    // the rest of this tick.
                    stopSelf()
                    return
                }
                Log.e(TAG, "counter : $counterBeforeStopSession")

                // No restart is attempted while the user is talking or before the babyphone has
                // been started.
                if ((SessionManager.getInstance().isBabyphoneStarted && !SessionManager
                        .getInstance().isTalking)) {
                    // Lost audio or a flagged exception forces a full stop first, so the service
                    // is started over rather than only sent another start command.
                    if (SessionManager.getInstance().babyphoneStoppedCauseOfException || !SessionManager.getInstance().receivingAudio) {
                        Log.e(TAG, "Restart babyphone from startBabyphoneReconnectionManager")
                        stopBackgroundBabyphoneService()
                        restart()
                    } else {
                        // Audio looks fine here, but the background service has died. It is
                        // restarted only if the phone has connectivity.
                        if (!isServiceRunning() && HelperMethods.isOnline(applicationContext)) {
                            restart()
                        }
                    }
                }
            }
        }, 20, 30, TimeUnit.SECONDS)
    }

    /**
     * Compares class names against the running services list to tell whether
     * BackgroundBabyphoneService is alive.
     */
    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getRunningServices(Integer.MAX_VALUE).forEach {
            if (BackgroundBabyphoneService::class.java.name == it.service.className)
                return true
        }
        return false
    }

    /**
     * Requests a new audio call for the current user, marks it active and, once the save callback
     * runs, posts its ip, port and id as socket info. On a cloud error nothing is posted, and a
     * later tick tries again.
     */
    private fun beginBabyphoneInitialization(isNotFirstConnection: Boolean) {
        // The cloud function receives the current user's object id under the key remiId.
        val params = HashMap<String, String?>()
        params["remiId"] = RFragment.mSessionManager.currentRemiUser.objectId
        ParseCloud.callFunctionInBackground<AudioCall>("startAudioCall", params, object : FunctionCallback<AudioCall> {
            override fun done(audioCall: AudioCall?, e: ParseException?) {
                if (e == null) {
                    mAudioCall = audioCall
                    mAudioCall?.callState = true
                    // The socket info is posted from the save callback, which does not inspect the
                    // save result.
                    mAudioCall?.saveInBackground {
                        SessionManager.getInstance().babyphoneStoppedCauseOfException = false
                        Log.e("babymanager", "=========startAudioCall=========")
                        val babyphoneEvent = BabyServiceEvent(BabyServiceEvent.BABY_EVENT_SOCKET_INFO)
                        babyphoneEvent.ip = audioCall?.ip
                        babyphoneEvent.port = audioCall?.port
                        babyphoneEvent.objId = audioCall?.objectId
                        // restart() passes false, so reconnections carry onlyTalking = false.
                        babyphoneEvent.onlyTalking = isNotFirstConnection
                        EventBus.getDefault().post(babyphoneEvent)
                    }
                }
            }
        })
    }

    /**
     * A failure to stop is only logged, so a check can still go on to restart.
     */
    private fun stopBackgroundBabyphoneService() {
        try {
            if (applicationContext != null)
                applicationContext?.stopService(Intent(applicationContext,
                        BackgroundBabyphoneService::class.java))
        } catch (e: Exception) {
            Log.e("babymanager", "stopBackgroundBabyphoneService : " + e.message)
        }
    }

    /**
     * Runs the restart in two stages: clear the old call records, then start the service and
     * request a new call.
     */
    private fun restart() {
        Log.e(TAG, "restart method called")

        // The counter is incremented before the query, so a failed query or a missing key still
        // counts toward the 50-restart limit.
        counterBeforeStopSession++
        val query = ParseQuery.getQuery<AudioCall>("Audio_Call")
        query.whereEqualTo("REMI", RFragment.mSessionManager.currentRemiUser)
        query.findInBackground { audioCalls, e ->
            Log.e(TAG, "audiocalls :  " + audioCalls  + " e : "+e)
            if (e == null) {

                audioCalls.forEach {
                    // The deletions run in the background and are not awaited before the new call
                    // is requested.
                    it.deleteInBackground()
                }

                if (applicationContext != null) {
                    val audioCallKey = HelperMethods.getAudioCallKey(applicationContext as Context)
                    // With an empty audio call key, nothing is restarted this time.
                    if (audioCallKey.isNotEmpty()) {
                        Log.e(TAG, "===========Baby is RESTARTING=============")
                        applicationContext?.startService(Intent(applicationContext,
                                BackgroundBabyphoneService::class.java))
                        beginBabyphoneInitialization(false)
                    }
                }
            } else{
                Log.e(TAG, "restart exception : "+e.message)
            }
        }
    }

    /**
     * Only logs each message it receives.
     */
    inner class BabyphoneManagerServiceHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            Log.e(TAG, "BabyphoneManagerServiceHandler handleMessage")
        }
    }

    @Subscribe
    fun onBabyEvent(event: BabyServiceEvent) {
        // A restart request marks the stream as lost and flags an exception, so the next tick takes
        // the full stop-and-restart path.
        if (event.state == BabyServiceEvent.BABY_NEED_RESTART) {
            Log.e(TAG, "onBabyEvent  BABY_NEED_RESTART")
            SessionManager.getInstance().receivingAudio = false
            SessionManager.getInstance().babyphoneStoppedCauseOfException = true
        }
    }

    //Registers for events and starts the reconnection checks
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand")
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        // A second start command replaces the running checks.
        startBabyphoneReconnectionManager()
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, hence the nullable parameter.
        return Service.START_STICKY
    }

    /**
     * Builds a reason string: the no-internet text when offline, otherwise the reason label
     * followed by "0".
     */
    private fun cause(): String {
        return when {
            !HelperMethods.isOnline(applicationContext) -> " "+getString(R.string.v_reason) + getString(R.string.error_no_internet)
            else -> getString(R.string.v_reason) + "0"
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Tells the user the babyphone was stopped after too many reconnections, showing the stop time
     * and a reason.
     */
    private fun raiseNotification() {
        Log.e(TAG, "raiseNotification")

        val currentTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date().time)
        var reason = ""
        // Reason order: a signed-in user marked offline gives offline_due_to_event; otherwise the
        // phone having no connectivity gives the lost-connection text; otherwise REMI is reported
        // as disconnected.
        reason = if (RFragment.mSessionManager?.currentRemiUser != null)
             if (!RFragment.mSessionManager?.currentRemiUser?.online!!)
                 getString(R.string.offline_due_to_event)
             else if (!HelperMethods.isOnline(applicationContext))
                 getString(R.string.the_phone_has_lost_connexion)
             else getString(R.string.remi_is_disconnect)
         else
            if (!HelperMethods.isOnline(applicationContext))
                getString(R.string.the_phone_has_lost_connexion)
            else getString(R.string.remi_is_disconnect)

        var notificationText = ""
        notificationText = getString(R.string.too_many_reco_baby) + "\n" + getString(R.string.babyphone_stop_at) + " : " + currentTime + "\n" + getString(R.string.v_reason) + " : " + reason
        val notification: Notification
        val session = SessionManager.getInstance()
        val mRemi = session.currentRemiUser
        var title = "REMI"
        // The title falls back to "REMI" when there is no user or the user has no name.
        if (mRemi != null)
            title = mRemi.name ?: "REMI"

        // From Oreo on, notifications need a channel, so one is created with high importance
        // before building.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(NotificationManager::class.java)
            val notificationChannel = NotificationChannel(getString(R.string.default_notification_channel_id), title, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = getString(R.string.default_notification_channel_id)
            notificationManager.createNotificationChannel(notificationChannel)
            notification = Notification.Builder(applicationContext, getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_babyphone_selected_notification)
                    .setOngoing(false)
                    .setStyle(Notification.BigTextStyle().bigText(notificationText))
                    .setAutoCancel(true)
                    .setContentText(notificationText)
                    .setContentTitle(title).build()

        }else {
            // On older versions, the builder without a channel is used and the default sound is
            // added.
            notification = NotificationCompat.Builder(applicationContext!!)
                    .setSmallIcon(R.drawable.ic_babyphone_selected_notification)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setOngoing(false)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setContentTitle(title)
                    .setContentText(notificationText).build()
        }

        try {

            mNotificationManager = applicationContext?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The fixed id 1339 means a later stop notification replaces an earlier one instead of
            // stacking.
            mNotificationManager?.notify(1339, notification)

        } catch (e: Exception) {
            Log.e("raiseNotification", "e :"+e.message)
            e.printStackTrace()
        }

        Log.e(TAG, "raiseNotification notify")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted before unregistering, so listeners learn the session ended and receive the error
        // code.
        EventBus.getDefault().post(SocketEvent(124, error))
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        // Cancelling with interrupt and then shutting down the executor ensures no further check
        // can restart the service after it is destroyed.
        future?.cancel(true)
        reconnectionManager?.shutdownNow()
        wifiLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }
        try {
            wakeLock?.let {
                if (it.isHeld)
                    it.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.e(TAG, "onDestroyBabyphoneServiceManager")
    }

    companion object {
        const val TAG = "BabyphoneManagerService"
    }
}
