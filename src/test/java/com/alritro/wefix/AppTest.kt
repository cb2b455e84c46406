package com.alritro.wefix

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import backend.Backend
import backend.Customer

import com.alritro.wefix.Launch.LoginActivity
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

/** Starts the backend stand-in once, points the app at it, and waits for what the app shows. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        val backend: Backend by lazy {
            Backend().start().also { System.setProperty("server", it.base) }
        }
        private var picasso = false
    }

    val state get() = backend.state

    @Before
    fun startBackend() {
        backend
        if (!picasso) {
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            picasso = true
        }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    val prefs: SharedPreferences get() = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get()

    /** Runs the main looper until the condition holds, as the app's answers arrive from other threads. */
    fun waitFor(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Runs the block while the stand-in answers the path as a server that is down; how often the app asked it. */
    fun down(path: String, block: () -> Unit): Int {
        backend.failing[path] = 0
        try {
            block()
            return backend.failing[path]!!
        } finally {
            backend.failing.remove(path)
        }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun waitForToast(): String {
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The next screen the activity started, past permission requests. */
    fun nextScreen(activity: Activity): Intent? =
        generateSequence { nextStarted(activity) }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Waits until the activity starts another screen, past permission requests, and returns the intent. */
    fun started(activity: Activity): Intent {
        var next: Intent? = null
        waitFor { next = nextScreen(activity); next != null }
        return next!!
    }

    /** Checks that the intent opens that screen, and returns it. */
    fun Intent?.opens(type: Class<*>): Intent {
        assertEquals(type.name, this?.component?.className)
        return this!!
    }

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

    /** A customer made in the stand-in directly, for tests whose subject is not the sign-up. */
    fun newCustomer(phone: String? = null, password: String? = null, buildingId: String = ""): Customer = synchronized(state) {
        val id = state.nextId()
        Customer(id, "Salim", phone ?: ("+9687" + id.padStart(7, '0')), password ?: "pass$id", "", "", "100", "5", "7",
            buildingId, state.newToken()).also { state.customers.add(it) }
    }

    fun loggedIn(type: String, token: String) = prefs.edit().putString("Type", type).putString("Token", token).commit()

    /** What the login screen stores for a customer. */
    fun logIn(customer: Customer): Customer {
        prefs.edit().putString("Type", "User").putString("Token", customer.token).putString("FirstName", customer.firstName)
            .putString("Phone", customer.phone).putString("Building", customer.building).putString("Unit", customer.unit)
            .commit()
        return customer
    }

    /** Logs in through the login screen, the phone typed as the user types it. */
    fun logIn(phone: String, password: String): LoginActivity {
        val activity = launch(LoginActivity::class.java)
        activity.type(R.id.id_phone_number, phone)
        activity.type(R.id.id_password, password)
        activity.click(R.id.id_login)
        return activity
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle(0)
    }

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** The row the user sees at a position, scrolled into view. */
    fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.text(position: Int, id: Int): String = row(position).text(id)

    /** Taps the view of the row the adapter listens to. */
    fun RecyclerView.tap(position: Int, id: Int = R.id.id_relative_layout) {
        row(position).findViewById<View>(id).performClick()
        idle(0)
    }

    /** Destroys the fragment's view and builds it again on the same instance, as the back stack does. */
    fun Fragment.rebuildView() {
        parentFragmentManager.beginTransaction().detach(this).commitNow()
        parentFragmentManager.beginTransaction().attach(this).commitNow()
    }

    fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    fun pickDate(field: View, year: Int, month: Int, day: Int) {
        field.performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(0)
    }

    fun clearDate(field: View) {
        field.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        idle(0)
    }
}
