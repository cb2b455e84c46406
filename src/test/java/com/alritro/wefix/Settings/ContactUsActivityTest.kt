/*
 * Checks ContactUsActivity for a logged-in customer: the name and phone fields show the account's
 * values, each link view opens its URL with ACTION_VIEW, and a message is refused while empty and
 * stored by the backend once sent. The second test runs the media load and then the send inside
 * down, and after each expects the error toast, a gone spinner and a shown send button.
 */
package com.alritro.wefix.Settings

import android.app.AlertDialog
import android.content.Intent
import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ContactUsActivityTest : AppTest() {

    @Test
    fun linksOpenAndMessageIsSent() {
        val customer = logIn(newCustomer())
        val contact = launch(ContactUsActivity::class.java)
        assertEquals(customer.firstName, contact.text(R.id.id_name))
        assertEquals(customer.phone, contact.text(R.id.id_phone_number))
        waitFor { contact.shown(R.id.id_send) }
        // The Facebook and Instagram links are read from the seed's media object, the same object
        // the backend's media.php returns; the map link is fixed.
        val media = state.seed.getJSONObject("media")
        val links = mapOf(R.id.id_facebook to media.getString("facebook"), R.id.id_instagram to media.getString("instagram"),
            R.id.id_map to "https://www.google.com/maps/place/23.5880,58.3829")
        for ((view, url) in links) {
            contact.click(view)
            val opened = nextStarted(contact)!!
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }

        contact.click(R.id.id_send)
        assertEquals(contact.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        contact.type(R.id.id_message, "The door bell rings by itself")
        contact.click(R.id.id_send)
        // Confirming message_alert must finish the screen; contact_us.php appends a Message of
        // name, phone and text, so the newest one is this send.
        dialog(R.string.message_alert, AlertDialog.BUTTON_POSITIVE)
        assertTrue(contact.isFinishing)
        val message = state.messages.last()
        assertEquals(listOf(customer.firstName, customer.phone, "The door bell rings by itself"),
            listOf(message.name, message.phone, message.text))
    }

    @Test
    fun linksAndSendFailuresStopTheSpinner() {
        logIn(newCustomer())
        // lateinit lets the screen launched inside the first down block be used again for the send
        // after it.
        lateinit var contact: ContactUsActivity
        val loaded = down("v03/media.php") {
            contact = launch(ContactUsActivity::class.java)
            toastShows(contact.getString(R.string.error_alert))
            assertEquals(View.GONE, contact.findViewById<View>(R.id.id_progress_bar).visibility)
            assertTrue(contact.shown(R.id.id_send))
        }
        ShadowToast.reset()
        contact.type(R.id.id_message, "The door bell rings by itself")
        val sent = down("v03/contact_us.php") {
            contact.click(R.id.id_send)
            toastShows(contact.getString(R.string.error_alert))
            assertEquals(View.GONE, contact.findViewById<View>(R.id.id_progress_bar).visibility)
            assertTrue(contact.shown(R.id.id_send))
        }
        assertEquals(1 to 1, loaded to sent)
    }
}
