/*
 * Tests the settings tab of MainActivity. It covers each row's screen, the share chooser, the
 * guest alert and the login row, switching to Arabic, logout and its failure, and a rebuild that
 * does not double the menu. tap finds a row by its title string, so tests do not depend on the row
 * order.
 */
package com.alritro.wefix.Fragments

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Profile.MyProfileActivity
import com.alritro.wefix.ProviderRegister.ProviderRegisterActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.AboutActivity
import com.alritro.wefix.Settings.ChangePasswordActivity
import com.alritro.wefix.Settings.ContactUsActivity
import com.alritro.wefix.Settings.PrivacyActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

import java.util.Locale

class SettingsFragmentTest : AppTest() {

    private fun openSettings(intent: Intent = Intent()): MainActivity =
        launch(MainActivity::class.java, intent).also { it.click(R.id.id_settings) }

    private fun MainActivity.list() = settingsFragment.requireView().findViewById<RecyclerView>(R.id.id_recycler_view)

    private fun MainActivity.title(position: Int) = list().text(position, R.id.id_title)

    private fun MainActivity.tap(title: Int) =
        list().tap((0 until list().adapter!!.itemCount).first { title(it) == getString(title) })

    @Test
    fun rowsOpenTheirScreens() {
        logIn(newCustomer())
        val main = openSettings()
        val rows = mapOf(R.string.menu_profile to MyProfileActivity::class.java,
            R.string.menu_password to ChangePasswordActivity::class.java,
            R.string.menu_providers to ProviderRegisterActivity::class.java,
            R.string.menu_privacy to PrivacyActivity::class.java, R.string.menu_about to AboutActivity::class.java,
            R.string.menu_contact to ContactUsActivity::class.java)
        // Each row in the map must open its own screen. Only the password row is also checked for
        // a Path extra equal to Constants.url.
        for ((title, screen) in rows) {
            main.tap(title)
            val opened = nextScreen(main).opens(screen)
            if (title == R.string.menu_password) assertEquals(Constants.url, opened.getStringExtra("Path"))
        }
        main.tap(R.string.menu_share)
        val chooser = nextScreen(main)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing is wrapped in a chooser. The inner intent is text/plain and carries
        // Constants.shareURL as its text.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", share.type)
        assertEquals(Constants.shareURL, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun guestIsAskedToLogInAndLoginRowReturnsToLogin() {
        // With the Close extra and no logIn, the profile row shows the login alert and opens
        // nothing.
        val main = openSettings(Intent().putExtra("Close", true))
        main.tap(R.string.menu_profile)
        dialog(R.string.login_alert)
        assertNull(nextScreen(main))
        main.tap(R.string.menu_login)
        assertTrue(main.isFinishing)
    }

    @Test
    fun languageSwitchesToArabic() {
        val main = openSettings()
        main.tap(R.string.menu_language)
        val languages = dialog(R.string.select_a_language)
        // List item 1 is Arabic, and the positive button confirms it, which stores "ar" under
        // Language.
        shadowOf(languages).clickOnItem(1)
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        assertEquals("ar", prefs.getString("Language", ""))
        // The relaunch uses the intent the screen started. arabic is a context with the ar locale,
        // used for the expected menu text.
        val again = launch(MainActivity::class.java, started(main))
        val arabic = context.createConfigurationContext(Configuration().apply { setLocale(Locale("ar")) })
        waitFor { again.homeFragment.categoriesArray.isNotEmpty() }
        // The first category title must come back in Arabic once the language is switched.
        assertEquals("السباكة", again.homeFragment.categoriesArray[0].title)
        again.click(R.id.id_settings)
        assertEquals(arabic.getString(R.string.menu_profile), again.title(0))
    }

    @Test
    fun logoutDropsTheSession() {
        val customer = logIn(newCustomer())
        val main = openSettings()
        main.tap(R.string.menu_logout)
        dialog(R.string.logout_alert, AlertDialog.BUTTON_POSITIVE)
        started(main).opens(LoginActivity::class.java)
        // Logout clears the customer's token in state and removes Token, Type and FirstName from
        // prefs.
        assertEquals("", customer.token)
        assertEquals(null, prefs.getString("Token", null))
        assertEquals(null, prefs.getString("Type", null))
        assertEquals(null, prefs.getString("FirstName", null))
    }

    @Test
    fun logoutFailureStopsTheSpinnerAndKeepsTheSession() {
        val customer = logIn(newCustomer())
        val main = openSettings()
        val asked = down("v03/logout.php") {
            main.tap(R.string.menu_logout)
            dialog(R.string.logout_alert, AlertDialog.BUTTON_POSITIVE)
            toastShows(main.getString(R.string.error_alert))
            assertEquals(View.GONE, main.settingsFragment.progressBar.visibility)
        }
        assertEquals(1, asked)
        // After the failed logout the saved token still equals the customer's token.
        assertEquals(customer.token, prefs.getString("Token", null))
    }

    @Test
    fun menuIsNotDoubledWhenTheViewIsRebuilt() {
        logIn(newCustomer())
        val main = openSettings()
        main.settingsFragment.rebuildView()
        // After the rebuild the menu holds exactly 9 rows.
        assertEquals(9, main.list().adapter!!.itemCount)
    }
}
