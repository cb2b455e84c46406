/*
 * Checks the manager's notifications tab on the main screen: one entry per changed order, titled
 * with the order id, and the empty-state text when there are none. notifications() opens the tab
 * and waits for the spinner to hide, so the list is read after loading. A rebuilt view must
 * neither duplicate entries nor retry a failed load.
 */
package com.alritro.wefix.BM_Main

import android.view.View

import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class BM_NotificationsFragmentTest : ManagerTest() {

    private fun notifications(): BM_MainActivity {
        val activity = launch(BM_MainActivity::class.java)
        activity.click(R.id.id_notification)
        waitFor { activity.notificationsFragment.requireView().findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
        return activity
    }

    @Test
    fun listsTheNotificationsOfTheManagersOrders() {
        signIn()
        val order = order(towerB, 4)
        // The change is made while holding the lock on state that AppTest.newCustomer also takes,
        // since the backend answers from another thread.
        synchronized(state) { state.orderChanged(order) }
        val activity = notifications()
        val list = activity.notificationsFragment.list()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("Order " + order.id, list.text(0, R.id.id_title))
        assertEquals("Technician on site", list.text(0, R.id.id_text))
        assertEquals(View.GONE, activity.notificationsFragment.requireView().findViewById<View>(R.id.id_no_item).visibility)
    }

    @Test
    fun saysSoWhenThereAreNone() {
        signIn()
        val activity = notifications()
        assertEquals(View.VISIBLE, activity.notificationsFragment.requireView().findViewById<View>(R.id.id_no_item).visibility)
    }

    @Test
    fun aRebuiltViewListsEachNotificationOnceAndAFailureStopsTheSpinner() {
        signIn()
        synchronized(state) { state.orderChanged(order(towerB, 4)) }
        val activity = notifications()
        val fragment = activity.notificationsFragment
        val rebuild = { fragment.rebuildView() }
        // The first rebuild runs with get_notification.php down: one request, the error toast and
        // a hidden spinner. The second rebuild, with it up, lists the notification once.
        assertEquals(1, down("vb03/get_notification.php") {
            rebuild()
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, fragment.progressBar.visibility)
        })
        rebuild()
        waitFor { fragment.progressBar.visibility == View.GONE }
        assertEquals(1, fragment.list().adapter!!.itemCount)
    }
}
