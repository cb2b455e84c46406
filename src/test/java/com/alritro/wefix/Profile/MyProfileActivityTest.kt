/*
 * Exercises the customer profile screen against the test backend: saving edited details, choosing
 * a map point on MapActivity and carrying it back, removing a building code, and recovering when
 * the save or remove request fails. Each test logs in a fresh customer. Results are read both from
 * the backend customer object and from shared preferences, so the screen has to update both. The
 * map screen is launched from the intent the profile started, which ties its save back to that
 * profile instance.
 */
package com.alritro.wefix.Profile

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MyProfileActivityTest : AppTest() {

    @Test
    fun editedDetailsAreSavedAndReturnedAtLogin() {
        val customer = logIn(newCustomer())
        val profile = launch(MyProfileActivity::class.java)
        assertEquals(customer.firstName, profile.text(R.id.id_name_edit_text))
        assertEquals(customer.building, profile.text(R.id.id_building_edit_text))
        // A blank name must be rejected with the empty alert before anything is sent, so the
        // backend record keeps the name it started with.
        profile.type(R.id.id_name_edit_text, "")
        profile.click(R.id.id_save)
        assertEquals(profile.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        assertEquals("Salim", customer.firstName)

        profile.type(R.id.id_name_edit_text, "Salim Al Harthy")
        profile.type(R.id.id_email_edit_text, "salim@mail.example")
        profile.type(R.id.id_building_edit_text, "44")
        profile.type(R.id.id_unit_edit_text, "12B")
        profile.click(R.id.id_save)
        // Only once the info alert has been handled are the four backend fields compared with what
        // was typed.
        dialog(R.string.info_alert)
        assertEquals(listOf("Salim Al Harthy", "salim@mail.example", "44", "12B"),
            listOf(customer.firstName, customer.email, customer.building, customer.unit))

        // Preferences are wiped and the customer logs in again with the phone minus its country
        // prefix. The values read back therefore come from the login reply, not from what the save
        // wrote earlier.
        prefs.edit().clear().commit()
        started(logIn(customer.phone.removePrefix("+968"), customer.password))
        assertEquals(listOf("Salim Al Harthy", "44", "12B"),
            listOf("FirstName", "Building", "Unit").map { prefs.getString(it, "") })
    }

    @Test
    fun mapPointIsChosenByTapAndByMyLocation() {
        logIn(newCustomer())
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val profile = launch(MyProfileActivity::class.java)
        profile.click(R.id.id_update_location)
        // Built from the intent the profile started, so the map's save returns its point to this
        // profile.
        val map = launch(MapActivity::class.java, started(profile))
        idle(10)
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(23.61, 58.54), 16f))
        (map.supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment).requireView().performClick()
        assertEquals(listOf(LatLng(23.61, 58.54)), map.map.markers.map { it.position })

        // My location replaces the tapped point: after the GPS fix, the only marker is at the fix.
        map.click(R.id.id_location)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 23.59; longitude = 58.41 })
        waitFor { map.map.markers.map { it.position } == listOf(LatLng(23.59, 58.41)) }

        map.click(R.id.id_save)
        // Saving copies the point into the profile's own map, as its only marker and its camera
        // target, and stores it as floats under Latitude and Longitude.
        assertEquals(listOf(LatLng(23.59, 58.41)), profile.map.markers.map { it.position })
        assertEquals(LatLng(23.59, 58.41), profile.map.cameraPosition.target)
        assertEquals(23.59f to 58.41f, prefs.getFloat("Latitude", 0f) to prefs.getFloat("Longitude", 0f))
    }

    @Test
    fun buildingCodeIsRemoved() {
        val customer = logIn(newCustomer())
        // The backend record and preferences are seeded by hand, so the profile opens with a
        // building code showing.
        customer.buildingId = "1"
        prefs.edit().putString("BuildingManager", "1").putString("BuildingCode", "MT100").commit()
        val profile = launch(MyProfileActivity::class.java)
        assertEquals("MT100", profile.text(R.id.id_code_text_view))
        profile.click(R.id.id_enter_code)
        // Item 1 of the option dialog leads to removal. Two confirmations follow before
        // MainActivity opens.
        shadowOf(dialog(R.string.select_option)).clickOnItem(1)
        dialog(R.string.remove_alert, AlertDialog.BUTTON_POSITIVE)
        dialog(R.string.building_removed_alert, AlertDialog.BUTTON_POSITIVE)
        started(profile).opens(MainActivity::class.java)
        // Removal clears the backend building id, sets BuildingManager to "0" and deletes
        // BuildingCode, not just blanks it.
        assertEquals("", customer.buildingId)
        assertEquals("0", prefs.getString("BuildingManager", ""))
        assertNull(prefs.getString("BuildingCode", null))
    }

    @Test
    fun saveAndRemoveFailuresStopTheSpinner() {
        logIn(newCustomer())
        prefs.edit().putString("BuildingCode", "MT100").commit()
        val profile = launch(MyProfileActivity::class.java)
        // While edit_profile.php is down, a save must end with the error toast, a hidden spinner
        // and the save button shown again, so the user can retry.
        val saved = down("v03/edit_profile.php") {
            profile.click(R.id.id_save)
            toastShows(profile.getString(R.string.error_alert))
            assertEquals(View.GONE, profile.findViewById<View>(R.id.id_progress_bar).visibility)
            assertTrue(profile.shown(R.id.id_save))
        }
        // Clears the first failure's toast, so the check in the second block can only match a
        // toast from the removal.
        ShadowToast.reset()
        val removed = down("v03/remove_building.php") {
            profile.click(R.id.id_enter_code)
            shadowOf(dialog(R.string.select_option)).clickOnItem(1)
            dialog(R.string.remove_alert, AlertDialog.BUTTON_POSITIVE)
            toastShows(profile.getString(R.string.error_alert))
            assertEquals(View.GONE, profile.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        assertEquals(1 to 1, saved to removed)
    }
}
