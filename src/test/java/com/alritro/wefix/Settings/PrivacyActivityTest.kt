/*
 * Checks PrivacyActivity: it waits until the text view is filled, then expects the backend's
 * English privacy text, which privacy.php returns, and a gone progress bar; inside down for
 * v03/privacy.php the launch must show the error toast and hide the progress bar, and down must
 * return 1.
 */
package com.alritro.wefix.Settings

import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class PrivacyActivityTest : AppTest() {

    @Test
    fun privacyShowsTheBackendText() {
        val privacy = launch(PrivacyActivity::class.java)
        waitFor { privacy.text(R.id.id_text).isNotEmpty() }
        assertEquals(state.text("privacy", "en"), privacy.text(R.id.id_text))
        assertEquals(View.GONE, privacy.findViewById<View>(R.id.id_progress_bar).visibility)
    }

    @Test
    fun privacyFailureStopsTheSpinner() {
        val asked = down("v03/privacy.php") {
            val privacy = launch(PrivacyActivity::class.java)
            toastShows(privacy.getString(R.string.error_alert))
            assertEquals(View.GONE, privacy.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        assertEquals(1, asked)
    }
}
