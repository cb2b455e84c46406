package com.alritro.wefix.SendOrder

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import backend.Customer
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R

import org.json.JSONArray
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Customers and orders made straight in the stand-in, and the picker, list and next-screen steps the order tests share. */
abstract class OrderSupport : AppTest() {

    fun customer(area: String = "100"): Customer = synchronized(state) {
        val customer = Customer(state.nextId(), "Mona", "+9689" + (1000000..9999999).random(), "secret1", "", "",
            area, "7", "21", token = state.newToken())
        state.customers.add(customer)
        prefs.edit().putString("Token", customer.token).putString("Type", "User").commit()
        customer
    }

    fun order(customer: Customer, stage: Int, providerId: String = "1", category: String = "1"): Order = synchronized(state) {
        val order = Order(state.nextId(), customer.id, category, providerId, "23.6", "58.4", "Tap drips", "7", "21",
            "2031/05/04", "2", "", "0", JSONArray(), listOf(), "", state.now())
        order.stage = stage
        state.orders.add(order)
        order
    }

    val stars = listOf(R.id.id_star_1, R.id.id_star_2, R.id.id_star_3, R.id.id_star_4, R.id.id_star_5)

    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun PickerFragment.pick(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.id_recycler_view).row(position).performClick()
        idle(0)
    }

    /** The next screen the activity starts, checked to be of that type and launched. */
    fun <T : Activity> follow(activity: Activity, type: Class<T>): T = launch(type, started(activity, type))

    /** The dialog with that title, once it shows. */
    fun dialog(title: Int): AlertDialog {
        val text = context.getString(title)
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == text } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    fun dialog(title: Int, button: Int) {
        dialog(title).getButton(button).performClick()
        idle(0)
    }

    /** The next intent started for that screen (or with that action), passing over others such as permission requests. */
    fun started(activity: Activity, type: Class<*>? = null, action: String? = null): Intent {
        var next: Intent? = null
        waitFor {
            next = nextStarted(activity)
            next != null && (type == null || next!!.component?.className == type.name) && (action == null || next!!.action == action)
        }
        return next!!
    }
}
