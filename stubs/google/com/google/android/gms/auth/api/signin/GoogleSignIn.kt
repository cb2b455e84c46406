// Plain stand-in for Google sign-in's GoogleSignIn (play-services-auth). The sign-in result intent carries the
// account as string extras "id", "displayName" and "email"; no data or no "id" is a cancelled sign-in (status 12501).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    internal const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    internal const val EXTRA_REQUEST_EMAIL = "requestEmail"
    internal const val EXTRA_ID = "id"
    internal const val EXTRA_DISPLAY_NAME = "displayName"
    internal const val EXTRA_EMAIL = "email"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra(EXTRA_ID)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED, "Sign in cancelled")))
        return Tasks.forResult(GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_EMAIL)))
    }
}
