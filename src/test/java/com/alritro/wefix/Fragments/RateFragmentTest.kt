/*
 * Tests the customer's rating fragment on a stage-9 order. rating opens SingleOrderActivity and
 * taps step 10 to show the fragment. The first test checks that the stars react on a rebuilt view.
 * The second checks the failure path of the rating request.
 */
package com.alritro.wefix.Fragments

import android.content.Intent
import android.view.View

import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R
import com.alritro.wefix.SendOrder.OrderSupport
import com.alritro.wefix.SingleOrder.SingleOrderActivity

import org.junit.Assert.assertEquals
import org.junit.Test

class RateFragmentTest : OrderSupport() {

    private fun rating(): SingleOrderActivity {
        val order = order(customer(), 9)
        val activity = launch(SingleOrderActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Plumbing"))
        waitFor { activity.shown(R.id.id_scroll_view) }
        activity.click(R.id.id_stage_layout_10)
        return activity
    }

    @Test
    fun starsFollowTheTapOnARebuiltView() {
        val activity = rating()
        activity.rateFragment.rebuildView()
        val rate = activity.rateFragment.requireView()
        rate.findViewById<View>(R.id.id_rate3).performClick()
        // The count runs on the rebuilt view, so its click listeners must be bound to the new
        // views. Tapping the third star must leave two of the stars ids visible.
        assertEquals(2, stars.count { rate.findViewById<View>(it).visibility == View.VISIBLE })
    }

    @Test
    fun ratingFailureStopsTheSpinner() {
        val activity = rating()
        val rate = activity.rateFragment.requireView()
        rate.findViewById<View>(R.id.id_rate3).performClick()
        val asked = down("v03/add_rate.php") {
            rate.findViewById<View>(R.id.id_submit).performClick()
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, rate.findViewById<View>(R.id.id_progress_bar).visibility)
            // After the failure the submit button is visible again, so the rating can be sent once
            // more.
            assertEquals(View.VISIBLE, rate.findViewById<View>(R.id.id_submit).visibility)
        }
        assertEquals(1, asked)
    }
}
