/*
 * Checks, under Robolectric, how the splash, language and login screens route a user and what each
 * one saves to the shared preferences. Each test seeds prefs or the backend `state`, drives views
 * by id or by visible label, then asserts on the next started intent, preference keys and toasts.
 * `toastShows` and `tap` are declared at top level so the other test classes import and reuse
 * them.
 */
package com.alritro.wefix.Launch

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children

import backend.Manager
import backend.Provider

import com.alritro.wefix.AppTest
import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.BM_Orders.BM_OrdersActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.ForgotPasswordActivity
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Profile.UpdateLocationActivity
import com.alritro.wefix.ProviderMain.ProviderMainActivity
import com.alritro.wefix.ProviderMain.ProviderOrdersActivity
import com.alritro.wefix.ProviderRegister.ProviderRegisterActivity
import com.alritro.wefix.SingleOrder.OrderResendActivity
import com.alritro.wefix.SingleOrder.SingleOrderActivity
import com.alritro.wefix.R

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

import java.util.Locale

/**
 * Passes once the newest toast Robolectric recorded has exactly this text, polling through
 * `waitFor`. An older toast with the same text still matches if no newer one replaced it, so loops
 * call `ShadowToast.reset()` between cases.
 */
fun AppTest.toastShows(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

/**
 * Depth-first search for the first TextView whose text equals `label` exactly; children are tried
 * in order and null is returned when no descendant matches.
 */
private fun View.find(label: String): View? =
    if (this is TextView && text.toString() == label) this
    else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(label) }

/** Taps the row (or button) that shows the label, once it shows. */
fun AppTest.tap(activity: Activity, label: String) {
    // Declared outside the lambda so the view found inside `waitFor` is still available after the
    // wait ends.
    var view: View? = null
    waitFor { view = activity.window.decorView.find(label); view != null }
    // Climbs from the label's TextView to the nearest ancestor that has a click listener, so a
    // label inside a list row clicks the whole row.
    while (!view!!.hasOnClickListeners()) view = view!!.parent as View
    view!!.performClick()
    idle(0)
}

class LoginTest : AppTest() {

