/*
 * Walks through provider sign-up as a user does: the register form with its type, country, city
 * and area pickers, the areas screen, a gallery or camera photo, the categories screen and the
 * confirm screen. The created provider is then read back from the shared state. fillForm,
 * choosePhoto and signUp run in that order on one activity, because signUp starts from the form's
 * Next. The later tests check the refusals: missing fields, unequal passwords, a taken phone and
 * failing requests.
 */
package com.alritro.wefix.ProviderRegister

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class ProviderRegisterTest : AppTest() {

    @Before
    fun freshProcess() {
        // Constants.array is static, so it outlives a single test in the same process; emptying it
        // keeps what one test loaded from reaching the next.
        Constants.array = JSONArray()
    }

    /** Taps the row of the screen's list (the picker on the register screen) that shows this title. */
    private fun Activity.tap(title: String) {
        val list = findViewById<RecyclerView>(R.id.id_recycler_view)
        // Under Robolectric the list makes no row views until it is measured and laid out, so it
        // is first given a fixed 1080 by 1920 box.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.id_title).text == title }.performClick()
        idle(0)
    }

    private fun openPicture(activity: ProviderRegisterActivity, item: Int): Intent {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        activity.click(R.id.id_image_view)
        // In the photo dialog, item 0 is the gallery and item 1 the camera, as the callers' intent
        // checks show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        return nextStarted(activity)!!
    }

    private fun choosePhoto(activity: ProviderRegisterActivity) {
        val pick = openPicture(activity, 0)
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        // A real encoded PNG, so the app's decoding and rescaling actually run on it.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Delivers the content URI as the gallery's result; idle(0) then lets the app read the
        // image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle(0)
    }

    /** Fills the first screen as a user does, areas through the areas screen; the photo is left to the caller. */
    private fun fillForm(phone: String, type: String, confirm: String = "secret1"): ProviderRegisterActivity {
        val activity = launch(ProviderRegisterActivity::class.java)
        // Next is shown only once the form's data has loaded, so nothing is tapped before then.
        waitFor { activity.shown(R.id.id_next) }
        activity.click(R.id.id_type)
        activity.tap(type)
        activity.type(R.id.id_full_name, "Sami Fixes")
        activity.type(R.id.id_email, "sami@example.com")
        activity.type(R.id.id_phone_number, phone)
        activity.type(R.id.id_password, "secret1")
        activity.type(R.id.id_confirm_password, confirm)
        activity.click(R.id.id_country)
        activity.tap("Oman")
        activity.click(R.id.id_city)
        activity.tap("Muscat")
        activity.click(R.id.id_area)
        // The area field opens ProviderAreasActivity rather than a picker. It is launched by hand
        // from the started intent, and Done must finish it and write both names back, joined by "
        // - ".
        val areas = launch(ProviderAreasActivity::class.java, nextStarted(activity)!!)
        areas.tap("Al Khuwair")
        areas.tap("Qurum")
        areas.click(R.id.id_done)
        assertTrue(areas.isFinishing)
        assertEquals("Al Khuwair - Qurum", activity.text(R.id.id_area))
        return activity
    }

    /** Next, then the categories screen with the two categories chosen, then Sign up. */
    private fun signUp(activity: ProviderRegisterActivity): ProviderCategoriesActivity {
        activity.click(R.id.id_next)
        val categories = launch(ProviderCategoriesActivity::class.java, started(activity))
        // Searching "pl" narrows the list to the single Plumbing row. Air conditioning is chosen
        // after the search is cleared, and the provider still ends with categories 1 and 3, so the
        // Plumbing choice survives the filter.
        categories.type(R.id.id_search, "pl")
        idle(0)
        categories.tap("Plumbing")
        assertEquals(1, categories.findViewById<RecyclerView>(R.id.id_recycler_view).adapter!!.itemCount)
        categories.type(R.id.id_search, "")
        idle(0)
        categories.tap("Air conditioning")
        categories.click(R.id.id_sign_up)
        return categories
    }

    private fun confirmed(categories: ProviderCategoriesActivity): ProviderConfirmActivity =
        launch(ProviderConfirmActivity::class.java, started(categories))

    @Test
    fun individualSignsUpWithPhotoAreasAndCategories() {
        val activity = fillForm("91000001", "Individual")
        choosePhoto(activity)
        val confirm = confirmed(signUp(activity))

        assertEquals(state.text("provider_created", "en"), confirm.text(R.id.id_text))
        val provider = state.providers.first { it.phone == "+96891000001" }
        // Phone 91000001 is stored with the +968 prefix. An Individual is type 0, with an empty
        // company name and employee count.
        assertEquals(listOf("Sami Fixes", "sami@example.com", "secret1", "0", "", ""),
            listOf(provider.name, provider.email, provider.password, provider.type, provider.companyName, provider.employees))
        assertEquals(listOf("100", "101"), provider.areas)
        assertEquals(listOf("1", "3"), provider.categories)
        assertEquals("uploads/provider_${provider.id}.jpeg", provider.logo)
        val photo = ImageIO.read(ByteArrayInputStream(state.files[provider.logo]!!.first))
        // The 800 by 600 pick comes back with its longer side at 400.
        assertEquals(400, maxOf(photo.width, photo.height))

        confirm.click(R.id.id_continue)
        val main = nextStarted(confirm).opens(MainActivity::class.java)
        // Only the CLEAR_TOP flag is checked; any other flags on the MainActivity intent are not.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    @Test
    fun companySendsItsNameAndEmployees() {
        val activity = fillForm("91000002", "Company")
        activity.type(R.id.id_company_name, "Sami Co")
        activity.type(R.id.id_employees, "12")
        choosePhoto(activity)
        confirmed(signUp(activity))

        val provider = state.providers.first { it.phone == "+96891000002" }
        // A Company provider is type 1 and keeps the company name and employee count that were
        // typed.
        assertEquals(listOf("1", "Sami Co", "12"), listOf(provider.type, provider.companyName, provider.employees))
    }

    @Test
    fun nextRefusesCancelledPhotoMissingCompanyAndDifferentPasswords() {
        val activity = fillForm("91000003", "Individual", confirm = "secret2")
        // Cancelling the camera must delete the EXTRA_OUTPUT entry made for the shot, and nothing
        // else.
        val camera = openPicture(activity, 1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)),
            shadowOf(activity.contentResolver).deleteStatements.map { it.uri })
        activity.click(R.id.id_next)
        // Both the photo and the password match are missing here, yet empty_alert is shown, so the
        // empty check runs before the password check.
        assertEquals(activity.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())

        choosePhoto(activity)
        activity.click(R.id.id_next)
        // With the photo chosen, only the unequal passwords remain, which gives both_alert.
        assertEquals(activity.getString(R.string.both_alert), ShadowToast.getTextOfLatestToast())

        activity.type(R.id.id_confirm_password, "secret1")
        activity.click(R.id.id_type)
        // Company makes the company name and employee count required, and both are still blank.
        activity.tap("Company")
        activity.click(R.id.id_next)
        assertEquals(activity.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(activity))
    }

    @Test
    fun phoneAlreadyRegisteredIsRefused() {
        val count = state.providers.size
        val activity = fillForm("90000001", "Individual")
        choosePhoto(activity)
        // Phone 90000001 is already taken in the shared state, so the sign-up request is refused.
        val categories = signUp(activity)

        assertEquals(state.text("phone_taken", "en"), waitForToast())
        // The sign-up button comes back for another try, no screen starts and no provider is
        // added.
        assertEquals(View.VISIBLE, categories.findViewById<View>(R.id.id_sign_up).visibility)
        assertNull(nextStarted(categories))
        assertEquals(count, state.providers.size)
    }

    @Test
    fun failedRequestsLetTheProviderTryAgain() {
        // Each down block fails one endpoint and counts its requests; a count of 1 means there was
        // no automatic retry.
        val locations = down("v03/get_locations.php") {
            val failed = launch(ProviderRegisterActivity::class.java)
            waitFor { failed.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
            assertEquals(failed.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
        }
        // The form is filled on a new launch, after the locations endpoint is back up.
        val activity = fillForm("91000004", "Individual")
        choosePhoto(activity)
        val categories = down("v03/get_category_for_providers.php") {
            activity.click(R.id.id_next)
            waitFor { activity.shown(R.id.id_next) }
        }
        val signUps = down("v03/sign_up_providers.php") {
            // signUp clicks Next again, now with categories available, so the sign-up request is
            // the one that fails.
            val screen = signUp(activity)
            waitFor { screen.shown(R.id.id_sign_up) }
        }
        assertEquals(listOf(1, 1, 1), listOf(locations, categories, signUps))
        // The failed sign-up must not have created the provider.
        assertTrue(state.providers.none { it.phone == "+96891000004" })
    }
}
