/*
 * Tests the customer's orders tab in MainActivity, using the customer and order seeding of
 * OrderSupport. It covers the order of the list, a row's fields and stage colour, the service
 * filter, pull to refresh, and an ended token that sends the user to login. It also covers a
 * failure dropped after the fragment is removed, and a rebuild that does not double the list.
 * list, rows and pull all go through myOrdersFragment's view, which must exist.
 */
package com.alritro.wefix.Fragments

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.alritro.wefix.SendOrder.OrderSupport
import com.alritro.wefix.SingleOrder.SingleOrderActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MyOrdersFragmentTest : OrderSupport() {

    private fun MainActivity.list() = myOrdersFragment.requireView().findViewById<RecyclerView>(R.id.id_recycler_view)

    private fun MainActivity.rows(): List<String> =
        (0 until list().adapter!!.itemCount).map { list().text(it, R.id.id_category_text_view) }

    private fun MainActivity.pull() = myOrdersFragment.requireView().findViewById<SwipeRefreshLayout>(R.id.id_refresh).pull()

    @Test
    fun customerSeesFiltersAndRefreshesOrders() {
        val customer = customer()
        val plumbing = order(customer, 1)
        order(customer, 6, category = "2")
        // The Order extra opens the app on the orders tab, as the visibility check confirms.
        val main = launch(MainActivity::class.java, Intent().putExtra("Order", true))
        waitFor { main.list().adapter!!.itemCount == 2 }
        assertEquals(View.VISIBLE, main.myOrdersFragment.requireView().visibility)
        // The stage-6 electrical order, created second, is listed first, so the stage-1 plumbing
        // order is row 1.
        assertEquals(listOf("Electrical", "Plumbing"), main.rows())
        val row = main.list().row(1)
        // The date, time and stage text of a stage-1 order follow OrderSupport's order defaults.
        assertEquals(listOf("No. ${plumbing.id}", "2031/05/04", "10:00 - 12:00", "We are now matching you with a technician"),
            listOf(R.id.id_order_id_text_view, R.id.id_date_text_view, R.id.id_time_text_view, R.id.id_stage)
                .map { row.text(it) })
        val colour = row.findViewById<View>(R.id.id_color_layout).background as GradientDrawable
        // A stage-1 row is drawn in orange.
        assertEquals(main.getColor(R.color.orange), colour.color!!.defaultColor)

        main.myOrdersFragment.requireView().findViewById<View>(R.id.id_filter).performClick()
        // idle(0) lets the picker open before row 2, Plumbing, is picked.
        idle(0)
        main.pickerFragment.pick(2)
        assertEquals(listOf("Plumbing"), main.rows())
        assertEquals("Plumbing", main.myOrdersFragment.filter.text.toString())
        main.list().row(0).performClick()
        assertEquals(plumbing.id, started(main).opens(SingleOrderActivity::class.java).getStringExtra("ID"))

        // This order is added after filtering. Pulling reloads the list to 3 rows and resets the
        // filter label.
        order(customer, 2, category = "3")
        main.pull()
        waitFor { main.list().adapter!!.itemCount == 3 }
        assertEquals(main.getString(R.string.filter_by_service), main.myOrdersFragment.filter.text.toString())

        // Changing the token in state makes the app's saved token fail. The next pull opens
        // LoginActivity and drops Token from prefs.
        customer.token = "ended"
        main.pull()
        started(main).opens(LoginActivity::class.java)
        assertFalse(prefs.contains("Token"))
    }

    @Test
    fun ordersFailureStopsTheSpinnerAndIsDroppedOnceRemoved() {
        customer()
        val asked = down("v03/get_orders.php") {
            val main = launch(MainActivity::class.java)
            toastShows(main.getString(R.string.error_alert))
            assertEquals(View.GONE, main.myOrdersFragment.progressBar.visibility)
            // Resetting the toasts makes the null check at the end look only at toasts shown after
            // this point.
            ShadowToast.reset()
            main.myOrdersFragment.reload()
            // Polls up to 1000 times at 10 ms, about 10 s, until the failing endpoint has been
            // called a second time.
            repeat(1000) { if (backend.failing["v03/get_orders.php"] != 2) Thread.sleep(10) }
            // The fragment is removed while its reload has failed. After the sleep and idle no
            // error toast may appear.
            main.supportFragmentManager.beginTransaction().remove(main.myOrdersFragment).commitNow()
            Thread.sleep(200)
            idle(10)
            assertNull(ShadowToast.getTextOfLatestToast())
        }
        // Two calls are expected: the one at launch and the reload.
        assertEquals(2, asked)
    }

    @Test
    fun ordersAreNotDoubledWhenTheViewIsRebuilt() {
        order(customer(), 1)
        val main = launch(MainActivity::class.java, Intent().putExtra("Order", true))
        waitFor { main.list().adapter!!.itemCount == 1 }
        // After the rebuild the single order and 2 categories must remain, with no duplicates.
        main.myOrdersFragment.rebuildView()
        waitFor { main.myOrdersFragment.progressBar.visibility == View.GONE }
        assertEquals(listOf("Plumbing"), main.rows())
        assertEquals(2, main.myOrdersFragment.categoriesArray.size)
    }
}
