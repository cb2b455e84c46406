/*
 * Tests the manager's list of orders at one stage. stage launches the screen with a stage ID and
 * empty From and To extras, then waits for the progress bar to go. The first test seeds two
 * stage-2 orders in different towers and one stage-3 order. It then narrows the list with the
 * service picker and taps the two areas of a row. The other two tests cover an empty stage and a
 * failing list request.
 */
package com.alritro.wefix.BM_Orders

import android.content.Intent
import android.view.View

import com.alritro.wefix.BM_Main.ManagerTest
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class BM_OrdersActivityTest : ManagerTest() {

    private fun stage(id: String): BM_OrdersActivity {
        val activity = launch(BM_OrdersActivity::class.java, Intent().putExtra("ID", id).putExtra("From", "").putExtra("To", ""))
        waitFor { activity.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
        return activity
    }

    @Test
    fun listsAStagesOrdersFiltersThemByServiceAndOpensThem() {
        signIn()
        // Only the two stage-2 orders belong in the list. The stage-3 order is left out, which
        // gives the count of 2 below.
        val plumbing = order(towerA, 2, category = "1")
        val electrical = order(towerB, 2, category = "2")
        order(towerA, 3)
        val activity = stage("2")
        val list = activity.list()
        assertEquals(2, list.adapter!!.itemCount)
        // Row 0 holds the order created second, in category 2, so the list is expected to put the
        // newer order first.
        assertEquals("No. " + electrical.id, list.text(0, R.id.id_order_id_text_view))
        assertEquals("Electrical", list.text(0, R.id.id_category_text_view))
        assertEquals("Technician assigned", list.text(0, R.id.id_stage))

        activity.click(R.id.id_filter)
        (activity.supportFragmentManager.findFragmentById(R.id.id_container) as PickerFragment).list().tap(2)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Plumbing", activity.text(R.id.id_filter))
        // The order area and the tracking area of the same row open different screens, but both
        // pass the same order ID.
        list.tap(0, R.id.id_order_layout)
        var next = started(activity).opens(OrderInfoActivity::class.java)
        assertEquals(plumbing.id, next.getStringExtra("ID"))
        list.tap(0, R.id.id_tracking_layout)
        next = started(activity).opens(OrderTrackingActivity::class.java)
        assertEquals(plumbing.id, next.getStringExtra("ID"))
    }

    @Test
    fun anEmptyStageSaysSo() {
        signIn()
        val activity = stage("7")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_no_item).visibility)
        // When a stage has no orders, the filter bar is hidden along with the list.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_filter_layout).visibility)
    }

    @Test
    fun aFailedListStopsTheSpinnerAndIsNotSentAgain() {
        signIn()
        // down makes the list endpoint fail while the block runs. The test expects it to return 1
        // once the error toast has shown and the spinner is gone.
        assertEquals(1, down("vb03/get_orders.php") {
            val activity = launch(BM_OrdersActivity::class.java, Intent().putExtra("ID", "2").putExtra("From", "").putExtra("To", ""))
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
        })
    }
}
