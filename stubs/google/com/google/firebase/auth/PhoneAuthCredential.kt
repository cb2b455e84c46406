// Plain stand-in for Firebase Auth's PhoneAuthCredential (firebase-auth): a verification id with the code typed.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)
