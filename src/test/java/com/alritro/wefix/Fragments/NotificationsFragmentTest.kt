/*
 * Tests the notifications tab of MainActivity for a logged-in customer. It checks the list rows,
 * which rows open an order, the empty text, a failed request, and a rebuild that does not double
 * the list.
 */
package com.alritro.wefix.Fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import backend.Notice
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.alritro.wefix.SingleOrder.SingleOrderActivity

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotificationsFragmentTest : AppTest() {

    private fun MainActivity.list() = notificationsFragment.requireView().findViewById<RecyclerView>(R.id.id_recycler_view)

    @Test
    fun customerSeesOrderNotificationsAndOpensTheOrder() {
        val customer = logIn(newCustomer())
        val order = synchronized(state) {
            // A welcome notice for the customer, with no order attached.
            state.notify("c" + customer.id, Notice("Welcome", "Thanks for joining", "2024/01/01 10:00", "", ""))
            // The order is announced once when added and again after moving to stage 2. With the
            // welcome that gives three rows.
            Order(state.nextId(), customer.id, "1", "1", "23.6", "58.4", "", "5", "7", "2030-01-01", "1", "", "0",
                JSONArray(), emptyList(), "", state.now()).also {
                state.orders.add(it)
                state.orderChanged(it)
                it.stage = 2
                state.orderChanged(it)
            }
        }
        val main = launch(MainActivity::class.java)
        main.click(R.id.id_notification)
        waitFor { main.list().adapter!!.itemCount == 3 }
        val first = main.list().row(0)
        // Row 0 is the newest notice, the change to stage 2.
        assertEquals("Order ${order.id}", first.text(R.id.id_title))
        assertEquals(state.stageTitle(2, "en"), first.text(R.id.id_text))
        assertEquals("Thanks for joining", main.list().text(2, R.id.id_text))

        // The welcome row opens nothing, while an order row opens SingleOrderActivity with the
        // category 1 title.
        main.list().tap(2)
        assertNull(nextScreen(main))
        main.list().tap(0)
        val opened = nextScreen(main).opens(SingleOrderActivity::class.java)
        assertEquals(order.id, opened.getStringExtra("ID"))
        assertEquals("Plumbing", opened.getStringExtra("Title"))
    }

    @Test
    fun noNotificationsShowsTheEmptyText() {
        logIn(newCustomer())
        val main = launch(MainActivity::class.java)
        main.click(R.id.id_notification)
        waitFor { main.findViewById<View>(R.id.id_no_item).visibility == View.VISIBLE }
        // With no notices the empty text shows and the spinner is gone.
        assertEquals(View.GONE, main.notificationsFragment.requireView().findViewById<View>(R.id.id_progress_bar).visibility)
    }

    @Test
    fun notificationsFailureStopsTheSpinner() {
        logIn(newCustomer())
        val asked = down("v03/get_notification.php") {
            val main = launch(MainActivity::class.java)
            toastShows(main.getString(R.string.error_alert))
            assertEquals(View.GONE, main.notificationsFragment.progressBar.visibility)
        }
        assertEquals(1, asked)
    }

    @Test
    fun notificationsAreNotDoubledWhenTheViewIsRebuilt() {
        val customer = logIn(newCustomer())
        synchronized(state) { state.notify("c" + customer.id, Notice("Welcome", "Thanks for joining", "2024/01/01 10:00", "", "")) }
        val main = launch(MainActivity::class.java)
        waitFor { main.list().adapter!!.itemCount == 1 }
        // After the rebuild the single notice must still be the only row.
        main.notificationsFragment.rebuildView()
        waitFor { main.notificationsFragment.progressBar.visibility == View.GONE }
        assertEquals(1, main.list().adapter!!.itemCount)
    }
}
