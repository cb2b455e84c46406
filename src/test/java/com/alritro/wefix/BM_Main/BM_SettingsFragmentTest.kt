/*
 * Checks the manager's settings menu on the main screen. Rows 0 to 4 open change-password with the
 * manager path, privacy, about, a share chooser and the invoice limit, and row 5 asks to log out.
 * Confirming clears both backend tokens and the stored one, then opens login; a rebuilt menu keeps
 * six rows, and a failed logout keeps the session.
 */
package com.alritro.wefix.BM_Main

import android.content.DialogInterface
import android.content.Intent

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R
import com.alritro.wefix.Settings.AboutActivity
import com.alritro.wefix.Settings.ChangePasswordActivity
import com.alritro.wefix.Settings.PrivacyActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class BM_SettingsFragmentTest : ManagerTest() {

    private lateinit var activity: BM_MainActivity

    /**
     * Taps a menu row and returns the intent it started, or null when the row started nothing.
     */
    private fun menu(row: Int): Intent? {
        activity.settingsFragment.list().tap(row)
        return nextStarted(activity)
    }

    @Test
    fun menuOpensPasswordPrivacyAboutLimitAndShare() {
        signIn()
        activity = launch(BM_MainActivity::class.java)
        activity.click(R.id.id_settings)
        val password = menu(0).opens(ChangePasswordActivity::class.java)
        assertEquals(Constants.BM_url, password.getStringExtra("Path"))
        menu(1).opens(PrivacyActivity::class.java)
        menu(2).opens(AboutActivity::class.java)
        // Sharing wraps an ACTION_SEND carrying Constants.shareURL in a chooser, so the inner
        // intent is read from EXTRA_INTENT.
        val share = menu(3)!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(Constants.shareURL, sent.getStringExtra(Intent.EXTRA_TEXT))
        menu(4).opens(InvoiceLimitActivity::class.java)
    }

    @Test
    fun logoutDropsTheTokenAndShowsTheLoginScreen() {
        signIn()
        activity = launch(BM_MainActivity::class.java)
        activity.click(R.id.id_settings)
        // Logout starts no screen until the confirm dialog's positive button is pressed.
        assertEquals(null, menu(5))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val login = started(activity).opens(LoginActivity::class.java)
        assertEquals("", manager.token)
        assertEquals("", manager.firebaseToken)
        assertFalse(prefs.contains("Token"))
        launch(LoginActivity::class.java, login).findViewById<android.view.View>(R.id.id_login)!!
    }

    @Test
    fun aRebuiltMenuListsEachRowOnceAndAFailedLogoutKeepsTheSession() {
        signIn()
        activity = launch(BM_MainActivity::class.java)
        activity.click(R.id.id_settings)
        val fragment = activity.settingsFragment
        fragment.rebuildView()
        assertEquals(6, fragment.list().adapter!!.itemCount)
        // With logout.php down the app asks once, shows the error toast and hides the spinner; no
        // screen opens and prefs keep the backend's token.
        assertEquals(1, down("vb03/logout.php") {
            menu(5)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(android.view.View.GONE, fragment.progressBar.visibility)
        })
        assertNull(nextStarted(activity))
        assertEquals(manager.token, prefs.getString("Token", ""))
    }
}
