package com.alritro.wefix.SendOrder

import android.app.Activity
import android.location.LocationManager
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry

import backend.Customer
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Customers and orders made straight in the stand-in, and the picker and next-screen steps the order tests share. */
abstract class OrderSupport : AppTest() {

    fun customer(): Customer = newCustomer().also { loggedIn("User", it.token) }

    fun order(customer: Customer, stage: Int, providerId: String = "1", category: String = "1"): Order = synchronized(state) {
        val order = Order(state.nextId(), customer.id, category, providerId, "23.6", "58.4", "Tap drips", "7", "21",
            "2031/05/04", "2", "", "0", JSONArray(), listOf(), "", state.now())
        order.stage = stage
        state.orders.add(order)
        order
    }

    val stars = listOf(R.id.id_star_1, R.id.id_star_2, R.id.id_star_3, R.id.id_star_4, R.id.id_star_5)

    fun PickerFragment.pick(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.id_recycler_view).row(position).performClick()
        idle(0)
    }

    /** The location updates the screen has asked of the GPS. */
    fun Activity.gpsRequests() = shadowOf(getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size

    /** Taps the location button with the device's location off; the wait ends with the error shown. */
    fun Activity.locationOff() {
        val locations = shadowOf(getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(false)
        click(R.id.id_location)
        toastShows(getString(R.string.error_alert))
        assertEquals(View.GONE, findViewById<View>(R.id.id_progress_bar).visibility)
        locations.setLocationEnabled(true)
        ShadowToast.reset()
    }

    fun Activity.callOnDestroy() = InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(this)

    /** The next screen the activity starts, checked to be of that type and launched. */
    fun <T : Activity> follow(activity: Activity, type: Class<T>): T = launch(type, started(activity).opens(type))
}
