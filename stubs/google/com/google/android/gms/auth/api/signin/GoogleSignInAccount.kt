// Plain stand-in for Google sign-in's GoogleSignInAccount (play-services-auth): the signed-in account's details.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(val id: String?, val displayName: String?, val email: String?)
