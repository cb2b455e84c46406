/*
 * Drives the provider's order list for one stage against the shared state. Each test launches the
 * list with the stage as ID and empty From and To extras, then waits on the rows or on the spinner
 * before reading the rows' text views. The first test also works the service filter picker and the
 * tap that opens a single order.
 */
package com.alritro.wefix.ProviderMain

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ProviderOrdersTest : ProviderTest() {

    private fun stage(id: String) = launch(ProviderOrdersActivity::class.java,
        Intent().putExtra("ID", id).putExtra("From", "").putExtra("To", ""))

    @Test
    fun listsTheStagesOrdersFiltersThemByServiceAndOpensOne() {
        // Creates three stage-2 orders, the middle one in category "2". The stage-1 order below
        // must not appear, so waiting for exactly three rows also checks that the list keeps to
        // its stage.
        val (first, electrical, last) = listOf(order(2), order(2, "2"), order(2))
        order(1)
        val activity = stage("2")
        waitFor { activity.rows(R.id.id_recycler_view).size == 3 }
        val row = activity.rows(R.id.id_recycler_view)[0]
        // Row 0 holds last, the newest order, so the list runs newest first. Category "1" reads
        // Plumbing and stage 2 reads Technician assigned.
        assertEquals(listOf("Plumbing", "2030/01/15", "10:00 - 12:00", "No. ${last.id}", "Technician assigned"),
            listOf(R.id.id_category_text_view, R.id.id_date_text_view, R.id.id_time_text_view,
                R.id.id_order_id_text_view, R.id.id_stage).map { row.text(it) })

        // The picker's list has the same id as the orders list, so it is reached through
        // id_container.
        val picker = activity.findViewById<ViewGroup>(R.id.id_container).findViewById<RecyclerView>(R.id.id_recycler_view)
        activity.click(R.id.id_filter)
        idle(50)
        assertEquals(listOf("All", "Plumbing", "Electrical"),
            (0 until picker.childCount).map { (picker.getChildAt(it).findViewById<TextView>(R.id.id_title)).text.toString() })
        picker.getChildAt(2).performClick()
        assertEquals("Electrical", activity.text(R.id.id_filter))
        assertEquals(listOf("No. ${electrical.id}"), activity.rows(R.id.id_recycler_view).map { it.text(R.id.id_order_id_text_view) })
        activity.click(R.id.id_filter)
        idle(50)
        // Choosing All at index 0 brings back all three rows, again newest first.
        picker.getChildAt(0).performClick()
        assertEquals(listOf(last.id, electrical.id, first.id),
            activity.rows(R.id.id_recycler_view).map { it.text(R.id.id_order_id_text_view).removePrefix("No. ") })

        activity.rows(R.id.id_recycler_view)[1].findViewById<View>(R.id.id_relative_layout).performClick()
        val open = nextStarted(activity)!!
        // After All, row 1 is the category "2" order, so the screen it starts must carry that
        // order's id.
        assertEquals(ProviderOrderActivity::class.java.name to electrical.id, open.component!!.className to open.getStringExtra("ID"))
    }

    @Test
    fun aStageWithoutOrdersSaysSo() {
        val activity = stage("3")
        waitFor { activity.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_no_item).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_filter_layout).visibility)
    }

    @Test
    fun aFailedListStopsTheSpinner() {
        // down fails the list endpoint while the block runs and returns how often the app asked
        // it; 1 means the failure is not retried.
        val asked = down("vp03/get_orders.php") {
            val activity = stage("2")
            waitFor { activity.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
            assertEquals(activity.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, asked)
    }
}
