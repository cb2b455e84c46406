/*
 * Drives ProviderBusyActivity, where a provider marks busy time slots per day on a calendar. Busy
 * days are seeded into provider.busy, keyed by yyyy-MM-dd. The helpers find a day's cell by
 * walking every GridView in the calendar, read that cell's icon drawable as the busy marker, and
 * tap the cell to load its slot rows. After a save, the test checks provider.busy. Through
 * state.preferredDates, it also checks that busy slots remove the provider from the
 * customer-facing choices. A last test covers failing load and save requests.
 */
package com.alritro.wefix.ProviderMain

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView

import backend.preferredDates

import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ProviderBusyTest : ProviderTest() {

    /**
     * Uses the same key format as provider.busy, so dates compare as strings and the time of day
     * is ignored.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

    /**
     * Returns the date n days from now at the current time of day; n = 1 gives tomorrow.
     */
    private fun inDays(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, n) }.time

    /**
     * Collects every GridView under view, depth first, because the calendar can spread its days
     * over several grids.
     */
    private fun grids(view: View): List<GridView> = when (view) {
        is GridView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { grids(view.getChildAt(it)) }
        else -> listOf()
    }

    /** The calendar grid holding a day, with the day's position in it. */
    private fun Activity.day(date: Date): Pair<GridView, Int> = grids(findViewById(R.id.id_calendar)).firstNotNullOf { grid ->
        (0 until grid.count).firstOrNull { format.format(grid.getItemAtPosition(it) as Date) == format.format(date) }
            ?.let { grid to it }
    }

    /**
     * Builds the cell's view from the grid adapter and returns its dayIcon drawable. The tests
     * treat non-null as "this day has busy slots".
     */
    private fun Activity.dot(date: Date) = day(date).let { (grid, i) ->
        grid.adapter.getView(i, null, grid).findViewById<ImageView>(com.applandeo.materialcalendarview.R.id.dayIcon).drawable
    }

    /**
     * Clicks the cell the way a user would, then idles so the day's slot list can be filled before
     * rows are read.
     */
    private fun Activity.tap(date: Date) = day(date).let { (grid, i) -> grid.performItemClick(grid, i, 0); idle(50) }

    @Test
    fun busySlotsShowOnTheCalendarAndKeepTheProviderFromCustomersThen() {
        // Two future days are used; only the first is seeded, with slot "1" busy.
        val (first, second) = inDays(1) to inDays(2)
        provider.busy[format.format(first)] = setOf("1")
        val activity = launch(ProviderBusyActivity::class.java)
        waitFor { activity.findViewById<View>(R.id.id_calendar).visibility == View.VISIBLE }
        idle(100)
        assertNotNull(activity.dot(first))
        assertNull(activity.dot(second))

        activity.tap(first)
        // On the first day, slot "1" shows as a dot on the first of the four rows.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            activity.rows(R.id.id_recycler_view).map { it.findViewById<View>(R.id.id_dot).visibility })
        activity.tap(second)
        assertEquals("Set busy times on " + SimpleDateFormat("EEEE dd MMM yyyy", Locale.ENGLISH).format(second) + ":",
            activity.text(R.id.id_title))
        // Tapping rows 1 and 2 of the second day marks slots "2" and "3". The calendar dot appears
        // at once, before any save.
        activity.rows(R.id.id_recycler_view).let { it[1].performClick(); it[2].performClick() }
        assertEquals("10:00 - 12:00", activity.rows(R.id.id_recycler_view)[1].text(R.id.id_title))
        assertEquals(View.VISIBLE, activity.rows(R.id.id_recycler_view)[2].findViewById<View>(R.id.id_dot).visibility)
        assertNotNull(activity.dot(second))

        activity.click(R.id.id_save)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(mapOf(format.format(first) to setOf("1"), format.format(second) to setOf("2", "3")), provider.busy)
        // Read under the state lock, as every other direct state access here is. This reply writes
        // dates with slashes, so the key is converted before matching.
        val slots = synchronized(state) { state.preferredDates("1", "100", "en") }.let { dates ->
            (0 until dates.length()).map { dates.getJSONObject(it) }
                .first { it.getString("date") == format.format(second).replace('-', '/') }.getJSONArray("preferred_time")
        }
        // For each slot of the second day, records whether this provider is still offered. Slots 2
        // and 3 were marked busy, which gives true, false, false, true.
        val free = (0 until slots.length()).map { i ->
            slots.getJSONObject(i).getJSONArray("providers").let { p -> (0 until p.length()).any { p.getJSONObject(it).getString("Id") == provider.id } }
        }
        assertEquals(listOf(true, false, false, true), free)
    }

    @Test
    fun clearingADaysLastSlotDropsTheDay() {
        val first = inDays(3)
        provider.busy[format.format(first)] = setOf("4")
        val activity = launch(ProviderBusyActivity::class.java)
        waitFor { activity.findViewById<View>(R.id.id_calendar).visibility == View.VISIBLE }
        idle(100)
        activity.tap(first)
        // Row 3 clears slot "4", the day's only busy slot. The dot goes at once, and the save must
        // drop the day from provider.busy entirely, not keep an empty set.
        activity.rows(R.id.id_recycler_view)[3].performClick()
        assertNull(activity.dot(first))
        activity.click(R.id.id_save)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(mapOf<String, Set<String>>(), provider.busy)
    }

    @Test
    fun failedLoadAndSaveStopTheSpinner() {
        // With get_busy.php down, the spinner must end hidden and the save button must stay
        // hidden, so an unloaded calendar cannot be saved.
        val asked = down("vp03/get_busy.php") {
            val failed = launch(ProviderBusyActivity::class.java)
            waitFor { failed.findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
            assertEquals(View.GONE, failed.findViewById<View>(R.id.id_save).visibility)
        }
        val activity = launch(ProviderBusyActivity::class.java)
        waitFor { activity.shown(R.id.id_save) }
        val saved = down("vp03/update_busy.php") {
            activity.click(R.id.id_save)
            // After the failed save, the save button comes back and the error toast is the latest
            // one.
            waitFor { activity.shown(R.id.id_save) }
        }
        assertEquals(listOf(1, 1), listOf(asked, saved))
        assertEquals(context.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
    }
}
