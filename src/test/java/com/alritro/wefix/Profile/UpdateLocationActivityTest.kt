/*
 * Checks the region screen opened from the profile. Country, city and area are chosen from a
 * picker list, and saving is refused until all three are set. A saved area changes the backend
 * customer's area and makes the home screen reload its categories. When the location load or the
 * save request fails, the screen shows the error toast and hides its spinner.
 */
package com.alritro.wefix.Profile

import android.view.View
import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class UpdateLocationActivityTest : AppTest() {

    /**
     * Opens the picker for a field, taps the first row whose title equals name, then checks that
     * the field shows that name. If no row matches, first throws and the test fails.
     */
    private fun UpdateLocationActivity.pick(field: Int, name: String) {
        click(field)
        val list = pickerFragment.requireView().findViewById<RecyclerView>(R.id.id_recycler_view)
        list.tap((0 until list.adapter!!.itemCount).first { list.text(it, R.id.id_title) == name })
        assertEquals(name, text(field))
    }

    @Test
    fun customerChangesAreaAndHomeReloads() {
        val customer = logIn(newCustomer())
        val main = launch(MainActivity::class.java)
        waitFor { main.homeFragment.categoriesArray.size == 4 }
        // The search narrows the categories from 4 to 1. The later wait for 4 therefore proves the
        // home list reloaded after the area change.
        main.type(R.id.id_search, "pl")
        assertEquals(1, main.homeFragment.categoriesArray.size)

        val profile = launch(MyProfileActivity::class.java)
        profile.click(R.id.id_update_region)
        val screen = launch(UpdateLocationActivity::class.java, started(profile))
        waitFor { screen.shown(R.id.id_save) }
        screen.pick(R.id.id_country, "Kuwait")
        // With only a country picked, saving gives the empty alert and sends nothing.
        screen.click(R.id.id_save)
        assertEquals(screen.getString(R.string.empty_alert), ShadowToast.getTextOfLatestToast())
        screen.pick(R.id.id_city, "Kuwait City")
        screen.pick(R.id.id_area, "Hawalli")
        screen.click(R.id.id_save)
        dialog(R.string.updated_alert)
        // The backend customer's area id must now match the picked area.
        assertEquals("201", customer.areaId)
        waitFor { main.homeFragment.categoriesArray.size == 4 }
    }

    @Test
    fun locationsAndSaveFailuresStopTheSpinner() {
        logIn(newCustomer())
        val loaded = down("v03/get_locations.php") {
            val screen = launch(UpdateLocationActivity::class.java)
            toastShows(screen.getString(R.string.error_alert))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.id_progress_bar).visibility)
        }
        val screen = launch(UpdateLocationActivity::class.java)
        // Picking works only once the countries have arrived.
        waitFor { screen.countriesArray.isNotEmpty() }
        screen.pick(R.id.id_country, "Kuwait")
        screen.pick(R.id.id_city, "Kuwait City")
        screen.pick(R.id.id_area, "Hawalli")
        ShadowToast.reset()
        val saved = down("v03/update_area.php") {
            screen.click(R.id.id_save)
            toastShows(screen.getString(R.string.error_alert))
            assertEquals(View.GONE, screen.findViewById<View>(R.id.id_progress_bar).visibility)
            assertTrue(screen.shown(R.id.id_save))
        }
        assertEquals(1 to 1, loaded to saved)
    }
}
