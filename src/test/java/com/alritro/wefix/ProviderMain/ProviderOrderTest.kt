/*
 * Exercises a provider's single-order screen and the quotation screens it leads to. Orders are
 * created on the test backend and opened with openOrder. Stage changes go through stage boxes
 * whose dialogs are answered by choosing a list item or by the positive button, and each result is
 * checked both on screen and on the backend Order. The quotation flow runs from
 * ProviderInvoiceActivity to product selection and an own-line screen, and its save moves the
 * order on. Failure tests take endpoints down and check that spinners stop and that actions can be
 * retried.
 */
package com.alritro.wefix.ProviderMain

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children

import backend.Line
import backend.Order

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ProviderOrderTest : ProviderTest() {

    /**
     * Returns the latest alert dialog. The cast fails if none has been shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun yes() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * Taps list item i of the latest dialog.
     */
    private fun item(i: Int) = shadowOf(dialog()).clickOnItem(i)

    /** Taps a stage box, answers its dialog, and waits until the screen shows the stage the stand-in reached. */
    private fun ProviderOrderActivity.move(order: Order, box: Int, answer: () -> Unit, to: Int) {
        click(box)
        answer()
        // Waits for the screen text first, then checks that the backend order holds the same
        // stage.
        waitFor { text(R.id.id_order_stage) == state.stageTitle(to, "en") }
        assertEquals(to, order.stage)
    }

    @Test
    fun showsTheOrderWithTheCustomersAnswers() {
        val order = order()
        val activity = openOrder(order)
        val customer = state.customer(order.customerId)
        // Optional fields that were never set show "---".
        assertEquals(listOf(customer.firstName, "Plumbing", "2030/01/15", "10:00 - 12:00", "Cash", "---", "---",
            "Leaking pipe", "12", "3", "We are now matching you with a technician"),
            listOf(R.id.id_name, R.id.id_category, R.id.id_date, R.id.id_time, R.id.id_payment, R.id.id_promo,
                R.id.id_landlord, R.id.id_description, R.id.id_building, R.id.id_unit, R.id.id_order_stage)
                .map { activity.text(it) })
        // The city is resolved from the customer's area through state.place and translated to
        // English, the same lookup the screen has to make.
        val place = state.place(customer.areaId)!!
        assertEquals(state.tr(place.second.get("city_name"), "en"), activity.text(R.id.id_city))
        val answer = activity.rows(R.id.id_recycler_view).single()
        assertEquals("What needs fixing?" to "Blocked drain", answer.text(R.id.id_question) to answer.text(R.id.id_answer))
    }

    @Test
    fun photosCallEmailAndLocationReachTheirApps() {
        shadowOf(context as android.app.Application)
            .grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val order = order()
        val customer = state.customer(order.customerId)
        val activity = openOrder(order)

        // Opening the photos shows the image pager. Its save inserts exactly one MediaStore row
        // named "Wefix".
        activity.click(R.id.id_view_photo)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_images_scroll_view).visibility)
        waitFor { activity.findViewById<ImageView>(R.id.id_image_view_1).drawable != null }
        activity.click(R.id.id_save)
        assertEquals("Image saved to gallery", ShadowToast.getTextOfLatestToast())
        val saved = shadowOf(context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
        assertEquals("Wefix", saved.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Back closes the photo pager instead of finishing the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_images_scroll_view).visibility)

        // With CALL_PHONE granted, the call button starts ACTION_CALL straight to the customer's
        // phone.
        activity.click(R.id.id_call_layout)
        val call = nextStarted(activity)!!
        assertEquals(Intent.ACTION_CALL to "tel:" + customer.phone, call.action to call.dataString)
        // Email is not sent anywhere: the address is copied to the clipboard and a toast confirms
        // it.
        activity.click(R.id.id_email_layout)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals(customer.email, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Email Copied", ShadowToast.getTextOfLatestToast())
        // The location button opens a maps view for the customer's coordinates.
        activity.click(R.id.id_location)
        assertEquals("https://www.google.com/maps/place/23.58,58.4", nextStarted(activity)!!.dataString)
    }

    @Test
    fun theProviderMovesTheOrderThroughItsStages() {
        val order = order()
        val activity = openOrder(order)
        // On stage 1 the first list item moves to stage 2. Stages 2 and 3 advance by confirming,
        // reaching 3 and then 4.
        activity.move(order, R.id.id_stage_layout_1, { item(0) }, 2)
        activity.move(order, R.id.id_stage_layout_2, ::yes, 3)
        activity.move(order, R.id.id_stage_layout_3, ::yes, 4)

        // At stage 4, tapping the first three boxes opens no new dialog, so the latest dialog
        // stays the same object.
        val last = dialog()
        listOf(R.id.id_stage_layout_1, R.id.id_stage_layout_2, R.id.id_stage_layout_3).forEach { activity.click(it) }
        assertSame(last, dialog())

        val cancelled = order()
        val stale = openOrder(cancelled)
        // The backend moves the order to stage 6 behind the open screen. The stage request must be
        // refused with the wrong_stage text, leave the order at 6 and hide the spinner.
        synchronized(state) { cancelled.stage = 6 }
        stale.click(R.id.id_stage_layout_1)
        item(0)
        assertEquals(state.text("wrong_stage", "en"), waitForToast())
        assertEquals(6, cancelled.stage)
        assertEquals(View.GONE, stale.findViewById<View>(R.id.id_progress_bar).visibility)

        val rejected = order()
        // On stage 1 the second list item goes to 7 instead of 2. A stage-8 order confirmed on box
        // 8 goes to 9.
        openOrder(rejected).move(rejected, R.id.id_stage_layout_1, { item(1) }, 7)
        val working = order(8)
        openOrder(working).move(working, R.id.id_stage_layout_8, ::yes, 9)
    }

    @Test
    fun theQuotationGoesOutWithPickedProductsAndOwnLines() {
        val order = order(4)
        // One existing line plus the total row make the 2 rows waited for below.
        synchronized(state) { order.lines.add(Line(state.nextId(), "Old line", "1", "3")) }
        val activity = openOrder(order)
        activity.click(R.id.id_stage_layout_4)
        item(0)
        val invoice = launch(ProviderInvoiceActivity::class.java, nextStarted(activity)!!)
        // The product catalogue is held in Constants.productsArray and must be loaded before
        // products can be picked.
        waitFor { invoice.rows(R.id.id_recycler_view).size == 2 && com.alritro.wefix.Classes.Constants.productsArray.isNotEmpty() }

        invoice.click(R.id.id_select)
        val select = launch(ProviderInvoiceSelectActivity::class.java, nextStarted(invoice)!!)
        select.rows(R.id.id_recycler_view).let { rows ->
            repeat(2) { rows[0].findViewById<View>(R.id.id_add).performClick() }
            rows[1].findViewById<View>(R.id.id_add).performClick()
            rows[1].findViewById<View>(R.id.id_remove).performClick()
        }
        assertEquals(listOf("2", "0"), select.rows(R.id.id_recycler_view).take(2).map { it.text(R.id.id_count_text_view) })
        select.click(R.id.id_save)
        // Three rows: the old line, the picked product and the total.
        waitFor { invoice.rows(R.id.id_recycler_view).size == 3 }

        invoice.click(R.id.id_add)
        val add = launch(ProviderInvoiceAddActivity::class.java, nextStarted(invoice)!!)
        add.type(R.id.id_description, "Labour")
        add.click(R.id.id_add)
        // Without a quantity and price, adding is refused with the empty alert.
        assertEquals(context.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        add.type(R.id.id_quantity, "1")
        add.type(R.id.id_price, "5")
        add.click(R.id.id_add)
        // Four rows once the add screen has finished and the list has reloaded.
        waitFor { add.isFinishing && invoice.rows(R.id.id_recycler_view).size == 4 }
        // Once the lines reload, the screen's spinner (beside the list) is hidden and no row's own spinner shows.
        val screenSpinner = (invoice.findViewById<View>(R.id.id_recycler_view).parent as ViewGroup).children.single { it.id == R.id.id_progress_bar }
        val rowSpinners = invoice.rows(R.id.id_recycler_view).mapNotNull { it.findViewById<View>(R.id.id_progress_bar) }
        assertEquals(listOf(View.GONE), (rowSpinners + screenSpinner).map { it.visibility }.distinct())

        // Deleting row 0 removes the old 1 × 3 line. That leaves Labour at 1 × 5 and Pipe fitting
        // at 2 × 7.5, so the total reads 20.0.
        invoice.rows(R.id.id_recycler_view)[0].findViewById<View>(R.id.id_delete).performClick()
        yes()
        waitFor { invoice.rows(R.id.id_recycler_view).size == 3 }
        val rows = invoice.rows(R.id.id_recycler_view)
        assertEquals(listOf("Labour", "Pipe fitting", "20.0"),
            listOf(rows[0].text(R.id.id_description), rows[1].text(R.id.id_name), rows[2].text(R.id.id_total)))

        // Saving moves the order to stage 5 and stores exactly the two remaining lines.
        invoice.click(R.id.id_save)
        waitFor { invoice.isFinishing }
        assertEquals(5, order.stage)
        assertEquals(listOf("Labour 1 5", "Pipe fitting 2 7.5"), order.lines.map { "${it.description} ${it.quantity} ${it.unitPrice}" })
        waitFor { activity.text(R.id.id_order_stage) == state.stageTitle(5, "en") }
        activity.click(R.id.id_stage_layout_4)
        item(0)
        val again = launch(ProviderInvoiceActivity::class.java, nextStarted(activity)!!)
        // Waiting for at least 3 and then asserting exactly 3 makes any duplicated rows after the
        // reopen fail the test.
        waitFor { again.rows(R.id.id_recycler_view).size >= 3 }
        assertEquals(3, again.rows(R.id.id_recycler_view).size)
    }

    @Test
    fun failedOrderAndStageRequestsStopTheSpinner() {
        val order = order()
        val asked = down("vp03/get_order.php") {
            // Opened directly with the order id, bypassing the home screen.
            val failed = launch(ProviderOrderActivity::class.java, Intent().putExtra("ID", order.id))
            waitFor { failed.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
            assertEquals(context.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
        }
        val activity = openOrder(order)
        val moved = down("vp03/update_stage.php") {
            activity.click(R.id.id_stage_layout_1)
            item(0)
            waitFor { activity.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
        }
        // Each failing endpoint is reached once, and the order stays at stage 1 after the failed
        // move.
        assertEquals(listOf(1, 1, 1), listOf(asked, moved, order.stage))
    }

    @Test
    fun failedQuotationRequestsLetTheProviderTryAgain() {
        val order = order(4)
        synchronized(state) { order.lines.add(Line(state.nextId(), "Old line", "1", "3")) }
        // Clearing the shared product cache forces get_products.php to be requested, so its
        // failure is exercised too.
        Constants.productsArray.clear()
        val loads = down(listOf("vp03/order_invoice.php", "vp03/get_products.php")) {
            val failed = launch(ProviderInvoiceActivity::class.java, Intent().putExtra("ID", order.id))
            // Waits until every downed endpoint has been hit and the spinner is hidden.
            waitFor { backend.failing.values.all { it > 0 } && failed.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
            assertEquals(context.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
        }
        val invoice = launch(ProviderInvoiceActivity::class.java, Intent().putExtra("ID", order.id))
        waitFor { invoice.rows(R.id.id_recycler_view).size == 2 }
        val row = invoice.rows(R.id.id_recycler_view)[0]
        val deleted = down("vp03/order_invoice_delete.php") {
            row.findViewById<View>(R.id.id_delete).performClick()
            yes()
            idle(0)
            // After the failed delete, the row's delete button must be visible again so it can be
            // retried.
            waitFor { row.findViewById<View>(R.id.id_delete).visibility == View.VISIBLE }
        }
        val saved = down("vp03/update_stage.php") {
            invoice.click(R.id.id_save)
            // A failed save shows the save button again.
            waitFor { invoice.shown(R.id.id_save) }
        }
        invoice.click(R.id.id_add)
        val add = launch(ProviderInvoiceAddActivity::class.java, nextStarted(invoice)!!)
        listOf(R.id.id_description to "Labour", R.id.id_quantity to "1", R.id.id_price to "5").forEach { add.type(it.first, it.second) }
        val added = down("vp03/order_invoice_add.php") {
            add.click(R.id.id_add)
            waitFor { add.shown(R.id.id_add) }
        }
        // Each failure is seen once. The order stays at stage 4 and keeps only its old line,
        // because both the delete and the add failed.
        assertEquals(listOf(1, 1, 1, 1, 1, 4, 1), loads + listOf(deleted, saved, added, order.stage, order.lines.size))
    }
}
