/*
 * Tests that a push handled by MessagingService shows a notification only when it has a title and
 * a body. push builds the service with the intent set to the messaging event action and runs one
 * start command. The notification is read at id 10 from the shadow NotificationManager.
 */
package com.alritro.wefix.Classes

import android.app.NotificationManager
import android.content.Intent

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.LaunchActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingServiceTest : AppTest() {

    private fun push(intent: Intent) =
        Robolectric.buildService(MessagingService::class.java, intent.setAction("com.google.firebase.MESSAGING_EVENT"))
            .create().startCommand(0, 1)

    @Test
    fun pushShowsNotificationThatOpensTheApp() {
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        push(Intent().putExtra("order", "5"))
        // A push that carries only an order key posts nothing at id 10.
        assertNull(manager.getNotification(10))

        push(Intent().putExtra("title", "Order 5").putExtra("body", "Technician in route"))
        val notification = manager.getNotification(10)
        assertEquals("Order 5", shadowOf(notification).contentTitle)
        assertEquals("Technician in route", shadowOf(notification).contentText)
        // The notification's tap target is read from its PendingIntent, which must open
        // LaunchActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component!!.className)
    }
}
