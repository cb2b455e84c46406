/*
 * Drives ChangePasswordActivity for customers, providers and building managers through the change
 * helper. That helper stores the account's token in prefs under Token and passes the role's base
 * URL as the Path extra. It then checks a refused change, after which the stored password must be
 * unchanged. It next checks an accepted one, after which logging in with the new password must
 * open the role's home screen. A separate test checks that a failing change_password.php request
 * leaves the save button shown and the spinner gone.
 */
package com.alritro.wefix.Settings

import android.content.Intent
import android.view.View

import backend.Manager
import backend.Provider

import com.alritro.wefix.AppTest
import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.ProviderMain.ProviderMainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ChangePasswordActivityTest : AppTest() {

    /** An account of one role: its token, its phone as typed on the login screen and its stored password. */
    private class Account(val token: String, val typed: String, val password: () -> String)

    private fun change(base: String, account: Account, opens: Class<*>) {
        prefs.edit().putString("Token", account.token).commit()
        val screen = launch(ChangePasswordActivity::class.java, Intent().putExtra("Path", base))
        val old = account.password()
        /**
         * Only the customer base runs the form checks here: an empty save expects empty_alert, and
         * fresh1 against fresh2 expects both_alert.
         */
        if (base == Constants.url) {
            screen.click(R.id.id_save)
            assertEquals(screen.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
            screen.type(R.id.id_new_password, "fresh1")
            screen.type(R.id.id_confirm_password, "fresh2")
            screen.type(R.id.id_old_password, old)
            screen.click(R.id.id_save)
            assertEquals(screen.getString(R.string.both_alert), ShadowToast.getTextOfLatestToast())
            ShadowToast.reset()
        }
        /**
         * This save passes the form checks, but the backend's change_password.php compares
         * old_password with the stored one and refuses with its wrong_password text, so the
         * password must stay old.
         */
        screen.type(R.id.id_old_password, "wrong")
        screen.type(R.id.id_new_password, "fresh1")
        screen.type(R.id.id_confirm_password, "fresh1")
        screen.click(R.id.id_save)
        assertEquals(state.text("wrong_password", "en"), waitForToast())
        assertEquals(old, account.password())

        /**
         * Only the old field is retyped, since new and confirm still hold fresh1; the save must
         * show change_alert, store fresh1 and let the typed phone log in with it.
         */
        screen.type(R.id.id_old_password, old)
        screen.click(R.id.id_save)
        dialog(R.string.change_alert)
        assertEquals("fresh1", account.password())
        started(logIn(account.typed, "fresh1")).opens(opens)
    }

    @Test
    fun changeFailureStopsTheSpinner() {
        val customer = newCustomer()
        prefs.edit().putString("Token", customer.token).commit()
        val screen = launch(ChangePasswordActivity::class.java, Intent().putExtra("Path", Constants.url))
        listOf(R.id.id_old_password to customer.password, R.id.id_new_password to "fresh1", R.id.id_confirm_password to "fresh1")
            .forEach { (field, text) -> screen.type(field, text) }
        val asked = down("v03/change_password.php") {
            screen.click(R.id.id_save)
            toastShows(screen.getString(R.string.error_alert))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.id_progress_bar).visibility)
            assertTrue(screen.shown(R.id.id_save))
        }
        assertEquals(1, asked)
    }

    @Test
    fun customerChangesPassword() {
        val customer = newCustomer()
        change(Constants.url, Account(customer.token, customer.phone.removePrefix("+968")) { customer.password },
            MainActivity::class.java)
    }

    @Test
    fun providerChangesPassword() {
        // The provider is added under the state lock, the lock the backend's handlers hold while
        // they read and change state; an id of 12 gives the phone +96870000012 and the password
        // old12.
        val provider = synchronized(state) {
            val id = state.nextId()
            Provider(id, "Nasser", "Fix Co", "1", "3", "+9687" + id.padStart(7, '0'), "old$id", "", "images/logo.png",
                listOf("100"), listOf("1"), token = state.newToken()).also { state.providers.add(it) }
        }
        // Providers log in with # before the number without +968, e.g. #70000012; managers below
        // use * the same way.
        change(Constants.provider, Account(provider.token, "#" + provider.phone.removePrefix("+968")) { provider.password },
            ProviderMainActivity::class.java)
    }

    @Test
    fun managerChangesPassword() {
        val manager = synchronized(state) {
            val id = state.nextId()
            Manager(id, "Towers", "+9687" + id.padStart(7, '0'), "old$id", "500", token = state.newToken())
                .also { state.managers.add(it) }
        }
        change(Constants.BM_url, Account(manager.token, "*" + manager.phone.removePrefix("+968")) { manager.password },
            BM_MainActivity::class.java)
    }
}
