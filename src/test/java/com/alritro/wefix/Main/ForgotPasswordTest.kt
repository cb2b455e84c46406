/*
 * Checks the forgot-password flow opened from login. It sends a code to the phone, enters the code
 * read from the PhoneAuthProvider log, then sets a new password. The result is checked against the
 * customer's stored password and a later login. `askCode` is the shared first half, and each test
 * continues from the screen and code it returns.
 */
package com.alritro.wefix.Main

import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.Launch.tap
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

class ForgotPasswordTest : AppTest() {

    /** Opens the screen from the login screen, asks for a code for the phone and returns the code sent. */
    private fun askCode(phone: String): Pair<ForgotPasswordActivity, String> {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.id_forgot_password)
        val forgot = launch(ForgotPasswordActivity::class.java, started(login))
        forgot.type(R.id.id_phone_number, phone)
        forgot.click(R.id.id_next)
        waitFor { forgot.shown(R.id.id_verification_code_layout) }
        val sms = ShadowLog.getLogsForTag("PhoneAuthProvider").last().msg
        // The log message reads "SMS to <number>: … <code>". The part before ':' must be the
        // "+968" number, and the last word is the code returned.
        assertEquals("SMS to +968$phone", sms.substringBefore(':'))
        return forgot to sms.substringAfterLast(' ')
    }

    @Test
    fun customerResetsForgottenPassword() {
        newCustomer("+96892220010", "old10")
        val (forgot, code) = askCode("92220010")
        forgot.type(R.id.id_verification_code, code)
        forgot.click(R.id.id_next)
        waitFor { forgot.shown(R.id.id_new_password_layout) && forgot.shown(R.id.id_confirm_password_layout) }
        assertEquals(forgot.getString(R.string.reset_password), forgot.text(R.id.id_next))
        forgot.type(R.id.id_new_password, "new10")
        forgot.type(R.id.id_confirm_password, "new10")
        forgot.click(R.id.id_next)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        // A successful reset shows an alert titled `reset_alert`; after it, logging in with the
        // new password opens main.
        assertEquals(forgot.getString(R.string.reset_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        started(logIn("92220010", "new10")).opens(MainActivity::class.java)
    }

    @Test
    fun failedResetStopsTheSpinnerAndRetryResetsTheVerifiedNumber() {
        val customer = newCustomer("+96892220012", "old12")
        val (forgot, code) = askCode("92220012")
        forgot.type(R.id.id_verification_code, code)
        forgot.click(R.id.id_next)
        waitFor { forgot.shown(R.id.id_new_password_layout) }
        // Switching the dial code to Kuwait after verification must not change the target; the
        // final check finds the password reset on the verified "+968" customer.
        forgot.click(R.id.id_country_code)
        tap(forgot, "Kuwait")
        forgot.type(R.id.id_new_password, "new12")
        forgot.type(R.id.id_confirm_password, "new12")
        val asked = down("v03/forgot_password.php") {
            forgot.click(R.id.id_next)
            toastShows(forgot.getString(R.string.error_alert))
            assertEquals(View.GONE, forgot.findViewById<View>(R.id.id_progress_bar).visibility)
            assertEquals(View.VISIBLE, forgot.findViewById<View>(R.id.id_next).visibility)
        }
        assertEquals(1, asked)
        // Once the endpoint is back, pressing Next again completes the reset without asking for a
        // new code.
        forgot.click(R.id.id_next)
        dialog(R.string.reset_alert)
        assertEquals("new12", customer.password)
    }

    @Test
    fun resetRefusesWrongCodeAndUnequalPasswords() {
        val customer = newCustomer("+96892220011", "old11")
        val (forgot, code) = askCode("92220011")
        // Picks a code sure to differ from the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        forgot.type(R.id.id_verification_code, if (code == "000000") "111111" else "000000")
        forgot.click(R.id.id_next)
        toastShows(forgot.getString(R.string.verification_code_alert))
        // A wrong code keeps the new-password step hidden.
        assertEquals(View.GONE, forgot.findViewById<View>(R.id.id_new_password_layout).visibility)

        forgot.type(R.id.id_verification_code, code)
        forgot.click(R.id.id_next)
        waitFor { forgot.shown(R.id.id_new_password_layout) }
        forgot.type(R.id.id_new_password, "new11")
        forgot.type(R.id.id_confirm_password, "new12")
        forgot.click(R.id.id_next)
        // Unequal passwords get `both_alert` and leave the stored password unchanged.
        toastShows(forgot.getString(R.string.both_alert))
        assertEquals("old11", customer.password)
    }
}
