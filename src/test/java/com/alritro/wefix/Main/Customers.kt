package com.alritro.wefix.Main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import backend.Customer

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.R

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A customer made in the stand-in directly, for tests whose subject is not the sign-up. */
fun AppTest.newCustomer(): Customer = synchronized(state) {
    val id = state.nextId()
    Customer(id, "Salim", "+9687" + id.padStart(7, '0'), "pass$id", "", "", "100", "5", "7", token = state.newToken())
        .also { state.customers.add(it) }
}

/** What the login screen stores for a customer. */
fun AppTest.logIn(customer: Customer): Customer {
    prefs.edit().putString("Type", "User").putString("Token", customer.token).putString("FirstName", customer.firstName)
        .putString("Phone", customer.phone).putString("Building", customer.building).putString("Unit", customer.unit)
        .commit()
    return customer
}

/** Logs in through the login screen (phone typed as the user types it) and returns the screen it opens. */
fun AppTest.logInThroughScreen(phone: String, password: String): Intent {
    val login = launch(LoginActivity::class.java)
    login.type(R.id.id_phone_number, phone)
    login.type(R.id.id_password, password)
    login.click(R.id.id_login)
    return waitStarted(login)
}

/** The next screen the activity started, past permission requests. */
fun AppTest.started(activity: Activity): Intent? =
    nextStarted(activity)?.let { if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) nextStarted(activity) else it }

fun AppTest.waitStarted(activity: Activity): Intent {
    var intent: Intent? = null
    waitFor { intent = started(activity); intent != null }
    return intent!!
}

fun AppTest.waitDialog(title: Int): AlertDialog {
    val text = context.getString(title)
    waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == text }
    return ShadowAlertDialog.getLatestAlertDialog()
}

/** The row the user sees at a position, scrolled into view. */
fun AppTest.row(recycler: RecyclerView, position: Int): View {
    recycler.scrollToPosition(position)
    idle(20)
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView
}

fun AppTest.tapRow(recycler: RecyclerView, position: Int) {
    row(recycler, position).findViewById<View>(R.id.id_relative_layout).performClick()
    idle(0)
}

fun Intent.target(): String = component!!.className
