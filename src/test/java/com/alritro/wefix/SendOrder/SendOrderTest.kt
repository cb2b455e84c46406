/*
 * Takes a customer through placing an order. The path runs from the first screen with its price
 * and Start, through the second screen's steps (questions, details and photo, location, then
 * schedule with provider and promo), to payment, confirmation, the sent screen and My Orders. The
 * helpers start, answer, next, schedule and confirm are called in that order on the screens they
 * return, and the stored order is then read back from the shared state. Other tests cover building
 * orders, failing price and question requests, and the dialogs a category tap raises.
 */
package com.alritro.wefix.SendOrder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

import backend.Order
import com.android.volley.NetworkDispatcher
import backend.rating

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Profile.BuildingManagerActivity
import com.alritro.wefix.R

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SendOrderTest : OrderSupport() {

    private fun start(id: String, title: String, manager: String): OrderSecondActivity {
        val first = launch(OrderFirstActivity::class.java, Intent().putExtra("ID", id).putExtra("Title", title).putExtra("Manager", manager))
        waitFor { first.shown(R.id.id_start) }
        first.click(R.id.id_start)
        // idle(100) gives the second screen time to load and show its questions.
        return follow(first, OrderSecondActivity::class.java).also { idle(100) }
    }

    private fun OrderSecondActivity.answer(question: Int, choice: Int) {
        // Tapping a question's answer field opens pickerFragment, and pick then chooses the row at
        // that position.
        findViewById<RecyclerView>(R.id.id_recycler_view).tap(question, R.id.id_answer)
        pickerFragment.pick(choice)
    }

    private fun Activity.next(alert: Int? = null) {
        // Toasts are cleared first so that an earlier toast cannot pass for this step's alert.
        ShadowToast.reset()
        click(R.id.id_next)
        if (alert != null) assertEquals(getString(alert), ShadowToast.getTextOfLatestToast())
        // idle(500) lets the step change or the next screen's start settle before the caller
        // checks anything.
        idle(500)
    }

    /** Building and flat, the first free day of the calendar and its second time. */
    private fun OrderSecondActivity.schedule(): String {
        type(R.id.id_building_number, "14")
        type(R.id.id_unite_number, "3B")
        // Picks the first day the calendar array marks as selectable, using its index in the
        // calendar list.
        val day = calendarArray.indexOfFirst { it.selectable }
        findViewById<RecyclerView>(R.id.id_calendar_recycler_view).row(day).performClick()
        idle(0)
        click(R.id.id_time)
        // Time row 1 reads 10:00 - 12:00 and is stored as slot 2, as the first test's checks show.
        pickerFragment.pick(1)
        return date
    }

    /** Sends the order and continues to My Orders, which lists it first. */
    private fun confirm(activity: Activity): Order {
        // The new order is appended, so its index is the order count taken before sending.
        val sent = state.orders.size
        activity.click(R.id.id_send)
        val done = follow(activity, OrderSentActivity::class.java)
        assertEquals(sent + 1, state.orders.size)
        done.click(R.id.id_continue)
        val main = follow(done, MainActivity::class.java)
        val list = main.myOrdersFragment.requireView().findViewById<RecyclerView>(R.id.id_recycler_view)
        waitFor { list.adapter!!.itemCount > 0 }
        // The first row of My Orders is the new order, showing the stage text of a fresh order.
        assertEquals(listOf("No. " + state.orders[sent].id, "We are now matching you with a technician"),
            listOf(R.id.id_order_id_text_view, R.id.id_stage).map { list.text(0, it) })
        return state.orders[sent]
    }

    @Test
    fun customerPlacesAnOrderThroughEveryStep() {
        val customer = customer()
        // The saved Latitude and Longitude satisfy the location step, and the stored order carries
        // them.
        prefs.edit().putFloat("Latitude", 23.59f).putFloat("Longitude", 58.41f).commit()
        val second = start("1", "Plumbing", "0")
        assertEquals("What needs fixing?", second.findViewById<RecyclerView>(R.id.id_recycler_view).text(0, R.id.id_question))

        second.next(R.string.empty_alert)
        second.answer(0, 1)
        second.answer(1, 2)
        // Choice 2 of the second question also needs text. Next stays refused until that row's
        // edit text is filled, and the answer is stored with answer_id 0 and that text.
        second.next(R.string.empty_alert)
        second.findViewById<RecyclerView>(R.id.id_recycler_view).row(1).findViewById<EditText>(R.id.id_edit_text).setText("Balcony")
        second.next()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.id_second_layout).visibility)

        second.type(R.id.id_message, "The tap drips all night")
        second.click(R.id.id_image_view_1)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val gallery = started(second)
        assertEquals(Intent.ACTION_PICK, gallery.action)
        val photo = Uri.parse("content://media/external/images/media/7")
        shadowOf(second.contentResolver).registerInputStream(photo, File("stubs/backend/images/logo.png").inputStream())
        shadowOf(second).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(photo))
        // The picked image is kept in Constants.bitmap1, the very bitmap the first image view
        // shows.
        assertSame(Constants.bitmap1, (second.findViewById<ImageView>(R.id.id_image_view_1).drawable as BitmapDrawable).bitmap)
        second.next()

        // This Next passes the location step, which the saved coordinates already satisfy.
        second.next()
        val date = second.schedule()
        second.click(R.id.id_provider)
        val providers = follow(second, PreferredProviderActivity::class.java)
        providers.findViewById<RecyclerView>(R.id.id_recycler_view).row(0).performClick()
        // Row 0 of the preferred providers is provider 1; choosing it fills the provider field on
        // the second screen.
        assertEquals("Salim Al Harthy", second.text(R.id.id_provider))
        second.type(R.id.id_promo_code, "SPRING")
        second.next()

        val third = follow(second, OrderThirdActivity::class.java)
        // Payment option 1 shows as Cash and is stored as payment 0.
        third.click(R.id.id_payment_1)
        val confirmation = follow(third, OrderConfirmActivity::class.java)
        val shown = listOf(R.id.id_service_text_view, R.id.id_details_text_view, R.id.id_date_text_view, R.id.id_time_text_view,
            R.id.id_building_text_view, R.id.id_unit_text_view, R.id.id_provider_text_view, R.id.id_payment_text_view,
            R.id.id_promo_text_view).map { confirmation.text(it) }
        assertEquals(listOf("Plumbing", "The tap drips all night", date, "10:00 - 12:00", "14", "3B", "Salim Al Harthy",
            "Cash", "SPRING"), shown)
        // A rating that is not a whole number counts as 0. For a rating r, the no-rating view
        // shows only when r is 0, and 5 - r of the star views are shown, so r = 3 shows 2.
        val rating = state.providers[0].rating(state).toIntOrNull() ?: 0
        assertEquals(rating == 0, confirmation.shown(R.id.id_no_rating))
        assertEquals(5 - rating, stars.count { confirmation.shown(it) })

        // Counts live Volley NetworkDispatcher threads; the count must match before and after, so
        // the failed sends leave no extra dispatchers running.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val running = dispatchers()
        assertEquals(2, down("v03/order.php") {
            repeat(2) {
                ShadowToast.reset()
                confirmation.click(R.id.id_send)
                toastShows(confirmation.getString(R.string.error_alert))
                // Each failure shows error_alert and brings Send back with the spinner hidden.
                // down's count of 2 means one request per tap.
                assertEquals(listOf(true, false), listOf(confirmation.shown(R.id.id_send), confirmation.shown(R.id.id_progress_bar)))
            }
        })
        assertEquals(running, dispatchers())

        val order = confirm(confirmation)
        assertEquals(listOf(customer.id, "1", "1", "14", "3B", date, "2", "SPRING", "0", "The tap drips all night"),
            listOf(order.customerId, order.categoryId, order.providerId, order.building, order.unit, order.date,
                order.slotId, order.promo, order.payment, order.description))
        // The coordinates are compared within 0.001, because the saved 23.59f and 58.41f are not
        // exact as floats.
        assertEquals(23.59, order.latitude.toDouble(), 0.001)
        assertEquals(58.41, order.longitude.toDouble(), 0.001)
        // Question 11 holds answer 112 from choice 1 with empty text; question 12 holds answer 0
        // with the typed text.
        assertEquals("[{\"question_id\":\"11\",\"answer_id\":\"112\",\"text\":\"\"},{\"question_id\":\"12\",\"answer_id\":\"0\",\"text\":\"Balcony\"}]",
            order.answers.toString())
        assertEquals(1, order.images.size)
        assertTrue(state.files[order.images[0]]!!.first.isNotEmpty())
    }

    @Test
    fun buildingOrderSkipsPaymentAndTakesTheFoundLocation() {
        customer()
        val second = start("4", "Building maintenance", "1")
        second.answer(0, 0)
        second.next()
        second.next()
        // The third Next reaches the location step with no location known, so it is refused with
        // location_alert.
        second.next(R.string.location_alert)

        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        second.locationOff()
        // Two taps while a fix is pending must register only one GPS request.
        repeat(2) { second.click(R.id.id_location) }
        idle(100)
        assertEquals(1, second.gpsRequests())
        // The order stores this simulated GPS fix, as 23.61 and 58.54.
        shadowOf(second.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 23.61
            longitude = 58.54
        })
        idle(100)
        second.next()
        second.schedule()
        // Building orders hide the provider choice and skip the payment screen, going straight to
        // confirmation.
        assertEquals(View.GONE, second.findViewById<View>(R.id.id_provider_layout).visibility)
        second.next()

        val confirmation = follow(second, OrderConfirmActivity::class.java)
        // The payment shows as payment3 and is stored as 2, with provider 1.
        assertEquals(second.getString(R.string.payment3), confirmation.text(R.id.id_payment_text_view))
        val order = confirm(confirmation)
        assertEquals(listOf("4", "2", "1", "23.61", "58.54"), listOf(order.categoryId, order.payment, order.providerId, order.latitude, order.longitude))
        assertEquals(0, order.images.size)
        // Destroying the screen must remove its GPS request.
        second.callOnDestroy()
        assertEquals(0, second.gpsRequests())
    }

    @Test
    fun priceAndQuestionFailuresStopTheSpinner() {
        customer()
        lateinit var first: OrderFirstActivity
        // down counts one price request. The first screen must show the error and stop the
        // spinner, leaving Start visible.
        assertEquals(1, down("v03/get_price.php") {
            first = launch(OrderFirstActivity::class.java, Intent().putExtra("ID", "1").putExtra("Title", "Plumbing").putExtra("Manager", "0"))
            toastShows(first.getString(R.string.error_alert))
        })
        assertEquals(listOf(true, false), listOf(first.shown(R.id.id_start), first.shown(R.id.id_progress_bar)))
        ShadowToast.reset()
        // The same holds when the question request behind Start fails: Start stays, the spinner is
        // hidden and one request is made.
        assertEquals(1, down("v03/get_question.php") {
            first.click(R.id.id_start)
            toastShows(first.getString(R.string.error_alert))
        })
        assertEquals(listOf(true, false), listOf(first.shown(R.id.id_start), first.shown(R.id.id_progress_bar)))
    }

    @Test
    fun categoryTapAsksGuestToLogInAndCustomerAboutABuilding() {
        fun MainActivity.tap(category: Int) {
            val grid = findViewById<RecyclerView>(R.id.id_categories_recycler_view)
            waitFor { grid.adapter!!.itemCount == 4 }
            grid.row(category).performClick()
            idle(0)
        }
        launch(MainActivity::class.java).tap(0)
        // A guest who taps a category gets login_alert instead of an order screen.
        dialog(R.string.login_alert)

        customer()
        val main = launch(MainActivity::class.java)
        main.tap(0)
        // A customer not marked as building manager is asked youfix_alert. Yes opens
        // BuildingManagerActivity, and no goes on to the order.
        dialog(R.string.youfix_alert, AlertDialog.BUTTON_POSITIVE)
        started(main).opens(BuildingManagerActivity::class.java)
        main.tap(0)
        dialog(R.string.youfix_alert, AlertDialog.BUTTON_NEGATIVE)
        val plumbing = follow(main, OrderFirstActivity::class.java)
        waitFor { plumbing.text(R.id.id_text).startsWith("Visit: 5 OMR") }
        // For Plumbing, the screen shows the visit price text and hides the second scroll view.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.id_text, R.id.id_scroll_view_2).map { plumbing.findViewById<View>(it).visibility })
        plumbing.click(R.id.id_start)
        val questions = follow(plumbing, OrderSecondActivity::class.java).findViewById<RecyclerView>(R.id.id_recycler_view)
        assertEquals("What needs fixing?", questions.text(0, R.id.id_question))

        prefs.edit().putString("BuildingManager", "1").commit()
        // Clears the recorded dialogs so the null check below proves that no dialog came up for
        // the manager.
        ShadowAlertDialog.reset()
        main.tap(3)
        val building = follow(main, OrderFirstActivity::class.java)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        // With BuildingManager set to 1, category 3 opens building maintenance directly, with
        // Manager 1 in the extras.
        assertEquals(listOf("4", "Building maintenance", "1"), listOf("ID", "Title", "Manager").map { building.intent.getStringExtra(it) })
        waitFor { building.text(R.id.id_price_text).startsWith("Charged to the building") }
        assertEquals(View.GONE, building.findViewById<View>(R.id.id_text).visibility)
    }
}
