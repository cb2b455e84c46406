package com.alritro.wefix.Classes

import android.app.NotificationChannel

// Creates notification channels; callers check for API level 26 first.
internal object NotificationChannels {
    /**
     * Returns the channel unregistered. It must be passed to NotificationManager to take effect.
     */
    fun newNotificationChannel(
        channelId: String,
        name: CharSequence,
        importance: Int
    ): NotificationChannel {
        return NotificationChannel(
            channelId,
            name,
            importance
        )
    }

    fun noOp() {
    }
}
