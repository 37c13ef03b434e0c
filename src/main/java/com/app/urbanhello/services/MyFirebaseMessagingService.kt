/*
 * Shows an FCM message as a local notification on Android Oreo and later; on older versions
 * nothing is shown. The message's data map must hold a "data" entry whose value is a JSON string;
 * that string's "alert" field becomes the notification text. Any parsing failure is caught and
 * silently drops the message.
 */
package com.app.urbanhello.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import com.app.urbanhello.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            remoteMessage?.let {
                if (it.data != null && it.data.isNotEmpty()) {
                    try {
                        // Example: data {"data": "{\"alert\":\"Hi\"}"} first yields the inner
                        // string, and the second parse yields "Hi".
                        var data = JSONObject(it.data as Map<*, *>).getString("data")
                        data = JSONObject(data.toString()).getString("alert")
                        Log.d(TAG, "data : $data")
                        Log.d(TAG, "body : ${it.notification?.body}")
                        data?.let {
                            sendNotification(it)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Only writes a log line.
     */
    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun scheduleJob() {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String) {
        // The channel id is only filled on Oreo and later, where channels exist.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = getString(R.string.default_notification_channel_id)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notification: Notification? = null

            val notificationBuilder = Notification.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_babyphone_notification)
                    .setContentTitle("REMI")
                    .setContentText(messageBody)
                    .setAutoCancel(true)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Since android Oreo notification channel is needed.
            val channel = NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = Color.CYAN
            notificationManager.createNotificationChannel(channel)
            notification = notificationBuilder.build()

            // The fixed id 4365 makes each new message replace the previous notification.
            notificationManager.notify(4365, notification)
        }
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
