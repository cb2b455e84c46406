/*
 * Tests the screen where the manager sets the invoice limit: it loads the backend's value, saves a
 * new one and finishes, refuses an empty field, and recovers from failed requests. limit() returns
 * once the save button shows, which marks the load as done.
 */
package com.alritro.wefix.BM_Main

import android.view.View

import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class InvoiceLimitActivityTest : ManagerTest() {

    private fun limit(): InvoiceLimitActivity {
        val activity = launch(InvoiceLimitActivity::class.java)
        waitFor { activity.shown(R.id.id_save) }
        return activity
    }

    @Test
    fun showsTheLimitSavesANewOneAndShowsItNextTime() {
        signIn()
        val activity = limit()
        // The field first shows the backend's 300; after 750 is saved the backend holds it and a
        // fresh screen loads it.
        assertEquals("300", activity.text(R.id.id_limit_edit_text))
        activity.type(R.id.id_limit_edit_text, "750")
        activity.click(R.id.id_save)
        waitFor { activity.isFinishing }
        assertEquals("750", manager.invoiceLimit)
        assertEquals("750", limit().text(R.id.id_limit_edit_text))
    }

    @Test
    fun anEmptyLimitIsRefusedOnTheScreen() {
        signIn()
        val activity = limit()
        // An empty limit stops before any request: an empty_alert toast, the screen stays open
        // with save shown, and the backend keeps 300.
        activity.type(R.id.id_limit_edit_text, "")
        activity.click(R.id.id_save)
        assertEquals(activity.getString(R.string.empty_alert), waitForToast())
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<View>(R.id.id_save).isShown)
        assertEquals("300", manager.invoiceLimit)
    }

    @Test
    fun failedLoadAndSaveStopTheSpinnerAndShowSaveAgain() {
        signIn()
        // Shared check after a failure: save shows again, the spinner is gone and the latest toast
        // is the error alert.
        val failed = { activity: InvoiceLimitActivity ->
            waitFor { activity.shown(R.id.id_save) }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
            assertEquals(activity.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
        }
        // Each down block expects one request, so neither the load nor the save is retried, and a
        // failed save leaves the screen open and the limit at 300.
        assertEquals(1, down("vb03/get_invoice_limit.php") { failed(launch(InvoiceLimitActivity::class.java)) })
        val activity = limit()
        activity.type(R.id.id_limit_edit_text, "750")
        assertEquals(1, down("vb03/update_invoice_limit.php") {
            activity.click(R.id.id_save)
            failed(activity)
        })
        assertFalse(activity.isFinishing)
        assertEquals("300", manager.invoiceLimit)
    }
}
