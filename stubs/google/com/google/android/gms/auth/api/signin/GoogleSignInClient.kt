// Plain stand-in for Google sign-in's GoogleSignInClient (play-services-auth): makes the intent that asks the
// sign-in service for an account.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail)
}
