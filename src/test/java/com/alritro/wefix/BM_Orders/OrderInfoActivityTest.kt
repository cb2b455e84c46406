/*
 * Tests the manager's order detail screen against a stage-5 order made by ManagerTest.order in
 * tower B. The first test checks each text field and the second answer row. It then drives the
 * contact actions (call, email copy and map) and the photo viewer, including saving to the gallery
 * and closing with back. The second test opens the screen while the single-order endpoint fails.
 */
package com.alritro.wefix.BM_Orders

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.BM_Main.ManagerTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OrderInfoActivityTest : ManagerTest() {

    @Test
    fun showsTheOrderAndLetsTheManagerCallCopyMapAndViewPhotos() {
        signIn()
        // At stage 5 the order is at the quotation step, which gives the stage text checked below.
        val order = order(towerB, 5, name = "Laila")
        val customer = state.customer(order.customerId)
        val activity = launch(OrderInfoActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Plumbing"))
        waitFor { activity.shown(R.id.id_scroll_view) }
        assertEquals("Waiting for approval of the quotation", activity.text(R.id.id_order_stage))
        // Each id's text must match the value at the same position. Unit 3, building 12, the
        // description and the date follow the defaults in ManagerTest.order, and the landlord is
        // the contact set on tower B.
        assertEquals(listOf("Laila", "3", "12", "Oman", "Muscat", "Cash", "Huda", "2030/01/15", "08:00 - 10:00", "Plumbing", "---",
            "Water under the sink"), listOf(R.id.id_name, R.id.id_unit, R.id.id_building, R.id.id_country, R.id.id_city,
            R.id.id_payment, R.id.id_landlord, R.id.id_date, R.id.id_time, R.id.id_category, R.id.id_promo,
            R.id.id_description).map { activity.text(it) })
        val answers = activity.findViewById<RecyclerView>(R.id.id_recycler_view)
        // Row 1 shows the second question and answer pair that order seeds, question 12 with
        // answer 122.
        assertEquals("Where is it?", answers.text(1, R.id.id_question))
        assertEquals("Bathroom", answers.text(1, R.id.id_answer))

        // Both permissions are granted up front, so the call and the image save run without a
        // permission prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.click(R.id.id_call_layout)
        val call = started(activity)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:" + customer.phone, call.dataString)
        activity.click(R.id.id_email_layout)
        assertEquals("Email Copied", waitForToast())
        // The email is expected as the first item of the system clipboard's primary clip.
        assertEquals(customer.email, (activity.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        activity.click(R.id.id_location)
        // The map link is built from the order's latitude and longitude, 23.58 and 58.38.
        assertEquals("https://www.google.com/maps/place/23.58,58.38", started(activity).dataString)

        activity.click(R.id.id_view_photo)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_images_scroll_view).visibility)
        // The save is only tried once the first image has a drawable.
        waitFor { activity.findViewById<ImageView>(R.id.id_image_view_1).drawable != null }
        activity.click(R.id.id_save)
        assertEquals("Image saved to gallery", waitForToast())
        // The newest row inserted into the media store must carry this display name.
        assertEquals("Wefix", shadowOf(activity.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Back closes the photo viewer, which hides its scroll view, rather than leaving the
        // screen.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.id_images_scroll_view).visibility)
    }

    @Test
    fun aFailedOrderStopsTheSpinnerAndIsNotSentAgain() {
        signIn()
        val order = order(towerB, 5)
        // The single-order endpoint fails inside down, which is expected to return 1 after the
        // error toast and the hidden spinner.
        assertEquals(1, down("vb03/get_order.php") {
            val activity = launch(OrderInfoActivity::class.java, Intent().putExtra("ID", order.id).putExtra("Title", "Plumbing"))
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
        })
    }
}
