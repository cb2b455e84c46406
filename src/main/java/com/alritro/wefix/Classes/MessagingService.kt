/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification payload into a local
 * notification. Tapping that notification starts LaunchActivity in a cleared task. Messages
 * without a notification block are ignored. On each message the channel is created again before
 * posting, which Android treats as a no-op for an existing ID.
 */
package com.alritro.wefix.Classes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alritro.wefix.Launch.LaunchActivity
import com.alritro.wefix.R

class MessagingService : FirebaseMessagingService() {


    /**
     * The builder and the channel must use the same ID, or on API 26 and later the notification is
     * posted to a channel that does not exist.
     */
    val CHANNEL_ID = "100"

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)


        val intent = Intent(this, LaunchActivity::class.java)
        // NEW_TASK is required when starting an activity from a service, and CLEAR_TASK discards
        // the existing back stack so the app restarts from launch.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // From API 31 a PendingIntent must declare its mutability, while older versions use
        // ONE_SHOT so the intent can be sent only once.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        }
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // A data-only message has no notification block, so nothing is shown.
        val notification = message.notification ?: return
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSound(notificationSound)
            .setContentIntent(pendingIntent)
        createNotificationChannel()

        with(NotificationManagerCompat.from(this)) {
            // The ID is fixed at 10, so each new message replaces the previous notification
            // instead of adding another one.
            notify(10, notificationBuilder.build())
        }
    }

    fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions use the builder's
        // priority and sound instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Name"
            val descriptionText = "Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
