// Plain stand-in for Firebase Auth's PhoneAuthOptions (firebase-auth): the number to verify and who to tell.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val activity: Activity?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber: String? = null
        private var timeoutMillis = 0L
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        fun setTimeout(timeout: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(timeout) }

        fun setActivity(activity: Activity) = apply { this.activity = activity }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(
            checkNotNull(phoneNumber) { "No phone number set" },
            timeoutMillis,
            activity,
            checkNotNull(callbacks) { "No callbacks set" },
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
