/*
 * Drives SingleOrderActivity and the screens it leads to, CancelOrderActivity, OrderResendActivity
 * and the rating fragment, for orders made by the order helper of OrderSupport. track opens an
 * order by its ID extra and returns once the scroll view is shown, and done counts which of step
 * labels 1 to 5 are green. Each test acts through the UI and then checks the backend's Order
 * object, whose stage rules the customer endpoints enforce. For failures, a step run inside down
 * must end in the error toast, and repeating it must then succeed.
 */
package com.alritro.wefix.SingleOrder

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import backend.Line
import backend.Order

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.alritro.wefix.SendOrder.OrderSupport
import com.alritro.wefix.SendOrder.PreferredProviderActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import java.text.SimpleDateFormat
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SingleOrderTest : OrderSupport() {

    private fun track(order: Order): SingleOrderActivity {
        val activity = launch(SingleOrderActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Plumbing"))
        waitFor { activity.shown(R.id.id_scroll_view) }
        return activity
    }

    /** How many of steps 1 to 5 are marked done. */
    private fun SingleOrderActivity.done() = (1..5).count {
        // Step labels are looked up by name as id_details_1 to id_details_5, and a label counts
        // only if its text color equals the green color resource.
        findViewById<TextView>(resources.getIdentifier("id_details_$it", "id", packageName)).currentTextColor == getColor(R.color.green)
    }

    @Test
    fun customerTracksAQuotedAndARatedOrder() {
        val customer = customer()
        val quoted = order(customer, 5).apply { lines.add(Line("1", "Pipe", "2", "3.5")) }
        val activity = track(quoted)
        assertEquals("Order Tracking #${quoted.id}", activity.text(R.id.id_order_id))
        assertEquals(5, activity.done())
        assertEquals(listOf(true, false, true, false), listOf(R.id.id_quote_layout, R.id.id_invoice_layout, R.id.id_cancel_layout,
            R.id.id_stage_layout_10).map { activity.shown(it) })
        assertEquals("View quotation", activity.text(R.id.id_quote))
        activity.click(R.id.id_quote)
        val quote = started(activity)
        // The quotation opens as an ACTION_VIEW intent on the backend's /vp03/invoice.php, with
        // the order id as Id.
        assertEquals(Intent.ACTION_VIEW to AppTest.backend.base + "/vp03/invoice.php?Id=" + quoted.id, quote.action to quote.dataString)

        val rated = order(customer, 10).apply { rate = "4"; doneAt = "2031/05/04 16:40" }
        val done = track(rated)
        assertEquals(listOf(false, false, false, true), listOf(R.id.id_quote_layout, R.id.id_cancel_layout, R.id.id_stage_layout_9,
            R.id.id_stage_layout_10).map { done.shown(it) })
        assertEquals("2031/05/04 16:40", done.text(R.id.id_date_text_view))
        assertEquals(done.getString(R.string.rated), done.text(R.id.id_details_10))
        assertEquals(1, stars.count { done.shown(it) })
    }

    @Test
    fun customerCancelsWithAReason() {
        val order = order(customer(), 2)
        val tracking = track(order)
        tracking.click(R.id.id_cancel)
        val cancel = follow(tracking, CancelOrderActivity::class.java)
        cancel.click(R.id.id_cancel)
        assertEquals(cancel.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())

        cancel.click(R.id.id_select_reason)
        cancel.pickerFragment.pick(1)
        assertEquals("Need to schedule it later on", cancel.text(R.id.id_select_reason))
        cancel.type(R.id.id_reason_edit_text, "Travelling")
        // The first confirmed cancel runs inside down, so it must end in the error toast with the
        // cancel button back and the spinner gone. The second reaches cancel_order.php, which
        // accepts only stages up to 5 and sets stage 6, the reason id and the typed reason.
        assertEquals(1, down("v03/cancel_order.php") {
            cancel.click(R.id.id_cancel)
            dialog(R.string.cancel_alert, AlertDialog.BUTTON_POSITIVE)
            toastShows(cancel.getString(R.string.error_alert))
        })
        assertEquals(listOf(true, false), listOf(cancel.shown(R.id.id_cancel), cancel.shown(R.id.id_progress_bar)))
        cancel.click(R.id.id_cancel)
        dialog(R.string.cancel_alert, AlertDialog.BUTTON_POSITIVE)
        dialog(R.string.canceled_alert, AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(6, "2", "Travelling"), listOf(order.stage, order.reasonId, order.reason))
        started(cancel).opens(MainActivity::class.java)

        val cancelled = track(order)
        assertEquals(listOf(true, false), listOf(cancelled.shown(R.id.id_stage_layout_6), cancelled.shown(R.id.id_cancel_layout)))
        // The reopened order shows the stage 6 layout, with the picked reason and the typed one on
        // two lines.
        assertEquals("Need to schedule it later on\nTravelling", cancelled.text(R.id.id_details_6))
    }

    @Test
    fun customerReschedulesDayTimeProviderAndPlace() {
        // With no provider on the order, choosing the first preferred provider changes it, and
        // edit_order.php then also sets the stage back to 1.
        val order = order(customer(), 1, providerId = "")
        val tracking = track(order)
        tracking.click(R.id.id_edit)
        val edit = started(tracking).opens(OrderResendActivity::class.java)
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.buildActivity(OrderResendActivity::class.java, edit).create().get().click(R.id.id_location)
        val resend = launch(OrderResendActivity::class.java, edit)
        idle(100)
        resend.type(R.id.id_building_number, "30")
        resend.type(R.id.id_unite_number, "12")
        val day = resend.calendarArray.indexOfLast { it.selectable }
        resend.findViewById<RecyclerView>(R.id.id_calendar_recycler_view).row(day).performClick()
        resend.click(R.id.id_time)
        resend.pickerFragment.pick(3)
        resend.click(R.id.id_provider)
        follow(resend, PreferredProviderActivity::class.java).findViewById<RecyclerView>(R.id.id_recycler_view).row(0).performClick()
        resend.click(R.id.id_next)

        // With location off, two location clicks must give only one GPS request; destroying the
        // screen at the end must drop the count to 0.
        resend.locationOff()
        repeat(2) { resend.click(R.id.id_location) }
        idle(100)
        assertEquals(1, resend.gpsRequests())
        val map = resend.supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment
        // The camera is moved to 23.7, 58.2 before the map is clicked, and the saved order must
        // hold those coordinates.
        map.getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(23.7, 58.2), 16f)) }
        idle(100)
        map.requireView().performClick()
        assertEquals(1, down("v03/edit_order.php") {
            resend.click(R.id.id_next)
            toastShows(resend.getString(R.string.error_alert))
        })
        assertEquals(listOf(true, false), listOf(resend.shown(R.id.id_next), resend.shown(R.id.id_next_progress_bar)))
        resend.click(R.id.id_next)
        dialog(R.string.edit_alert, AlertDialog.BUTTON_POSITIVE)
        // edit_order.php stores the slot id that state.slot finds for the sent time, expected here
        // as 4, and the provider picked from row 0, expected here as 1.
        assertEquals(listOf("23.7", "58.2", "30", "12", resend.date, "4", "1"),
            listOf(order.latitude, order.longitude, order.building, order.unit, order.date, order.slotId, order.providerId))
        assertTrue(started(resend).opens(MainActivity::class.java).getBooleanExtra("Order", false))

        // March 2026 begins on a Sunday: no blank week before its 1st.
        resend.setCalendar(SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).parse("2026/03/10")!!)
        assertEquals("1", resend.calendarArray[7].title)
        resend.callOnDestroy()
        assertEquals(0, resend.gpsRequests())
    }

    @Test
    fun orderOpenedByItsIdAloneRecoversFromFailuresAndEdits() {
        val order = order(customer(), 1)
        // The order is opened by the orderid extra alone, without ID or Title.
        val open = { launch(SingleOrderActivity::class.java, Intent().putExtra("orderid", order.id)) }
        lateinit var failed: SingleOrderActivity
        // The failed first load must leave the spinner hidden. A second launch then loads, and a
        // failing get_preferred_time.php on edit must leave the edit button shown and its spinner
        // hidden. A retry then opens OrderResendActivity with the order id as ID.
        assertEquals(1, down("v03/get_order.php") {
            failed = open()
            toastShows(failed.getString(R.string.error_alert))
        })
        assertEquals(false, failed.shown(R.id.id_progress_bar))

        val tracking = open()
        waitFor { tracking.shown(R.id.id_scroll_view) }
        ShadowToast.reset()
        assertEquals(1, down("v03/get_preferred_time.php") {
            tracking.click(R.id.id_edit)
            toastShows(tracking.getString(R.string.error_alert))
        })
        assertEquals(listOf(true, false), listOf(tracking.shown(R.id.id_edit), tracking.shown(R.id.id_edit_progress_bar)))
        tracking.click(R.id.id_edit)
        assertEquals(order.id, started(tracking).opens(OrderResendActivity::class.java).getStringExtra("ID"))
    }

    @Test
    fun customerRatesACompletedOrder() {
        // add_rate.php refuses any order not at stage 9, then sets stage 10 and the sent rate, so
        // after the third star is chosen the order must end at stage 10 with rate 3.
        val order = order(customer(), 9).apply { doneAt = "2031/05/04 16:40" }
        val activity = track(order)
        assertEquals(activity.getString(R.string.complete_the_job_by_raiting_your_service_provider), activity.text(R.id.id_details_10))
        activity.click(R.id.id_stage_layout_10)
        val rate = activity.rateFragment.requireView()
        assertTrue(rate.isShown)
        rate.findViewById<View>(R.id.id_submit).performClick()
        // Submitting with no star chosen must only show rate_alert.
        assertEquals(activity.getString(R.string.rate_alert), ShadowToast.getTextOfLatestToast())

        rate.findViewById<ImageView>(R.id.id_rate3).performClick()
        assertEquals(2, stars.count { rate.findViewById<View>(it).visibility == View.VISIBLE })
        rate.findViewById<View>(R.id.id_submit).performClick()
        waitFor { activity.text(R.id.id_details_10) == activity.getString(R.string.rated) }
        assertEquals(listOf(10, "3"), listOf(order.stage, order.rate))
        assertEquals(2, stars.count { activity.shown(it) })
        // After rating, clicking step 10 again must not show the fragment.
        activity.click(R.id.id_stage_layout_10)
        assertTrue(!rate.isShown)
    }
}
