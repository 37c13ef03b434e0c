/*
 * Posts a high-importance notification with the given title and body that, when tapped, brings
 * MainActivity forward through a launcher-style intent carrying an action extra. On API 26 and
 * above it first registers the channels, which Android only has from that level; registering an
 * existing channel id again does not create a second channel.
 */
package com.app.urbanhello.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.app.urbanhello.R
import com.app.urbanhello.activities.main.MainActivity

object MyNotification {
    fun showNotification(context: Context, title: String, body: String) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notifyIntent = Intent(context, MainActivity::class.java)
        // If MainActivity is already at the top of the task, it receives this intent through
        // onNewIntent instead of having a new instance stacked on it.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        notifyIntent.action = Intent.ACTION_MAIN
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notifyIntent.putExtra("action", "babyphone")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = "234938"
            val name = "uhchannel"
            val description = "uhchannelnotification"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.setDescription(description)

            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(mChannel)
        }

        // Posted on the "234938" channel made above; from API 26 a notification without a
        // channel is not shown.
        val mBuilder = NotificationCompat.Builder(context, "234938")
                .setSmallIcon(R.drawable.ic_babyphone_selected_notification)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentTitle(title)
                .setContentText(body)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntent(notifyIntent)

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call reuses the same PendingIntent
        // and overwrites its extras.
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        mBuilder.setContentIntent(resultPendingIntent)

        // Fixed id 1: each call replaces the previous notification rather than adding another.
        mNotificationManager.notify(1, mBuilder.build())

    }
}
