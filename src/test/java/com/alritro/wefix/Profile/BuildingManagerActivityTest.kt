/*
 * Checks linking a customer to a building by its code on BuildingManagerActivity. It covers an
 * empty search, an unknown code and a found code that shows the building's details. It then checks
 * that the link is saved on the customer and in prefs, and that a failure of either request clears
 * that request's own spinner.
 */
package com.alritro.wefix.Profile

import android.app.AlertDialog
import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class BuildingManagerActivityTest : AppTest() {

    @Test
    fun customerLinksABuildingByCode() {
        val customer = logIn(newCustomer())
        val screen = launch(BuildingManagerActivity::class.java)
        screen.click(R.id.id_search)
        assertEquals(screen.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        // Clears the `empty_alert` toast so `waitForToast` below waits for the lookup's own reply.
        ShadowToast.reset()
        screen.type(R.id.id_search_text, "ZZ999")
        screen.click(R.id.id_search)
        // The unknown-code reply is the backend's English text for "unknown_code", and the send
        // section stays hidden.
        assertEquals(state.text("unknown_code", "en"), waitForToast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.id_send_layout).visibility)

        screen.type(R.id.id_search_text, "MT100")
        screen.click(R.id.id_search)
        waitFor { screen.shown(R.id.id_send_layout) }
        assertEquals(listOf("Muscat Tower A", "+96824000001", "Hamed Al Said", "Oman", "Muscat", "Al Khuwair"),
            listOf(R.id.id_name, R.id.id_phone, R.id.id_contact, R.id.id_country, R.id.id_city, R.id.id_area)
                .map { screen.text(it) })

        // Sending shows `building_added_alert`; pressing its positive button opens main with
        // building "1" saved on the customer and in prefs.
        screen.click(R.id.id_send)
        dialog(R.string.building_added_alert, AlertDialog.BUTTON_POSITIVE)
        started(screen).opens(MainActivity::class.java)
        assertEquals("1", customer.buildingId)
        assertEquals("1" to "MT100", prefs.getString("BuildingManager", "") to prefs.getString("BuildingCode", ""))
    }

    @Test
    fun lookupAndLinkFailuresStopTheSpinners() {
        logIn(newCustomer())
        val screen = launch(BuildingManagerActivity::class.java)
        screen.type(R.id.id_search_text, "MT100")
        val looked = down("v03/get_building.php") {
            screen.click(R.id.id_search)
            toastShows(screen.getString(R.string.error_alert))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        // With the lookup endpoint back, the same search succeeds and shows the send section
        // again.
        screen.click(R.id.id_search)
        waitFor { screen.shown(R.id.id_send_layout) }
        ShadowToast.reset()
        val sent = down("v03/add_building.php") {
            screen.click(R.id.id_send)
            toastShows(screen.getString(R.string.error_alert))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.id_send_progress_bar).visibility)
            assertTrue(screen.shown(R.id.id_send))
        }
        // Each endpoint was asked exactly once while it was down.
        assertEquals(1 to 1, looked to sent)
    }
}
