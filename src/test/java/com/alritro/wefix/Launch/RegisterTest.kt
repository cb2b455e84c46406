/*
 * Checks customer sign-up by phone and by Google through FirstRegisterActivity, the country, city
 * and area grids, and SecondRegisterActivity. The customer is then looked up in the backend
 * `state` and the saved prefs are checked. Google sign-in is answered by feeding a result intent
 * back to the activity that started it. Phone verification reads the code from the
 * PhoneAuthProvider log. The helpers chain: `firstStep` fills step one, `verify` enters the code,
 * `place` walks the grids, and the intent it returns launches step two.
 */
package com.alritro.wefix.Launch

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class RegisterTest : AppTest() {

    /** Answers the Google sign-in the activity started: with the account, or cancelled when id is null. */
    private fun signIn(activity: Activity, id: String?) {
        // With an id, the result carries that id, the name "Huda" and an email built from the id.
        // With null, the intent stays empty, and the screens then show a toast containing
        // "ApiException".
        val data = Intent()
        if (id != null) data.putExtra("id", id).putExtra("displayName", "Huda").putExtra("email", "$id@mail.example")
        // The result is delivered for the intent the activity last started, so the preceding click
        // must have started sign-in; `!!` throws when nothing was started.
        shadowOf(activity).receiveResult(nextStarted(activity)!!, Activity.RESULT_OK, data)
        idle(0)
    }

    /**
     * Waits until the recycler shows exactly `size` rows and every row's image has a drawable, so
     * a tap lands on a fully bound grid.
     */
    private fun grid(activity: Activity, size: Int) = waitFor {
        val grid = activity.findViewById<RecyclerView>(R.id.id_recycler_view)
        grid.childCount == size && grid.children.all { it.findViewById<ImageView>(R.id.id_image_view).drawable != null }
    }

    /** Goes through the country, city and area grids to Oman, Muscat, Al Khuwair. */
    private fun place(intent: Intent): Intent {
        val country = launch(SelectCountryActivity::class.java, intent)
        grid(country, 2)
        // The country list has loaded, so its spinner must be gone.
        assertEquals(View.GONE, country.findViewById<View>(R.id.id_progress_bar).visibility)
        tap(country, "Oman")
        val city = launch(SelectCityActivity::class.java, started(country))
        grid(city, 2)
        waitFor { city.findViewById<ImageView>(R.id.id_image_view).drawable != null }
        tap(city, "Muscat")
        val area = launch(SelectAreaActivity::class.java, started(city))
        grid(area, 3)
        tap(area, "Al Khuwair")
        // Returns the intent the area screen started; it carries the picked place on to
        // SecondRegisterActivity.
        return started(area)
    }

    private fun firstStep(name: String, phone: String, password: String): FirstRegisterActivity {
        val first = launch(FirstRegisterActivity::class.java)
        first.type(R.id.id_first_name, name)
        first.type(R.id.id_phone_number, phone)
        first.type(R.id.id_password, password)
        // Returns without waiting, so a caller can check a refusal toast or go on with `verify`.
        first.click(R.id.id_next)
        return first
    }

    /** Types the code the stand-in texted to the phone and taps Next again. */
    private fun FirstRegisterActivity.verify(): FirstRegisterActivity {
        waitFor { shown(R.id.id_code_layout) }
        // The code is the last space-separated word of the newest PhoneAuthProvider log message.
        type(R.id.id_code_edit_text, ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg.substringAfterLast(' '))
        click(R.id.id_next)
        return this
    }

    @Test
    fun customerRegistersByPhone() {
        // Reads inside out: step one and its code, then the three grids, then step two launched
        // from the intent `place` returns.
        val second = launch(SecondRegisterActivity::class.java, place(started(firstStep("Maha", "92220001", "secret1").verify())))
        // A phone sign-up already has the number, so step two hides the phone field; the Google
        // path below shows it.
        assertEquals(View.GONE, second.findViewById<View>(R.id.id_phone_layout).visibility)
        assertEquals(listOf("Oman", "Muscat", "Al Khuwair"), listOf(R.id.id_country, R.id.id_city, R.id.id_area).map { second.text(it) })
        second.type(R.id.id_building_number, "12")
        second.type(R.id.id_unite_number, "4")
        second.click(R.id.id_sign_up)
        started(second).opens(MainActivity::class.java)

        val customer = state.customers.single { it.phone == "+96892220001" }
        // `areaId` "100" is the id saved for Al Khuwair; the test for a taken phone sets AreaID
        // "100" by hand to match.
        assertEquals(listOf("Maha", "100", "12", "4"), listOf(customer.firstName, customer.areaId, customer.building, customer.unit))
        assertEquals(listOf("User", customer.token, "Maha", "+96892220001"),
            listOf("Type", "Token", "FirstName", "Phone").map { prefs.getString(it, "") })

        // With LanguageSet and the saved User type, the splash opens main after 2000 ms; logging
        // in with the new password then shows the account works.
        prefs.edit().putBoolean("LanguageSet", true).commit()
        val splash = launch(LaunchActivity::class.java)
        idle(2000)
        nextStarted(splash).opens(MainActivity::class.java)
        started(logIn("92220001", "secret1")).opens(MainActivity::class.java)
    }

    @Test
    fun countryListFailureStopsTheSpinner() {
        val asked = down("v03/get_locations.php") {
            val country = launch(SelectCountryActivity::class.java, Intent().putExtra("UserID", "").putExtra("FirstName", "Maha")
                .putExtra("Phone", "+96892220005").putExtra("Email", "").putExtra("Password", "secret5"))
            toastShows(country.getString(R.string.error_alert))
            assertEquals(View.GONE, country.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        // Exactly one locations request was made while that endpoint was down.
        assertEquals(1, asked)
    }

    @Test
    fun registrationRefusesShortNameAndTakenPhone() {
        // A two-letter name is refused with `first_name_alert` before anything is started.
        val short = firstStep("Al", "92220003", "secret3")
        toastShows(short.getString(R.string.first_name_alert))
        assertNull(nextStarted(short))

        newCustomer("+96892220004", "secret4")
        // Skips the grids by putting the place extras on the intent directly. The phone already
        // belongs to a customer, so sign-up shows the duplicate toast and still only one customer
        // has that phone.
        val taken = started(firstStep("Nour", "92220004", "other4").verify())
            .putExtra("Country", "Oman").putExtra("City", "Muscat").putExtra("AreaID", "100").putExtra("Area", "Al Khuwair")
        val second = launch(SecondRegisterActivity::class.java, taken)
        second.type(R.id.id_building_number, "1")
        second.type(R.id.id_unite_number, "2")
        second.click(R.id.id_sign_up)
        toastShows("This phone number is already registered")
        assertNull(nextStarted(second))
        assertEquals(1, state.customers.count { it.phone == "+96892220004" })
        // The sign-up button is visible again after the refusal, so the user can retry.
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.id_sign_up).visibility)
    }

    @Test
    fun customerRegistersAndLogsInWithGoogle() {
        val first = launch(FirstRegisterActivity::class.java)
        first.click(R.id.id_google_register)
        signIn(first, "g-501")
        // The Google path skips phone verification; the sign-in result leads straight to the
        // grids.
        val second = launch(SecondRegisterActivity::class.java, place(started(first)))
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.id_phone_layout).visibility)
        second.type(R.id.id_phone_number, "92220002")
        second.type(R.id.id_building_number, "3")
        second.type(R.id.id_unite_number, "9")
        second.click(R.id.id_sign_up)
        started(second).opens(MainActivity::class.java)

        val customer = state.customers.single { it.googleId == "g-501" }
        assertEquals(listOf("Huda", "+96892220002", "g-501@mail.example", "100", "3", "9"),
            listOf(customer.firstName, customer.phone, customer.email, customer.areaId, customer.building, customer.unit))
        assertEquals(listOf(customer.token, "Huda", "g-501@mail.example", "+96892220002"),
            listOf("Token", "FirstName", "Email", "Phone").map { prefs.getString(it, "") })

        // Clears every pref so the Google login below starts with no session.
        prefs.edit().clear().commit()
        val login = launch(LoginActivity::class.java)
        login.click(R.id.id_google_login)
        signIn(login, "g-501")
        started(login).opens(MainActivity::class.java)
        assertEquals(listOf("User", customer.token), listOf("Type", "Token").map { prefs.getString(it, "") })
    }

    @Test
    fun googleAccountWithoutNameOrEmailGoesOn() {
        val first = launch(FirstRegisterActivity::class.java)
        first.click(R.id.id_google_register)
        // A result with only an id gives "" instead of null for FirstName and Email in the next
        // intent.
        shadowOf(first).receiveResult(nextStarted(first)!!, Activity.RESULT_OK, Intent().putExtra("id", "g-502"))
        val next = started(first).opens(SelectCountryActivity::class.java)
        assertEquals(listOf("g-502", "", ""), listOf("UserID", "FirstName", "Email").map { next.getStringExtra(it) })
    }

    @Test
    fun googleSignInRefusesUnknownAndCancelledAccounts() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.id_google_login)
        // An unknown Google id gets its own toast. A null result gives an ApiException toast on
        // both screens, starts nothing and saves no Token.
        signIn(login, "g-unknown")
        toastShows("No account uses this Google account, please sign up first")
        login.click(R.id.id_google_login)
        signIn(login, null)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ApiException"))

        val first = launch(FirstRegisterActivity::class.java)
        first.click(R.id.id_google_register)
        signIn(first, null)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ApiException"))
        assertNull(nextStarted(first))
        assertEquals("", prefs.getString("Token", ""))
    }
}
