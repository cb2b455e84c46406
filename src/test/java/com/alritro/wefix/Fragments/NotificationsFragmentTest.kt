package com.alritro.wefix.Fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import backend.Notice
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Main.logIn
import com.alritro.wefix.Main.newCustomer
import com.alritro.wefix.Main.row
import com.alritro.wefix.Main.started
import com.alritro.wefix.Main.tapRow
import com.alritro.wefix.Main.target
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
            state.notify("c" + customer.id, Notice("Welcome", "Thanks for joining", "2024/01/01 10:00", "", ""))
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
        val first = row(main.list(), 0)
        assertEquals("Order ${order.id}", first.findViewById<TextView>(R.id.id_title).text.toString())
        assertEquals(state.stageTitle(2, "en"), first.findViewById<TextView>(R.id.id_text).text.toString())
        assertEquals("Thanks for joining", row(main.list(), 2).findViewById<TextView>(R.id.id_text).text.toString())

        tapRow(main.list(), 2)
        assertNull(started(main))
        tapRow(main.list(), 0)
        val opened = started(main)!!
        assertEquals(SingleOrderActivity::class.java.name, opened.target())
        assertEquals(order.id, opened.getStringExtra("ID"))
        assertEquals("Plumbing", opened.getStringExtra("Title"))
    }

    @Test
    fun noNotificationsShowsTheEmptyText() {
        logIn(newCustomer())
        val main = launch(MainActivity::class.java)
        main.click(R.id.id_notification)
        waitFor { main.findViewById<View>(R.id.id_no_item).visibility == View.VISIBLE }
        assertEquals(View.GONE, main.notificationsFragment.requireView().findViewById<View>(R.id.id_progress_bar).visibility)
    }
}
