/*
 * Tests the manager's report tab on the main screen: the name, property and order counts, the ten
 * stage rows and what a stage opens. It also covers building-code and date filters,
 * pull-to-refresh, an ended session, failed requests, and that a rebuild or recreation duplicates
 * nothing. report() returns once the scroll view shows, after the first load.
 */
package com.alritro.wefix.BM_Main

import android.view.View

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alritro.wefix.BM_Orders.BM_OrdersActivity
import com.alritro.wefix.BM_Orders.BuildingCodesActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class BM_OrdersFragmentTest : ManagerTest() {

    private fun report(): BM_MainActivity {
        val activity = launch(BM_MainActivity::class.java)
        waitFor { activity.shown(R.id.id_scroll_view) }
        return activity
    }

    @Test
    fun reportShowsTheManagerBuildingsAndStagesAndOpensAStage() {
        signIn()
        order(towerA, 1)
        order(towerA, 2)
        order(towerB, 2)
        val activity = report()
        assertEquals(manager.name, activity.text(R.id.id_name))
        assertEquals("2", activity.text(R.id.id_properties))
        assertEquals("3", activity.text(R.id.id_orders))
        val stages = activity.findViewById<RecyclerView>(R.id.id_recycler_view)
        // Row 1, Technician assigned, counts the two orders created with 2, and row 4 counts none;
        // tapping row 1 opens the orders list with ID "2".
        assertEquals(10, stages.adapter!!.itemCount)
        assertEquals("Technician assigned", stages.text(1, R.id.id_title_text_view))
        assertEquals("2", stages.text(1, R.id.id_count_text_view))
        assertEquals("0", stages.text(4, R.id.id_count_text_view))
        // "Sent" turning true marks the Firebase token as delivered, and the backend's copy must
        // match the one in prefs.
        waitFor { prefs.getBoolean("Sent", false) }
        assertEquals(prefs.getString("Firebase", ""), manager.firebaseToken)

        stages.tap(1)
        assertEquals("2", started(activity).opens(BM_OrdersActivity::class.java).getStringExtra("ID"))
    }

    @Test
    fun buildingCodesAndDatesNarrowTheReport() {
        signIn()
        order(towerA, 1, "2030/01/10")
        order(towerB, 1, "2030/02/10")
        order(towerB, 3, "2030/03/10")
        val activity = report()
        assertEquals("3", activity.text(R.id.id_orders))

        // Choosing towerB (row 1) shows its id_image_view, and the codes screen's own filter
        // button finishes it; the report then counts towerB's 2 orders and shows its code.
        activity.click(R.id.id_filter)
        val codes = launch(BuildingCodesActivity::class.java, started(activity))
        val list = codes.findViewById<RecyclerView>(R.id.id_recycler_view)
        list.tap(1)
        assertEquals(towerB.code, list.text(1, R.id.id_title))
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.id_image_view).visibility)
        codes.click(R.id.id_filter)
        assertTrue(codes.isFinishing)
        waitFor { activity.text(R.id.id_orders) == "2" }
        assertEquals(towerB.code, activity.text(R.id.id_filter))

        // Picker months are zero-based, so (2030, 2, 1) shows 2030-03-01 and leaves the March 10
        // order. A to date of March 5 leaves none, and clearing from, list item 1, brings back
        // February 10 and the placeholder.
        pickDate(activity.findViewById(R.id.id_from), 2030, 2, 1)
        waitFor { activity.text(R.id.id_orders) == "1" }
        assertEquals("2030-03-01", activity.text(R.id.id_from))
        pickDate(activity.findViewById(R.id.id_to), 2030, 2, 5)
        waitFor { activity.text(R.id.id_orders) == "0" }
        clearDate(activity.findViewById(R.id.id_from))
        waitFor { activity.text(R.id.id_orders) == "1" }
        assertEquals("Select a Date", activity.text(R.id.id_from))
    }

    @Test
    fun pullToRefreshReloadsAndAnEndedSessionLogsOut() {
        signIn()
        order(towerA, 1)
        val activity = report()
        order(towerA, 4)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.id_refresh)
        // A pull hides the swipe spinner at once and shows the screen's progress bar while the
        // reload fetches the added order.
        refresh.pull()
        assertFalse(refresh.isRefreshing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.id_progress_bar).visibility)
        waitFor { activity.text(R.id.id_orders) == "2" }

        // With the backend token blanked, the next reload opens login and removes Token and Type
        // from prefs.
        manager.token = ""
        refresh.pull()
        started(activity).opens(LoginActivity::class.java)
        assertFalse(prefs.contains("Token"))
        assertFalse(prefs.contains("Type"))
    }

    @Test
    fun failedRequestsStopTheSpinnersAndAreNotSentAgain() {
        signIn()
        lateinit var activity: BM_MainActivity
        val spinner = { f: Fragment -> f.requireView().findViewById<View>(R.id.id_progress_bar).visibility }
        // At launch the token update is asked once and the building codes twice, and a pull asks
        // for the report once, none retried; "Sent" stays false because the update failed.
        assertEquals(1, down("vb03/update_user_token.php") {
            assertEquals(2, down("vb03/building_codes.php") {
                activity = launch(BM_MainActivity::class.java)
                toastShows(activity.getString(R.string.error_alert))
                waitFor { spinner(activity.ordersFragment) == View.GONE && spinner(activity.invoicesFragment) == View.GONE }
            })
            assertEquals(1, down("vb03/get_report.php") {
                activity.findViewById<SwipeRefreshLayout>(R.id.id_refresh).pull()
                waitFor { spinner(activity.ordersFragment) == View.GONE }
            })
        })
        assertFalse(prefs.getBoolean("Sent", false))
    }

    @Test
    fun aRebuiltOrRecreatedScreenListsEachStageCodeAndTabOnce() {
        signIn()
        val activity = report()
        // After a rebuild there are still 10 stages and 2 codes, and a recreated activity holds 4
        // fragments.
        activity.ordersFragment.rebuildView()
        waitFor { activity.ordersFragment.scrollView.visibility == View.VISIBLE }
        assertEquals(10, activity.ordersFragment.list().adapter!!.itemCount)
        assertEquals(2, Constants.orderBuildingsArray.size)
        assertEquals(4, Robolectric.buildActivity(BM_MainActivity::class.java).setup().recreate().get().supportFragmentManager.fragments.size)
    }

    @Test
    fun aFailureAfterLeavingTheScreenDoesNotCrash() {
        signIn()
        // The activity is destroyed before the failed codes request answers; the sleep and idle
        // deliver the failure afterwards, and the test passes if nothing throws.
        down("vb03/building_codes.php") {
            Robolectric.buildActivity(BM_MainActivity::class.java).setup().destroy()
            Thread.sleep(300)
            idle(0)
        }
    }
}
