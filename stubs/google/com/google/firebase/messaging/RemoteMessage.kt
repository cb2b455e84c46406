// Plain stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push built from a Bundle whose
// string extras "title" and "body" make its notification (a Bundle with neither is a data-only message).
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    class Notification internal constructor(val title: String?, val body: String?)

    val notification: Notification?
        get() {
            val title = bundle.getString("title")
            val body = bundle.getString("body")
            return if (title == null && body == null) null else Notification(title, body)
        }
}
