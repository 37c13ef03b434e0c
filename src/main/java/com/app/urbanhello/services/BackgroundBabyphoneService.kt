/*
 * Runs a foreground service that links the phone to a device through a TCP message stream and a
 * UDP audio channel, playing the device's audio and sending microphone audio back. EventBus events
 * drive it: socket info or an open request starts an OpenSocketConnectionTask, and socketListener
 * then reads fixed-size TCP chunks, running doAction and then setState on each. A UID reply binds
 * the UDP socket and starts the listen and handshake threads plus periodic keep-alives. Received
 * frames are G.722-decoded and played only past a noise threshold, and talk events record, encode
 * and send microphone frames. Several threads share the flags, sockets and streams held in plain
 * fields.
 */
package com.app.urbanhello.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.app.urbanhello.R
import com.app.urbanhello.events.AudioEvent
import com.app.urbanhello.events.BabyServiceEvent
import com.app.urbanhello.events.MessageEvent
import com.app.urbanhello.events.SocketEvent
import com.app.urbanhello.managers.CodecLibWrapper
import com.app.urbanhello.managers.SessionManager
import com.app.urbanhello.tasks.OpenSocketConnectionTask
import com.app.urbanhello.tasks.SendIdsTask
import com.app.urbanhello.utils.HelperMethods
import com.app.urbanhello.utils.MessageLog
import com.app.urbanhello.utils.XXTEA

