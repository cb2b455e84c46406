// Plain stand-in for Google sign-in's GoogleSignInOptions (play-services-auth): what the sign-in asks for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(internal val requestEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var requestEmail = options.requestEmail

        fun requestEmail() = apply { requestEmail = true }

        fun build() = GoogleSignInOptions(requestEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
