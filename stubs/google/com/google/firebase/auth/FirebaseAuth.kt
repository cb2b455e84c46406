// Plain stand-in for Firebase Auth's FirebaseAuth (firebase-auth): signing in with a phone credential succeeds
// only when its code is the one PhoneAuthProvider made for that verification id.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    fun signInWithCredential(credential: PhoneAuthCredential): Task<Void?> =
        if (PhoneAuthProvider.matches(credential)) Tasks.forResult(null)
        else Tasks.forException(FirebaseException("The verification code is invalid"))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