import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteOrder
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okio.Buffer
import okio.BufferedSource
import okio.Okio

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BackgroundBabyphoneService : Service() {

    /**
     * Milliseconds, used both as the initial play-everything window in decodeAudio and as the hold
     * time after the last loud frame.
     */
    private val DELAY: Long = 15000

    /**
     * Public so code outside this class can read or assign it; setState, onDestroy and close all
     * dereference it.
     */
    var socket: Socket? = null
    private var mCodecLibWrapper: CodecLibWrapper? = null
    private var recorder: AudioRecord? = null
    private var mAudioTrack: AudioTrack? = null
    /**
     * Loop condition of startRecorder's send loop; clearing it ends the loop after the current
     * frame.
     */
    private var isTalking: Boolean = false
    private var isListening: Boolean = false
    /**
     * Loop condition of UDP_ClientListen; cleared by onDestroy and close so the listener exits
     * after its current receive.
     */
    private var runClient = false

    var dstAddress: String? = null
        private set
    var dstPort: Int = 0
        private set
    private var interuptedThread: Boolean = false
    var peerId: String? = null
        private set
    var sessionId: String? = null
        private set
    var socketState: Int = 0
    private var dOut: DataOutputStream? = null
    var serverState: Int = 0
        private set
    /**
     * Filled from the TCP reply that follows a UID message and used as the prefix of every UDP
     * packet sent.
     */
    private var UID = ""

    private var udpSocket: DatagramSocket? = null

    private var mOpenSocketTask: OpenSocketConnectionTask? = null

    private var isOnlyTalking: Boolean = false

    private var mServiceLooper: Looper? = null
    private var handler: Handler? = null

    private val SIG = "SIG"
    private var mIntent: Intent? = null

    private var schedulerUDPSCO: ScheduledExecutorService? = null
    private var schedulerSCO: ScheduledExecutorService? = null

    /**
     * Set to false when a UDP packet containing the text UDP arrives.
     */
    private var noResponseFromUDP: Boolean? = true
    private var hasBeenRestarted = false

    private var mSessionManager: SessionManager? = null
    private var mContext: Context? = null
    /**
     * True while loud audio was heard within the last DELAY ms; together with isFirstInstance it
     * decides whether decodeAudio writes to the track.
     */
    private var canPlay = false

    /**
     * Tracks audio focus: set when focus is granted and changed by the focus listener;
     * UDP_ClientListen decodes only while it is true.
     */
    private var canPlayAudio = false

    private var runnable: Runnable? = null
    /**
     * Stays true until DELAY ms after the first decoded frame, so the first 15 seconds play
     * regardless of loudness.
     */
    private var isFirstInstance = true
    /**
     * Peak-to-peak loudness threshold in 16-bit sample units; for example a stored threshold of 10
     * gives 10 * 257 = 2570.
     */
    private var limitMax: Int = 0
    private var limit: Int 		= 0
    private var am: AudioManager? = null
    private var amListener: AudioManager.OnAudioFocusChangeListener? = null

    private var messageLog: MessageLog? = null

    private var wifiLock: WifiManager.WifiLock? = null

    private var wakeLock: PowerManager.WakeLock? = null

    private val sIds = "SIDS"

    /**
     * Each access builds a new task, so every open() runs a fresh one.
     */
    val openTaskInstance: OpenSocketConnectionTask
        get() = OpenSocketConnectionTask()

    val sendIdInstance: SendIdsTask
        get() = SendIdsTask()

    // Number of bytes to read next from the TCP socket, depending on the current server state
    private val bufferSize: Int
        get() = when (serverState) {
            // Example: a 3-byte "000" sets SERVER_GET_CODE, so the next read takes 800 bytes; a
            // "UID" or "CHA" makes it 10 bytes; any other state goes back to 3-byte messages.
            SERVER_GET_CODE -> 800
            SERVER_SEND_UID, SERVER_SEND_CHA
            -> 10
            else -> 3
        }

    /**
     * Prepares the codec, audio output, locks and EventBus subscription, then enters the
     * foreground; no connection is opened until an event asks for one.
     */
    override fun onCreate() {
        super.onCreate()

        Log.e("BabyphoneService", "===========CREATING SERVICE==========")

        // Its looper is stored in mServiceLooper.
        val thread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
        thread.start()

        hasBeenRestarted = false

        // Math.random() * 100 truncates to 0..99, so peerId ranges from Android000 to Android099.
        val randomNum = (Math.random() * 100).toInt()
        peerId = "Android" + String.format("%03d", randomNum)
        messageLog = MessageLog("ServiceAudio")
        messageLog!!.error("onCreateService")
        mContext = applicationContext
        mSessionManager = SessionManager.getInstance()
        if (mSessionManager?.getCurrentRemiUser()
                ?.getNoiseNotificationThreshold() != null
        ) {
            // The multiplier scales the user's threshold into sample units; BABY_LIMITE_VALUE can
            // later replace limitMax directly without scaling.
            limitMax = mSessionManager?.getCurrentRemiUser()
                ?.getNoiseNotificationThreshold()!! * 257
        }
        sessionId = "bsSessionId"
        dstAddress = "192.168.1.18"
        dstPort = 5555
        socketState = 0
        interuptedThread = false
        dOut = null

        mServiceLooper = thread.looper

        // Must run after messageLog is created, because initAudioTrackAndCodec dereferences it
        // with !!.
        initAudioTrackAndCodec()

        wifiLock()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        startForeground(
            1338,
            raiseNotification()
        )//This Id Can't be 0 or notification not working
    }

    /**
     * On API 26 and above a channel must exist before the notification is posted, so it is created
     * first; older versions build through NotificationCompat with a fixed title.
     */
    private fun raiseNotification(): Notification {
        var title = "REMI"
        // Uses the current user's name as the title and falls back to the default when there is no
        // user or no name.
        SessionManager.getInstance()?.getCurrentRemiUser()?.let {
            title = it.getName() ?: "REMI"
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.default_notification_channel_id),
                title, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.setDescription(getString(R.string.default_notification_channel_id))
            getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
            Notification.Builder(applicationContext, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_babyphone_selected_notification)
                .setOngoing(true)
                .setContentTitle(title)
                .setContentText(getString(R.string.babyphone_started))
                .build()
        } else NotificationCompat.Builder(applicationContext)
            .setSmallIcon(R.drawable.ic_babyphone_selected_notification)
            .setOngoing(true).setContentTitle("REMI").setContentText(getString(R.string.babyphone_started)).build()
    }

    /**
     * Keeps the Wi-Fi radio in high-performance mode and the CPU awake so streaming continues with
     * the screen off; onDestroy releases both locks.
     */
    private fun wifiLock() {
        if (messageLog != null)
            messageLog!!.error("handleMessage")

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mylock")
        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (wifiLock != null)
            // Without reference counting, one release() frees the lock however many times it was
            // acquired.
            wifiLock!!.setReferenceCounted(false)

        if (wifiLock != null && !wifiLock!!.isHeld)
            wifiLock!!.acquire()

        wakeLock  = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag")
        if (wakeLock != null &&!wakeLock!!.isHeld)
            wakeLock!!.acquire()
    }

    /**
     * Decodes one received G.722 frame, posts its loudness as an AudioEvent, and plays it only
     * inside the startup window or while loudness stays above limitMax.
     */
    private fun decodeAudio(buffer: ByteArray) {

        if (messageLog != null)
            messageLog!!.error("Decoding audio... limit max" + limitMax)

        // Asks the decoder for 1600 PCM samples; if the wrapper is null the !! on the next line
        // throws and the catch logs it.
        val shortBuffer: ShortArray? = mCodecLibWrapper?.g722_decode(buffer, 1600)
        try {
            // Peak-to-peak amplitude of the frame, e.g. samples from -1200 to 1500 give 2700,
            // which reaches a limitMax of 2570.
            limit = shortBuffer?.max()!! - shortBuffer?.min()!!

            if (messageLog != null)
                messageLog!!.error("Decoding audio...  limit" + limit)

            val audioEvent = AudioEvent()
            audioEvent.volume = limit
            audioEvent.state = 2
            EventBus.getDefault().post(audioEvent)

            // Each frame decoded before the flag flips posts another delayed reset; all of them
            // only set it to false.
            if (isFirstInstance) {
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        isFirstInstance = false
                    }
                }, DELAY)
            }

            // A loud frame replaces any pending timer with a new one, so playback stays enabled
            // until DELAY ms after the last frame that reached the threshold.
            if (limit >= limitMax) {
                canPlay = true
                if (handler != null && runnable != null) {
                    handler?.removeCallbacks(runnable)
                    runnable = null
                    handler = null
                }
                handler = Handler(Looper.getMainLooper())
                runnable = object : Runnable {
                    override fun run() {
                        // When the timer fires, playback stops only if the latest measured frame
                        // is still below the threshold; otherwise canPlay stays true until a later
                        // timer sees a quiet frame.
                        if (limit < limitMax)
                            canPlay = false
                        handler?.removeCallbacks(runnable)
                        runnable = null
                        handler = null
                    }
                }

                handler?.postDelayed(runnable, DELAY)
            }

            if (canPlay || isFirstInstance) {
                if (messageLog != null)
                    messageLog!!.error("playing audio from remi $this")
                // Writes the 1600 decoded samples to the streaming track, which blocks until they
                // fit in its buffer.
                mAudioTrack?.write(shortBuffer!!, 0, 1600)
            } else {
                if (messageLog != null)
                    messageLog!!.error("Not playing Audio limitMax : $limitMax")
            }

            // Marks audio as received; UDP_ClientSendSCO clears it every 15 s, so it reflects
            // traffic in the latest interval.
            mSessionManager?.setReceivingAudio(true)

        } catch (ex: Exception) {
            if (messageLog != null)
                messageLog!!.error("Error in decode Audio : " + ex.message)
            ex.printStackTrace()
        }
    }

    /**
     * Answers a CHA challenge by writing the SIG marker and then the challenge encrypted with
     * XXTEA under the stored call key, flushing after each; a null dOut skips both writes.
     */
    private fun sendEncryptedChallenge(challenge: String) {
        Log.e("sendEncryptedChallenge", "Challenge = $challenge")
        try {
            val key = HelperMethods.getAudioCallKey(mContext)
            val encryptedMessage = XXTEA.encrypt(challenge.toByteArray(), key)
            dOut?.write(SIG.toByteArray())
            dOut?.flush()
            dOut?.write(encryptedMessage)
            dOut?.flush()
        } catch (e: Exception) {
            Log.e("Exception", "sendEncryptedChallenge Exception : " + e.message)
            e.printStackTrace()
        }

    }

    /**
     * Maps a 3-byte message to the next server state, which also fixes the next read length
     * through bufferSize; unrecognised bytes, including payloads, fall back to SERVER_SEND_FRAME.
     */
    private fun setState(messageBytes: ByteArray) {
        val message = String(messageBytes)
        if (messageLog != null)
            messageLog!!.error(" set state : is SocketConnected ? " + socket!!.isConnected + " message : " + message)
        when (message) {
            "SIO" -> serverState = SERVER_SEND_SIO
            "SIW" -> {
                serverState = SERVER_SEND_SIW
                val event = SocketEvent()
                // SIW and SOK post SocketEvents with codes 125 and 130; SIE and DIS post error
                // code 126 through sendErrorEvent.
                event.socketState = 125
                EventBus.getDefault().post(event)
            }
            "SIE" -> {
                serverState = SERVER_SEND_SIE
                sendErrorEvent(null)
            }

            "CHA" -> serverState = SERVER_SEND_CHA
            "SOK" -> {
                serverState = SERVER_SEND_SOK
                val event = SocketEvent()
                event.socketState = 130
                EventBus.getDefault().post(event)
            }
            "AUS" -> serverState = SERVER_SEND_AUS
            "AUD" -> serverState = SERVER_SEND_AUD
            "000" -> serverState = SERVER_GET_CODE
            "UID" -> serverState = SERVER_SEND_UID
            "DIS" -> sendErrorEvent(null)
            else  -> serverState = SERVER_SEND_FRAME
        }
        if (messageLog != null)
            messageLog!!.error("message : $message  setState $serverState")
    }

    /**
     * Action executed for each incoming message depending on current state
     */
    private fun doAction(messageBytes: ByteArray) {

        // doAction runs before setState for the same bytes, so here serverState still describes
        // the header that announced this payload.
        val message = String(messageBytes)

        if (messageLog != null)
            messageLog!!.error("message audio : $message server state :$serverState")
        // The 10-byte payload after a UID header is the id; it binds the UDP socket to dstPort and
        // starts the keep-alive schedule and the two UDP threads.
        if (serverState == SERVER_SEND_UID) {
            if (messageLog != null) messageLog!!.error(
                "SERVER_SEND_UID : $message"
            )
            UID = message
            try {
                // Created unbound so reuseAddress can be set before bind; binding to dstPort makes
                // the local port equal to the remote one.
                udpSocket = DatagramSocket(null)
                udpSocket?.reuseAddress = true
                udpSocket?.broadcast = true
                udpSocket?.bind(InetSocketAddress(dstPort))

                val sizeSco = 5
                schedulerSCO = Executors.newSingleThreadScheduledExecutor()
                if (schedulerSCO != null)
                    // Writes SCO on the TCP stream every 5 minutes, first after 5 minutes.
                    schedulerSCO?.scheduleAtFixedRate(sendSCO(), 5, sizeSco.toLong(), TimeUnit.MINUTES)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // These threads start even when socket setup threw above; they then work with whatever
            // udpSocket holds.
            val client = Thread(UDP_ClientListen())
            client.start()
            val clientSend = Thread(UDP_ClientSend())
            clientSend.start()

        }else if (serverState == SERVER_SEND_CHA) {
            // The 10-byte payload after CHA is the challenge; forcing SERVER_SEND_FRAME afterwards
            // matches what setState assigns to the unrecognised payload.
            sendEncryptedChallenge(message)
            serverState = SERVER_SEND_FRAME
        } else if (serverState == SERVER_SEND_SOK) {
            val event = SocketEvent()
            event.socketState = SERVER_SEND_SOK
            EventBus.getDefault().post(event)

        } else if (serverState == SERVER_SEND_SIE || serverState == SERVER_GET_CODE) {

        } else if (serverState == SERVER_SEND_SER) {

        }

    }


    /**
     * Starts a thread that blocks reading the TCP input until interuptedThread is set, a SOK
     * message arrives, or an IOException asks for a restart.
     */
    fun socketListener() {
        messageLog!!.error("socketListener")
        val socketThread = Thread(object : Runnable {
            override fun run() {
                noResponseFromUDP = true

                try {
                    val inputStream = socket?.getInputStream()
                    var source: BufferedSource? = null
                    // The first message is always read as 3 bytes; later sizes come from
                    // bufferSize after each setState.
                    var readBufferSize = 3
                    if (inputStream != null) {
                        source = Okio.buffer(Okio.source(inputStream))
                    }
                    while (!interuptedThread) {

                        messageLog?.error("socketListener loop")
                        val sink = Buffer()
                        // readFully blocks until exactly readBufferSize bytes arrive and throws
                        // EOFException, an IOException, if the stream ends first.
                        source?.readFully(sink, readBufferSize.toLong())
                        val buffer = sink.readByteArray()
                        messageLog?.error("buffer : " + Arrays.toString(buffer))
                        doAction(buffer)
                        setState(buffer)
                        // Must follow setState, since the state just set decides how long the next
                        // message is.
                        readBufferSize = bufferSize

                        //close thread if status is ok
                        val message = String(buffer)

                        // A SOK message ends the TCP read loop; setState has already posted code
                        // 130 for it.
                        if (message == "SOK") {
                            interuptedThread = true
                        }
                        // On SER a message event is posted after 10 s on the main thread; the loop
                        // keeps reading.
                        if (message == "SER") {
                            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                override fun run() {
                                    EventBus.getDefault().post(MessageEvent("You need to pair REMI again") )
                                }
                            }, 10000)

                        }
                    }
                    messageLog?.error("socketListener loop has been stoped")

                } catch (e: IOException) {
                    e.printStackTrace()
                    messageLog?.error("socketListener error : " + e.message)
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_NEED_RESTART) )

                }

            }
        })
        socketThread.start()
    }


    /**
     * Runs on its own thread while isTalking: records 1600 samples per pass, encodes them with
     * G.722 and sends them over UDP to dstAddress:dstPort behind a UID + "AUD000" header.
     */
    private fun startRecorder() {
        // 1600 samples at 16 kHz is 100 ms of mono audio, and 3200 bytes is the same amount as raw
        // 16-bit data for the pre-Lollipop read path.
        var buffer = ShortArray(1600)
        var byteBuffer = ByteArray(3200)
        val host: InetAddress

        var encodedG722: ByteArray?
        try {
            host = InetAddress.getByName(dstAddress)
            recorder?.startRecording()
            // A closed UDP socket is only logged here; the first send then throws and the catch
            // reports code 126.
            if (udpSocket!!.isClosed) messageLog!!.error("udp close")
            while (isTalking) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = ShortArray(1600)
                } else {
                    byteBuffer = ByteArray(3200)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    recorder?.read(buffer, 0, 1600)
                } else {
                    recorder?.read(byteBuffer, 0, 3200)
                }

                if (messageLog != null) messageLog!!.error("isTalkingNow : $isTalking")
                // Older versions read raw bytes, which are turned into shorts before encoding.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (messageLog != null) messageLog!!.error("byte2short")
                    buffer = HelperMethods.bytesToShorts(byteBuffer)

                }
                encodedG722 = mCodecLibWrapper?.g722_encode(buffer, buffer.size)

                val audKey = UID + "AUD000"
                val audData: ByteArray = audKey.toByteArray()
                // Packet layout: UID bytes, then "AUD000", then the encoded frame; a null encoder
                // result throws here and ends the loop through the catch.
                val d = ByteArray(encodedG722?.size!! + audData.size)
                System.arraycopy(audData, 0, d, 0 , audData.size )
                System.arraycopy(encodedG722, 0, d, audData.size , encodedG722!!.size)
                val packet = DatagramPacket(
                    d,
                    d.size,
                    host,
                    dstPort
                )
                udpSocket?.send(packet)


            }
        } catch (e: Exception) {
            messageLog!!.error("IOException " + e.message)
            e.printStackTrace()
            // Any failure, including a send on a closed socket, stops recording and posts error
            // code 126 with the exception message.
            EventBus.getDefault().post(SocketEvent(126, e.message))
        }


    }

    /**
     * Clearing isTalking first lets the recording thread's loop end.
     */
    private fun stopRecorder() {
        isTalking = false
        if (recorder != null) {
            recorder?.stop()
            recorder?.release()
            recorder = null
        }
    }

    /**
     * EventBus entry point for control events; it runs on the posting thread because no thread
     * mode is given.
     */
    @Subscribe
    fun onEvent(
        event: BabyServiceEvent
    ) {
        when (event.state) {
            BabyServiceEvent.BABY_EVENT_OPEN_CONNECTION -> {
                messageLog!!.error("BABY_EVENT_OPEN_CONNECTION")
                open()
            }
            BabyServiceEvent.BABY_EVENT_TIME_OUT -> {
                isListening = false
                messageLog!!.error("BABY_EVENT_TIME_OUT")
            }
            // The recorder is created before the flag is set and the thread started, since
            // startRecorder begins by calling startRecording on it.
            BabyServiceEvent.BABY_START_TALKING -> {
                initAudioRecoder()
                isTalking = true
                val thread = Thread(object : Runnable {
                    override fun run() {
                        startRecorder()
                    }
                })
                thread.start()
                messageLog!!.error("BABY_START_TALKING")
            }
            BabyServiceEvent.BABY_STOP_TALKING -> {
                isTalking = false
                stopRecorder()
                messageLog!!.error("BABY_STOP_TALKING")
            }
            BabyServiceEvent.BABY_START_LISTENING -> isListening = true
            BabyServiceEvent.BABY_EVENT_SEND_IDS -> {
                messageLog!!.error("BABY_EVENT_SEND_IDS")
                sendIds()
            }
            // Sets the target session, host and port before opening; onlyTalking must be non-null
            // or !! throws, and when true received audio is not decoded.
            BabyServiceEvent.BABY_EVENT_SOCKET_INFO -> {
                messageLog!!.error("BABY_EVENT_SOCKET_INFO =  sessionId = " + event.objId + " ip : " + event
                    .ip + " port : " + event.port)
                sessionId = event.objId
                dstAddress = event.ip
                dstPort = event.port
                isOnlyTalking = event.onlyTalking!!

                open()
            }
            // Replaces the threshold directly, without the * 257 scaling used in onCreate.
            BabyServiceEvent.BABY_LIMITE_VALUE -> {
                limitMax = event.limiteValue

            }
        }
    }

    /**
     * Passes this service to a fresh SendIdsTask.
     */
    private fun sendIds() {
        val sendIdsTask = sendIdInstance
        sendIdsTask?.execute(this)
    }

    /**
     * Passes this service to a fresh OpenSocketConnectionTask; mOpenSocketTask is not assigned
     * here.
     */
    private fun open() {
        val openSocketTask = openTaskInstance
        openSocketTask?.execute(this)
    }

    /**
     * Error code 126 is also used by startRecorder's failure path.
     */
    fun sendErrorEvent(error: String?) {
        val socketEvent = SocketEvent()
        socketEvent.error = error
        socketEvent.socketState = 126
        EventBus.getDefault().post(socketEvent)
    }

    /**
     * Creates a 16 kHz mono 16-bit microphone recorder; the buffer is 3200 bytes on Lollipop and
     * above and 6400 bytes below.
     */
    private fun initAudioRecoder() {

        if (messageLog != null) messageLog!!.error(
            "endian : " + ByteOrder.nativeOrder()
        )
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                recorder =
                    AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3200)
            } else {
                recorder =
                    AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 6400)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Initialises both codec directions, starts a streaming 16 kHz mono output track, and requests
     * music-stream audio focus; canPlayAudio is set only if focus is granted.
     */
    private fun initAudioTrackAndCodec() {
        messageLog!!.error("initAudioTrackAndCodec :")
        mCodecLibWrapper = CodecLibWrapper()
        mCodecLibWrapper?.g722_decoder_init()
        mCodecLibWrapper?.g722_coder_init()
        // Minimum buffer size the platform reports for this format, used as the track's buffer.
        val bufferSizeOut = AudioTrack.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        mAudioTrack = AudioTrack(AudioManager.STREAM_MUSIC,
            16000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeOut,
            AudioTrack.MODE_STREAM)

        try {
            mAudioTrack?.play()
        } catch (e: Exception) {
        }

        if (mContext?.getSystemService(Context.AUDIO_SERVICE) != null) {
            am = mContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        if (am != null) {
            // Transient and permanent loss stop decoding; regaining full focus resumes it, and
            // other focus changes leave the flag as it is.
            amListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                if (messageLog != null)
                    messageLog!!.error("onAudioFocusChange : $focusChange")

                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    canPlayAudio = false
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                    canPlayAudio = true
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                    canPlayAudio = false
            }
            val focusReq = am?.requestAudioFocus(
                amListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
            if (focusReq!! == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                canPlayAudio = true
        }


    }

    /**
     * Sent once after the UID arrives: a UID + "UOK" datagram to the device on dstPort.
     */
    inner class UDP_ClientSend : Runnable {

        override fun run() {
            try {

                Log.e("Udp", "UDP CLIENT SEND")
                val host = InetAddress.getByName(dstAddress)

                val udpKey = UID + "UOK"
                val messageBytes = udpKey.toByteArray()
                val port = dstPort
                // The length is one less than the string, so the last byte of messageBytes is not
                // sent.
                val len = udpKey.length - 1
                val packet = DatagramPacket(messageBytes,
                    len,
                    host,
                    port)
                if (udpSocket != null)
                    udpSocket?.send(packet)

                Log.e("Udp:", "send packet: $udpKey")
            } catch (e: Exception) {
                Log.e("Udp:", "Socket Error:", e)
            }

        }
    }

    /**
     * Scheduled every 15 s once the first UDP packet arrives: sends an SCO datagram and clears the
     * receiving-audio flag that decodeAudio sets again.
     */
    inner class UDP_ClientSendSCO : Runnable {

        override fun run() {
            try {

                messageLog?.error("UDP CLIENT SEND SCO")
                val host = InetAddress.getByName(dstAddress)
                val udpKey = "SCO"
                val messageBytes = udpKey.toByteArray()
                val port = dstPort
                val len = messageBytes.size
                val packet = DatagramPacket(messageBytes, len, host, port)
                if (udpSocket != null)
                    udpSocket?.send(packet)

                mSessionManager?.setReceivingAudio(false)

                Log.e("Udp:", "send packet: $udpKey")
            } catch (e: Exception) {
                mSessionManager?.babyphoneStoppedCauseOfException = true
                Log.e("UDP_ClientSendSCO:", "exception: " + e.message)
            }

        }
    }

    /**
     * Receives datagrams into an 806-byte buffer at urgent audio priority; UDP text marks a reply,
     * any other packet is treated as audio, and the first packet starts the UDP keep-alive
     * schedule.
     */
    inner class UDP_ClientListen : Runnable {

        override fun run() {
            android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            runClient = true
            messageLog!!.error("UDP_ClientListen Run")

            while (runClient) {
                messageLog!!.error("UDP_ClientListen Running...")
                try {


                    val recvBuf = ByteArray(806)
                    val packet = DatagramPacket(recvBuf, recvBuf.size)
                    // While the socket is null or closed the loop spins without blocking and keeps
                    // logging.
                    if (udpSocket != null && !udpSocket!!.isClosed) {
                        udpSocket?.receive(packet)
                        val str = String(recvBuf, 0, packet.length)
                        if (str.contains("UDP")) {
                            noResponseFromUDP = false
                        } else {
                            // Audio is decoded only when the session is not talk-only and the
                            // service holds audio focus.
                            if (!isOnlyTalking) {
                                if (canPlayAudio) {
                                    // The 6 header bytes at the start of the packet are skipped
                                    // before decoding.
                                    val bufferAudio = Arrays.copyOfRange(packet.data, 6, packet.data.size + 1)
                                    decodeAudio(bufferAudio)
                                }
                            }
                        }

                        // The null check limits this to one schedule; later packets leave it
                        // running.
                        if (schedulerUDPSCO == null) {
                            val sizeUDPSCO = 15
                            schedulerUDPSCO = Executors.newSingleThreadScheduledExecutor()
                            if (schedulerUDPSCO != null) {
                                schedulerUDPSCO?.scheduleAtFixedRate(
                                    UDP_ClientSendSCO(),
                                    sizeUDPSCO.toLong(),
                                    sizeUDPSCO.toLong(),
                                    TimeUnit.SECONDS
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("UDP_ClientListen", "error: ", e)
                    // A failed receive or decode posts a restart event and the loop keeps running
                    // while runClient is true.
                    EventBus.getDefault().post(BabyServiceEvent(BabyServiceEvent.BABY_NEED_RESTART) )
                }

            }
            messageLog!!.error("UDP_ClientListen STOPPED...")
        }
    }

    /**
     * TCP keep-alive: writes SCO through dOut when a stream is set; a write failure posts a
     * restart event.
     */
    inner class sendSCO : Runnable {

        override fun run() {
            try {
                if (dOut != null) {
                    messageLog!!.error("send SCO")
                   dOut?.write("SCO".toByteArray())
                    dOut?.flush()
                }
            } catch (e: Exception) {
                Log.e("sendSCO:", "exception: " + e.message)
                EventBus.getDefault()?.post(BabyServiceEvent(BabyServiceEvent.BABY_NEED_RESTART) )
            }

        }
    }


    /**
     * Stops the audio, threads and sockets like onDestroy but uses shutdownNow and also
     * disconnects the UDP socket; it leaves EventBus registration, foreground state and the wake
     * lock untouched.
     */
    private fun close() {
        if (messageLog != null)
            messageLog!!.error("Close Service Method Called !!!")
        try {
            am?.abandonAudioFocus(amListener)
            amListener = null

            runClient = false
            schedulerSCO?.shutdownNow()
            schedulerUDPSCO?.shutdownNow()
            interuptedThread = true

            // Closing the TCP socket makes the blocked readFully throw, which ends
            // socketListener's thread.
            if (socket != null) {
                socket?.close()
            }

            if (udpSocket != null) {
                udpSocket?.disconnect()
                udpSocket?.close()
                udpSocket = null
            }

            if (mOpenSocketTask != null && !mOpenSocketTask?.isCancelled!!) {
                mOpenSocketTask?.cancel(true)
            }

            if (dOut != null) {
                dOut?.close()
                dOut = null
            }

            if (mAudioTrack != null) {
                mAudioTrack?.release()
                mAudioTrack = null
            }

            if (wifiLock != null && wifiLock?.isHeld!!) {
                wifiLock?.release()
            }

            mContext = null

            Log.e("BackgroundBaby", "===========CLOSING SERVICE==========")

        } catch (e: Exception) {
            Log.e("close Method", "Exception : " + e.message)
            e.printStackTrace()
        }

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e("BabyphoneService", "onStartCommand")

        // If we get killed, after returning from here, restart
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Undoes onCreate and the connection setup; flags are cleared before sockets close so threads
     * exiting on the resulting exceptions do not loop again.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)

        am?.abandonAudioFocus(amListener)
        amListener = null

        runClient = false
        // shutdown lets a task that is already running finish but starts no new ones.
        schedulerSCO?.shutdown()
        schedulerUDPSCO?.shutdown()
        interuptedThread = true

        stopForeground(true)
        // Only a connected socket is closed here, and any exception from close is ignored.
        if (socket != null && socket?.isConnected()!!) {
            try {
                socket?.close()
            } catch (npe: Exception) {
            }

        }

        if (udpSocket != null)
            udpSocket?.close()

        if (mOpenSocketTask != null && !mOpenSocketTask?.isCancelled()!!) {
            mOpenSocketTask?.cancel(true)
        }

        if (dOut != null) {
            dOut?.close()
            dOut = null
        }

        if (mAudioTrack != null) {
            mAudioTrack?.release()
            mAudioTrack = null
        }

        if (wifiLock != null && wifiLock?.isHeld!!) {
            wifiLock?.release()
        }

        try {
            if (wakeLock != null &&wakeLock?.isHeld!!) {
                wakeLock?.release()
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }

        mContext = null

        Log.e("BackgroundBaby", "===========CLOSING SERVICE==========")
        Log.e("BabyService", "Babyphone service  stopped.")


    }

    /**
     * Public setter for the flag that stops the TCP read loop; it does not unblock a read in
     * progress.
     */
    fun setInteruptedThread(interuptedThread: Boolean) {
        this.interuptedThread = interuptedThread
    }

    /**
     * Returns the fixed SIDS marker.
     */
    fun getsIds(): String {
        return sIds
    }

    /**
     * Getter and setter for the stream used by sendEncryptedChallenge and sendSCO; both skip their
     * writes while it is null.
     */
    fun getdOut(): DataOutputStream? {
        return dOut
    }

    fun setdOut(dOut: DataOutputStream) {
        this.dOut = dOut
    }

    /**
     * The values are internal state numbers for serverState; besides choosing bufferSize,
     * SERVER_SEND_SOK is also posted as a SocketEvent state by doAction.
     */
    companion object {


        private val SERVER_GET_CODE = 8
        private val SERVER_SEND_SER = 11
        private val SERVER_SEND_UID = 10
        private val SERVER_SEND_SIE = 9
        private val SERVER_SEND_AUD = 6
        private val SERVER_SEND_AUS = 5
        private val SERVER_SEND_SOK = 4
        private val SERVER_SEND_CHA = 3
        private val SERVER_SEND_FRAME = 7
        private val SERVER_SEND_SIO = 2
        private val SERVER_SEND_SIW = 1

        // Loads the native codec library
        init {
            // Runs when the class is first loaded, before any CodecLibWrapper call made by an
            // instance.
            System.loadLibrary("codec-lib")
        }
    }
}