    @Test
    fun splashRoutesBySavedChoice() {
        // Each pair is the saved preference map and the screen the splash must open. Without
        // `LanguageSet` it opens the language picker; `User` opens main; `Provider` opens the
        // provider home only when an `ID` is also saved, otherwise login; `BM` opens the manager
        // home; no `Type` opens login.
        val cases = listOf(
            mapOf<String, Any>() to LanguageActivity::class.java,
            mapOf("LanguageSet" to true, "Type" to "User") to MainActivity::class.java,
            mapOf("LanguageSet" to true, "Type" to "Provider", "ID" to "1") to ProviderMainActivity::class.java,
            mapOf("LanguageSet" to true, "Type" to "Provider") to LoginActivity::class.java,
            mapOf("LanguageSet" to true, "Type" to "BM") to BM_MainActivity::class.java,
            mapOf("LanguageSet" to true) to LoginActivity::class.java)
        for ((saved, screen) in cases) {
            // `clear()` removes the previous case's keys, so each case starts from Language "ar"
            // plus only its own map; any value that is not a Boolean is cast to String.
            prefs.edit().clear().putString("Language", "ar").apply {
                saved.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value as String) }
            }.commit()
            val splash = launch(LaunchActivity::class.java)
            // No start after 1900 ms and a start after 100 ms more pins the splash delay between
            // 1900 and 2000 ms of looper time.
            idle(1900)
            assertNull(nextStarted(splash))
            idle(100)
            nextStarted(splash).opens(screen)
            // Routes to the provider and manager homes leave Language at "en"; every other route
            // keeps the saved "ar".
            val staff = screen == ProviderMainActivity::class.java || screen == BM_MainActivity::class.java
            assertEquals(if (staff) "en" else "ar", prefs.getString("Language", ""))
        }
    }

    @Test
    fun choosingALanguageSavesItAndMovesOn() {
        // With no `Type` saved, the English button stores Language "en" and LanguageSet true, then
        // opens login.
        val english = launch(LanguageActivity::class.java)
        english.click(R.id.id_english)
        assertEquals("en", prefs.getString("Language", ""))
        assertTrue(prefs.getBoolean("LanguageSet", false))
        started(english).opens(LoginActivity::class.java)

        val arabic = launch(LanguageActivity::class.java)
        arabic.click(R.id.id_arabic)
        assertEquals("ar", prefs.getString("Language", ""))
        // Login is launched from the intent the Arabic choice started. The `assertNotEquals` shows
        // the Arabic string differs from "Log in"; without it, the next check would also pass
        // under an English locale.
        val login = launch(LoginActivity::class.java, started(arabic))
        val ar = context.createConfigurationContext(Configuration().apply { setLocale(Locale("ar")) })
        assertNotEquals("Log in", ar.getString(R.string.login))
        assertEquals(ar.getString(R.string.login), login.text(R.id.id_login))

        // Once `Type` "User` is saved, picking a language skips login and opens main.
        prefs.edit().putString("Type", "User").commit()
        val user = launch(LanguageActivity::class.java)
        user.click(R.id.id_english)
        started(user).opens(MainActivity::class.java)
    }

    @Test
    fun customerLogsInWithPhoneAndPassword() {
        // The expected BuildingCode "MT100" is the code the backend pairs with building 1;
        // BuildingManagerActivityTest links building "1" through that same code.
        val customer = newCustomer("+96891110001", "pass11", buildingId = "1")
            .apply { firstName = "Sara"; building = "7"; unit = "12" }
        // Only the local number is typed; the saved Phone "+96891110001" shows the default "+968"
        // dial code is put in front.
        val activity = logIn("91110001", "pass11")

        val next = started(activity)
        next.opens(MainActivity::class.java)
        assertTrue(next.getBooleanExtra("Close", false))
        assertEquals(listOf("User", customer.token, "Sara", "+96891110001", "7", "12", "1", "MT100"),
            listOf("Type", "Token", "FirstName", "Phone", "Building", "Unit", "BuildingManager", "BuildingCode")
                .map { prefs.getString(it, "") })
        // A successful login clears the password field.
        assertEquals("", activity.text(R.id.id_password))
    }

    @Test
    fun customerLoginRefusesWrongPasswordAndEmptyFields() {
        newCustomer("+96891110002", "pass12")
        val activity = logIn("91110002", "wrong")
        // A wrong password leaves the login button visible, starts nothing and saves no Token.
        toastShows("Wrong phone number or password")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_login).visibility)
        assertNull(nextStarted(activity))
        assertEquals("", prefs.getString("Token", ""))

        // With the phone still filled but the password empty, the screen shows `empty_alert`
        // instead of logging in.
        activity.type(R.id.id_password, "")
        activity.click(R.id.id_login)
        toastShows(activity.getString(R.string.empty_alert))
    }

    @Test
    fun providerAndBuildingManagerLogInFromTheSameScreen() {
        val provider = synchronized(state) {
            Provider(state.nextId(), "Ali", "Fix Co", "1", "3", "+96891110003", "pass13", "ali@mail.example",
                "images/logo.png", listOf("100"), listOf("1")).also { state.providers.add(it) }
        }
        // The "#" prefix on the phone routes the same login form to provider login; "*" at the
        // manager login below routes it to building-manager login.
        val asProvider = logIn("#91110003", "pass13")
        started(asProvider).opens(ProviderMainActivity::class.java)
        // Provider login saves the provider's id, Type "Provider", token, logo path, name, company
        // and full phone.
        assertEquals(listOf(provider.id, "Provider", provider.token, "images/logo.png", "Ali", "Fix Co", "+96891110003"),
            listOf("ID", "Type", "Token", "Logo", "Name", "Company", "Phone").map { prefs.getString(it, "") })

        val manager = synchronized(state) {
            Manager(state.nextId(), "Omar", "+96891110004", "pass14", "100").also { state.managers.add(it) }
        }
        val asManager = logIn("*91110004", "pass14")
        val next = started(asManager)
        next.opens(BM_MainActivity::class.java)
        assertTrue(next.getBooleanExtra("Close", false))
        assertEquals(listOf("BM", manager.token), listOf("Type", "Token").map { prefs.getString(it, "") })
    }

    @Test
    fun providerAndBuildingManagerLoginFailureStopsTheSpinner() {
        // Each pair is the endpoint taken down and the prefixed phone whose login calls it.
        for ((path, phone) in listOf("vp03/login.php" to "#91110005", "vb03/login.php" to "*91110006")) {
            // Clears the previous iteration's `error_alert` toast so it cannot satisfy this
            // iteration's `toastShows`.
            ShadowToast.reset()
            val asked = down(path) {
                val activity = logIn(phone, "pass")
                toastShows(activity.getString(R.string.error_alert))
                assertEquals(View.GONE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_login).visibility)
            }
            // The count from `down` must be 1: one request was made while the endpoint was down,
            // with no retry.
            assertEquals(1, asked)
        }
    }

    @Test
    fun dialCodePickedFromTheListIsSent() {
        newCustomer("+96550001111", "pass15")
        val activity = launch(LoginActivity::class.java)
        // Opens the dial-code list as a fragment; after picking Kuwait the field shows "+965" and
        // the fragment is hidden rather than removed.
        activity.click(R.id.id_country_code)
        tap(activity, "Kuwait")
        assertEquals("+965", activity.text(R.id.id_country_code))
        assertTrue(activity.supportFragmentManager.fragments.single().isHidden)

        activity.type(R.id.id_phone_number, "50001111")
        activity.type(R.id.id_password, "pass15")
        activity.click(R.id.id_login)
        started(activity).opens(MainActivity::class.java)
        // The saved Phone joins the picked "+965" and the typed number, so the chosen dial code is
        // what the login uses.
        assertEquals("+96550001111", prefs.getString("Phone", ""))
    }

    @Test
    fun recreatedScreensHoldEachFragmentOnce() {
        // Sets every extra the listed screens get as "", except Longitude and Latitude, which are
        // set to "0".
        val extras = Intent().apply { listOf("UserID", "FirstName", "Phone", "Email", "Password", "AreaID", "Country", "City", "Area",
            "ID", "Title", "From", "To").forEach { putExtra(it, "") }; putExtra("Longitude", "0").putExtra("Latitude", "0") }
        // Seeds the static `Constants.jsonObject` with an empty `preferred_date` array before any
        // screen is built.
        Constants.jsonObject = JSONObject().put("preferred_date", JSONArray())
        // Builds `type` from a copy of the shared extras, runs setup and then recreate, and counts
        // the fragments its manager holds afterwards. A screen that adds its fragment again on
        // recreation would count one more.
        fun <T : AppCompatActivity> fragments(type: Class<T>) =
            Robolectric.buildActivity(type, Intent(extras).setClass(context, type)).setup().recreate().get().supportFragmentManager.fragments.size
        // Counts follow the list order: OrderResendActivity holds two fragments after recreation
        // and each other screen holds one.
        assertEquals(listOf(1, 1, 1, 1, 1, 2, 1, 1, 1, 1), listOf(LoginActivity::class.java, FirstRegisterActivity::class.java,
            SecondRegisterActivity::class.java, ForgotPasswordActivity::class.java, SingleOrderActivity::class.java,
            OrderResendActivity::class.java, UpdateLocationActivity::class.java, BM_OrdersActivity::class.java,
            ProviderOrdersActivity::class.java, ProviderRegisterActivity::class.java).map { fragments(it) })
    }

    @Test
    fun guestGoesOnWithoutAnAccount() {
        val activity = launch(LoginActivity::class.java)
        // Skipping opens main with Close true and saves no Token, so the guest has no session.
        activity.click(R.id.id_skip)
        val next = started(activity)
        next.opens(MainActivity::class.java)
        assertTrue(next.getBooleanExtra("Close", false))
        assertEquals("", prefs.getString("Token", ""))
    }
}
