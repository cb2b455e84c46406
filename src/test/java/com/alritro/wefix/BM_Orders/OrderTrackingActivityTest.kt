/*
 * Tests the manager's order tracking screen, plus one order followed through all three roles.
 * track launches the screen for an order and waits for its scroll view. reached treats a step as
 * reached when its title is drawn in dark gray. acceptQuotation confirms the accept dialog and
 * waits for step 8. The tests cover accepting a stage-5 quotation, a completed order, a rejection
 * whose reason the provider then sees, an order created over HTTP and moved through every stage,
 * and failed load and accept requests. providerScreen replaces the app session, so manager screens
 * need loggedIn again afterwards.
 */
package com.alritro.wefix.BM_Orders

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import backend.Order
import backend.Provider

import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.BM_Main.ManagerTest
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Fragments.RateFragment
import com.alritro.wefix.ProviderMain.ProviderOrderActivity
import com.alritro.wefix.SingleOrder.CancelOrderActivity
import com.alritro.wefix.SingleOrder.SingleOrderActivity
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class OrderTrackingActivityTest : ManagerTest() {

    private fun track(id: String): OrderTrackingActivity {
        val activity = launch(OrderTrackingActivity::class.java, Intent().putExtra("ID", id).putExtra("Title", "Plumbing"))
        waitFor { activity.shown(R.id.id_scroll_view) }
        return activity
    }

    private fun OrderTrackingActivity.reached(step: Int): Boolean =
        findViewById<TextView>(resources.getIdentifier("id_title_$step", "id", packageName)).currentTextColor == getColor(R.color.dark_gray)

    private fun OrderTrackingActivity.acceptQuotation() {
        click(R.id.id_accept)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for step 8 to turn dark gray makes sure the accepted state is drawn before the
        // caller checks anything.
        waitFor { reached(8) }
    }

    @Test
    fun showsTheStagesAndAcceptingTheQuotationStartsTheWork() {
        signIn()
        val order = order(towerA, 5)
        val activity = track(order.id)
        assertEquals("Order Tracking #" + order.id, activity.text(R.id.id_order_id))
        assertEquals("Plumbing", activity.text(R.id.id_title_text_view))
        // A stage-5 order marks steps 1 to 5 as reached and step 8 as not reached. Steps 6 and 7
        // are not checked.
        assertEquals(listOf(true, true, true, true, true, false), listOf(1, 2, 3, 4, 5, 8).map { activity.reached(it) })
        // Before acceptance the quote and cancel rows show and the invoice row is hidden.
        assertEquals(listOf(true, false, true), listOf(R.id.id_quote_layout, R.id.id_invoice_layout, R.id.id_cancel_layout).map { activity.shown(it) })
        activity.click(R.id.id_quote)
        // The quote opens the invoice page under backend.base, with the order id as the Id query.
        assertEquals(backend.base + "/vp03/invoice.php?Id=" + order.id, started(activity).dataString)

        activity.acceptQuotation()
        // The accept request moves the order in state to stage 8.
        assertEquals(8, order.stage)
        assertEquals(false, activity.shown(R.id.id_cancel_layout))
        // Acceptance reaches step 8 only, so step 9 stays gray.
        assertEquals(false, activity.reached(9))
    }

    @Test
    fun aCompletedOrderShowsItsInvoiceAndSignature() {
        signIn()
        // A stage-9 order with doneAt set shows the signature time in step 9's details.
        val order = order(towerA, 9, doneAt = "2030/01/20 10:00")
        val activity = track(order.id)
        assertEquals(true, activity.reached(9))
        assertEquals("Customer signed on 2030/01/20 10:00", activity.text(R.id.id_details_9))
        // For a completed order only the invoice row shows. Quote and cancel are both hidden.
        assertEquals(listOf(false, true, false), listOf(R.id.id_quote_layout, R.id.id_invoice_layout, R.id.id_cancel_layout).map { activity.shown(it) })
    }

    private fun provider(order: Order): Provider = synchronized(state) {
        // Finds the provider by the order's providerId and gives it a new token when it has none.
        // first throws NoSuchElementException if no provider matches.
        state.providers.first { it.id == order.providerId }.also { if (it.token.isEmpty()) it.token = state.newToken() }
    }

    private fun providerScreen(order: Order): ProviderOrderActivity {
        // The app is logged in as the order's provider, which replaces the manager session.
        loggedIn("Provider", provider(order).token)
        val screen = launch(ProviderOrderActivity::class.java, Intent().putExtra("ID", order.id))
        waitFor { screen.shown(R.id.id_scroll_view) }
        return screen
    }

    @Test
    fun rejectingTheQuotationWithAReasonCancelsItAndTheProviderSeesWhy() {
        signIn()
        val order = order(towerA, 5)
        val activity = track(order.id)
        activity.click(R.id.id_cancel)
        // Cancel starts CancelOrderActivity, and the started intent is launched so the rejection
        // can go on there.
        val reject = launch(CancelOrderActivity::class.java, started(activity))
        reject.click(R.id.id_select_reason)
        (reject.supportFragmentManager.findFragmentById(R.id.id_container) as PickerFragment).list().tap(0)
        reject.type(R.id.id_reason_edit_text, "Too dear for one pipe")
        reject.click(R.id.id_cancel)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming is followed by a second alert with the canceled message.
        dialog(R.string.canceled_alert)
        // Rejecting moves the order to stage 6 and stores both the reason id and the typed text.
        assertEquals(listOf(6, "1", "Too dear for one pipe"), listOf(order.stage, order.reasonId, order.reason))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Closing the canceled alert leads back to BM_MainActivity.
        started(reject).opens(BM_MainActivity::class.java)
        // The details of step 6 join the reason title and the typed text with a newline.
        val why = "Quote Price is too high\nToo dear for one pipe"
        assertEquals(why, track(order.id).text(R.id.id_details_6))

        providerScreen(order).click(R.id.id_stage_layout_6)
        // The provider sees the same two lines, prefixed by the advice heading, in an alert from
        // step 6.
        assertEquals("Client Advise:\n$why", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun oneBuildingOrderAcrossTheThreeRoles() {
        signIn()
        // The customer is linked to tower A, so the order it creates falls under this manager.
        val customer = newCustomer(buildingId = towerA.id)
        // The customer's order request must return an error of "0". It sends provider_Id 0 and
        // empty answers.
        assertEquals("0", post("v03/order.php", customer.token, "category_Id" to "4", "provider_Id" to "0",
            "google_latitude" to "23.58", "google_longitude" to "58.38", "building_number" to "12", "unit_number" to "3",
            "preferred_date" to "2030/05/01", "preferred_time" to "1", "payment_method" to "2", "answers" to "[]").getString("error"))
        // The newest order of this customer is the one the request just created.
        val order = state.orders.last { it.customerId == customer.id }

        // A new order starts at stage 1 on the provider's screen.
        assertEquals(state.stageTitle(1, "en"), providerScreen(order).text(R.id.id_order_stage))
        // The provider moves the order through four stages, in this order. Each request carries
        // the same product list, quantity 2 of product 1.
        for (stage in listOf("Assigned", "Route", "On Site", "Quotation")) {
            post("vp03/update_stage.php", provider(order).token, "Id" to order.id, "stage" to stage,
                "products" to "[{\"product_Id\":\"1\",\"quantity\":2}]")
        }
        // providerScreen replaced the session, so the manager logs in again before tracking.
        loggedIn("BM", manager.token)
        val tracking = track(order.id)
        // After the Quotation stage the manager sees both the quote and the cancel rows, as with a
        // seeded stage-5 order.
        assertEquals(true, tracking.shown(R.id.id_quote_layout) && tracking.shown(R.id.id_cancel_layout))
        tracking.acceptQuotation()

        // After acceptance the provider's screen shows the title of stage 8.
        assertEquals(state.stageTitle(8, "en"), providerScreen(order).text(R.id.id_order_stage))
        post("vp03/update_stage.php", provider(order).token, "Id" to order.id, "stage" to "Completed")

        loggedIn("User", customer.token)
        val single = launch(SingleOrderActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Building maintenance"))
        waitFor { single.shown(R.id.id_scroll_view) }
        assertEquals(View.VISIBLE, single.findViewById<View>(R.id.id_invoice_layout).visibility)
        // Step 10's layout opens the RateFragment, which is found among the fragments that are
        // present.
        single.click(R.id.id_stage_layout_10)
        val rate = single.supportFragmentManager.fragments.first { it is RateFragment }.requireView()
        rate.findViewById<View>(R.id.id_rate5).performClick()
        rate.findViewById<View>(R.id.id_submit).performClick()
        // Submitting five stars moves the order to stage 10 and records rate "5".
        waitFor { order.stage == 10 }
        assertEquals("5", order.rate)

        loggedIn("BM", manager.token)
        val report = launch(BM_MainActivity::class.java)
        val stages = report.ordersFragment.list()
        // The manager's report has ten stage rows. Row 9 must read Rated with a count of 1, since
        // this is the manager's only order.
        waitFor { stages.adapter!!.itemCount == 10 }
        assertEquals("Rated" to "1", stages.text(9, R.id.id_title_text_view) to stages.text(9, R.id.id_count_text_view))
    }

    @Test
    fun failedLoadAndAcceptStopTheSpinnersAndAreNotSentAgain() {
        signIn()
        val order = order(towerA, 5)
        assertEquals(1, down("vb03/get_order.php") {
            val activity = launch(OrderTrackingActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Plumbing"))
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
        })
        val activity = track(order.id)
        // The accept endpoint fails. idle(0) runs the pending main-thread work, then the accept
        // button must return with its spinner hidden.
        assertEquals(1, down("vb03/accpet_invoice.php") {
            activity.click(R.id.id_accept)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle(0)
            waitFor { activity.shown(R.id.id_accept) }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.id_accept_progress_bar).visibility)
        })
        // The failed accept leaves the order at stage 5.
        assertEquals(5, order.stage)
    }
}
