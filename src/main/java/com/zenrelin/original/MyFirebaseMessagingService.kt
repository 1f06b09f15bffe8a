/*
 * Turns each incoming FCM message into a high-priority notification. Tapping it reopens
 * MainActivity with the message's link data entry as the link extra, which MainActivity reads
 * ahead of OPEN_URL.
 */
package com.zenrelin.original

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import compat.Api26Helpers

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Missing notification title or body falls back to string resources.
        val title = message.notification?.title ?: getString(R.string.app_title)
        val body = message.notification?.body ?: getString(R.string.default_notification_body)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // A message without a link entry stores null, so MainActivity then falls back to
            // OPEN_URL.
            putExtra("link", message.data["link"])
        }
        // The request code is the current millisecond time, as the notification id below, so
        // each notification keeps its own PendingIntent and its own message's link.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val channelId = DEFAULT_CHANNEL_ID
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= 26) {
            Api26Helpers.prepareChannel()
            val channel = Api26Helpers.createChannel(getString(R.string.default_notification_channel_id))
            manager.createNotificationChannel(channel)
        }
        // The id is the current millisecond time truncated to Int, so messages arriving at
        // different milliseconds post separate notifications instead of replacing each other.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val DEFAULT_CHANNEL_ID = "fcm_default_channel"
        /**
         * MainActivity reads this extra when the link extra is absent.
         */
        const val EXTRA_OPEN_URL = "OPEN_URL"
    }
}
