// Plain stand-in for Firebase Auth's PhoneAuthProvider (firebase-auth): instead of sending a text message it logs
// "SMS to <phone>: <code>" (tag "PhoneAuthProvider") with a random 6-digit code and reports the code as sent.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

object PhoneAuthProvider {
    private const val TAG = "PhoneAuthProvider"
    private val random = SecureRandom()
    private val codes = mutableMapOf<String, String>()
    private val e164 = Regex("""\+[1-9][0-9]{6,14}""")

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val phone = options.phoneNumber
        if (!e164.matches(phone)) {
            options.report { onVerificationFailed(FirebaseException("The format of the phone number provided is incorrect: $phone")) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = "%06d".format(random.nextInt(1_000_000))
        synchronized(codes) { codes[verificationId] = code }
        Log.i(TAG, "SMS to $phone: $code")
        options.report { onCodeSent(verificationId, ForceResendingToken()) }
    }

    private fun PhoneAuthOptions.report(call: OnVerificationStateChangedCallbacks.() -> Unit) {
        Handler(Looper.getMainLooper()).post { if (activity?.isDestroyed != true) callbacks.call() }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

    internal fun matches(credential: PhoneAuthCredential) =
        synchronized(codes) { codes[credential.verificationId] } == credential.smsCode
}
