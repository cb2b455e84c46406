/*
 * Checks MainActivity's tabs, the login prompt for guests, the push-token upload, the fragments
 * kept across recreation and when the rate-app alert shows. Tests launch main either as a guest or
 * after `logIn(newCustomer())` has set a session. They then assert on fragment visibility,
 * dialogs, prefs and the customer's fields in the backend state.
 */
package com.alritro.wefix.Main

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.R
import com.google.firebase.messaging.FirebaseMessaging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class MainActivityTest : AppTest() {

    @Test
    fun guestIsAskedToLogInForNotificationsAndOrders() {
        val main = launch(MainActivity::class.java)
        assertTrue(main.homeFragment.isVisible)
        // For a guest, both the notifications and the orders tabs keep home showing and raise
        // `login_alert`.
        for (tab in listOf(R.id.id_notification, R.id.id_my_orders)) {
            main.click(tab)
            assertTrue(main.homeFragment.isVisible)
            dialog(R.string.login_alert)
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        started(main).opens(LoginActivity::class.java)
        // A guest's launch leaves Sent false, so no push token was uploaded.
        assertFalse(prefs.getBoolean("Sent", false))
    }

    @Test
    fun customerSwitchesTabs() {
        logIn(newCustomer())
        val main = launch(MainActivity::class.java)
        main.click(R.id.id_notification)
        assertTrue(main.notificationsFragment.isVisible)
        assertFalse(main.homeFragment.isVisible)
        main.click(R.id.id_my_orders)
        assertTrue(main.myOrdersFragment.isVisible)
        main.click(R.id.id_settings)
        assertTrue(main.settingsFragment.isVisible)
        main.click(R.id.id_home)
        assertTrue(main.homeFragment.isVisible)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun pushTokenIsSentOnce() {
        val customer = logIn(newCustomer())
        val token = FirebaseMessaging.getInstance().token.result
        launch(MainActivity::class.java)
        // Sent true marks the upload as done; the token is then on the customer and saved under
        // "Firebase".
        waitFor { prefs.getBoolean("Sent", false) }
        assertEquals(token, customer.firebaseToken)
        assertEquals(token, prefs.getString("Firebase", ""))

        // Blanks the backend copy and launches again. The wait for categories, the sleep and the
        // idle give a second upload time to land; a blank token at the end shows none was made.
        customer.firebaseToken = ""
        val again = launch(MainActivity::class.java)
        waitFor { again.homeFragment.categoriesArray.isNotEmpty() }
        Thread.sleep(300)
        idle(10)
        assertEquals("", customer.firebaseToken)
    }

    @Test
    fun failedPushTokenIsNotResentAtOnce() {
        val customer = logIn(newCustomer())
        val asked = down("v03/add_firebase_token.php") {
            launch(MainActivity::class.java)
            // The failure counter going above zero shows the upload was tried; the loop then
            // leaves about 300 ms for any retry.
            waitFor { backend.failing["v03/add_firebase_token.php"]!! > 0 }
            repeat(30) { Thread.sleep(10); idle(10) }
        }
        assertEquals(1, asked)
        assertEquals("", customer.firebaseToken)
        // The failed upload saves no token on the customer and leaves Sent false.
        assertFalse(prefs.getBoolean("Sent", false))
    }

    @Test
    fun recreatedMainHoldsEachTabOnce() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().recreate().get()
        // The exact list after recreation means the five fragment fields hold the instances the
        // manager kept, with no duplicates added.
        assertEquals(listOf(main.homeFragment, main.notificationsFragment, main.myOrdersFragment, main.settingsFragment,
            main.pickerFragment), main.supportFragmentManager.fragments)
    }

    @Test
    fun rateAlertShowsAfterFourteenDaysUntilNever() {
        launch(MainActivity::class.java)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The first launch stores today's date under "First" and shows no alert.
        assertEquals(today.format(Calendar.getInstance().time), prefs.getString("First", ""))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        fun daysAgo(days: Int) = today.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)
        // 14 days after "First" no alert shows, while 15 days shows it, so the rate alert needs
        // more than 14 days.
        prefs.edit().putString("First", daysAgo(14)).commit()
        launch(MainActivity::class.java)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        prefs.edit().putString("First", daysAgo(15)).commit()
        launch(MainActivity::class.java)
        val alert = dialog(R.string.rate_app_alert)
        // The fourth item sets Never. The next launch shows no new dialog, because the latest
        // dialog is still this same alert.
        shadowOf(alert).clickOnItem(3)
        assertTrue(prefs.getBoolean("Never", false))
        launch(MainActivity::class.java)
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog())
    }
}
