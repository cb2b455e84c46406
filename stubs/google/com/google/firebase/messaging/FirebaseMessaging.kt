// Plain stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging): the token is a random UUID
// made once per install and kept in the SharedPreferences file "fcm_stand_in"; topic subscriptions just succeed.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() {
            val preferences = ActivityThread.currentApplication().getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE)
            val token = synchronized(this) {
                preferences.getString("token", null)
                    ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            }
            return Tasks.forResult(token)
        }

    fun subscribeToTopic(topic: String): Task<Void?> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
