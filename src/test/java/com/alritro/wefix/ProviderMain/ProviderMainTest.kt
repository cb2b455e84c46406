/*
 * Covers the provider home screen and its three tabs: the report, notifications and settings
 * fragments. The report totals the provider's orders, shows the rating as stars, counts orders per
 * stage, and narrows everything to a from/to date range. Settings opens the profile, password,
 * busy-dates and report screens and offers logout. Further tests check that an ended session or a
 * logout drops the stored token, and that recreating the activity or rebuilding a tab does not
 * duplicate fragments or rows. They also check that failed requests stop the spinners and are not
 * repeated, and that replies reaching removed tabs are ignored.
 */
package com.alritro.wefix.ProviderMain

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import backend.Line

import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.LoginActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.ChangePasswordActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ProviderMainTest : ProviderTest() {

    /** The home screen as the login screen opens it; the launch screen gives no "Close". */
    private fun home(close: Boolean = true) = launch(ProviderMainActivity::class.java, Intent().putExtra("Close", close))

    /**
     * Returns the rows of the fragment's recycler view, read from its current view.
     */
    private fun Fragment.rows(): List<View> = requireView().rows(R.id.id_recycler_view)

    /**
     * A tab counts as loaded once its progress bar is gone. Waits use this, not row counts,
     * because a tab can legitimately end up empty.
     */
    private fun Fragment.loaded() = requireView().findViewById<View>(R.id.id_progress_bar).visibility == View.GONE

    @Test
    fun theReportShowsTheProvidersOrdersAndNarrowsToADateRange() {
        // Seeds three orders from January to March 2030. The March one is at stage 9, has one 2 ×
        // 7.5 line and a rate of "4".
        order(date = "2030/01/10")
        order(date = "2030/02/10")
        val done = order(9, date = "2030/03/10")
        synchronized(state) { done.lines.add(Line(state.nextId(), "Part", "2", "7.5")); done.rate = "4" }
        val activity = home()
        val report = activity.providerOrdersFragment.requireView()
        waitFor { report.findViewById<View>(R.id.id_scroll_view).visibility == View.VISIBLE }
        // The count of 3 covers every seeded order, and money figures are shown with three
        // decimals.
        assertEquals(listOf(provider.name, "3", "1.500", "15.000"),
            listOf(R.id.id_name, R.id.id_count, R.id.id_amount, R.id.id_total).map { report.text(it) })
        // With a rate of "4", only the fifth star view is visible.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.id_star_1, R.id.id_star_2, R.id.id_star_3, R.id.id_star_4, R.id.id_star_5)
                .map { report.findViewById<ImageView>(it).visibility })
        val stages = activity.providerOrdersFragment.rows()
        // Stage rows are counted per stage: the two default orders fall in the first row and the
        // stage-9 order in the ninth.
        assertEquals(listOf("2", "0", "0", "0", "0", "0", "0", "0", "1", "0"), stages.map { it.text(R.id.id_count_text_view) })
        assertEquals(state.stageTitle(1, "en"), stages[0].text(R.id.id_title_text_view))

        // Month 1 reads back as 2030-02-01, so pickDate takes a zero-based month. From February 1
        // the count is 2; ending at February 28 leaves only the February order.
        pickDate(report.findViewById(R.id.id_from_filter), 2030, 1, 1)
        waitFor { report.text(R.id.id_count) == "2" }
        pickDate(report.findViewById(R.id.id_to_filter), 2030, 1, 28)
        waitFor { report.text(R.id.id_count) == "1" }
        assertEquals("2030-02-01" to "2030-02-28", report.text(R.id.id_from_filter) to report.text(R.id.id_to_filter))
        activity.providerOrdersFragment.rows()[0].performClick()
        // A stage row opens ProviderOrdersActivity with the stage id and the current range as
        // extras.
        val stage = nextStarted(activity)!!
        assertEquals(listOf(ProviderOrdersActivity::class.java.name, "1", "2030-02-01", "2030-02-28"),
            listOf(stage.component!!.className, stage.getStringExtra("ID"), stage.getStringExtra("From"), stage.getStringExtra("To")))

        // Clearing the upper bound restores the placeholder label and widens the count to 2 again.
        // An order added afterwards appears only once the list is pulled to refresh.
        clearDate(report.findViewById(R.id.id_to_filter))
        waitFor { report.text(R.id.id_count) == "2" }
        assertEquals("Select a Date", report.text(R.id.id_to_filter))
        order(date = "2030/04/01")
        report.findViewById<SwipeRefreshLayout>(R.id.id_refresh).pull()
        waitFor { report.text(R.id.id_count) == "3" }
    }

    @Test
    fun anEndedSessionLogsTheProviderOut() {
        // Launched without the Close extra, as the launch screen opens it.
        val activity = launch(ProviderMainActivity::class.java)
        val report = activity.providerOrdersFragment.requireView()
        waitFor { report.findViewById<View>(R.id.id_scroll_view).visibility == View.VISIBLE }
        // Emptying the backend token ends the session. The next refresh must reopen LoginActivity
        // with CLEAR_TOP and remove the stored token.
        provider.token = ""
        report.findViewById<SwipeRefreshLayout>(R.id.id_refresh).pull()
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(activity).opens(LoginActivity::class.java).flags)
        assertNull(prefs.getString("Token", null))
    }

    @Test
    fun notificationsListTheProvidersOrders() {
        val order = order()
        val activity = home()
        // The notifications tab becomes visible while the report tab is only hidden, not removed.
        activity.click(R.id.id_notification)
        val fragment = activity.providerNotificationsFragment
        waitFor { fragment.rows().isNotEmpty() }
        val row = fragment.rows().single()
        assertEquals("Order ${order.id}" to state.stageTitle(1, "en"), row.text(R.id.id_title) to row.text(R.id.id_text))
        assertEquals(true to true, fragment.isVisible to activity.providerOrdersFragment.isHidden)
    }

    @Test
    fun settingsOpenTheProfilePasswordBusyDatesAndReport() {
        val activity = home()
        activity.click(R.id.id_settings)
        // Each of the first four settings rows starts exactly one activity. The fourth is a view
        // intent whose link carries the provider id; row 4 is logout and is left alone here.
        val started = activity.providerSettingsFragment.rows().take(4).map { it.performClick(); nextStarted(activity)!! }
        assertEquals(listOf(ProviderProfileActivity::class.java.name, ChangePasswordActivity::class.java.name,
            ProviderBusyActivity::class.java.name), started.take(3).map { it.component!!.className })
        // The password screen receives the provider path constant, so it knows which kind of
        // account it serves.
        assertEquals(Constants.provider, started[1].getStringExtra("Path"))
        assertEquals("https://reports.example/reports_provider?Id=${provider.id}", started[3].dataString)

        // Opened with the intent the first settings row produced. The profile must show the
        // provider's name, company and phone, then load an image.
        val profile = launch(ProviderProfileActivity::class.java, started[0])
        assertEquals(listOf(provider.name, provider.companyName, provider.phone),
            listOf(R.id.id_name, R.id.id_company, R.id.id_phone_number).map { profile.text(it) })
        waitFor { profile.findViewById<ImageView>(R.id.id_image_view).drawable != null }
    }

    @Test
    fun logoutDropsTheTokenAndReturnsToTheLoginScreen() {
        val activity = home()
        activity.click(R.id.id_settings)
        // Row 4 is logout. Confirming must finish the activity, empty the backend token and remove
        // the stored one.
        activity.providerSettingsFragment.rows()[4].performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals("", provider.token)
        assertNull(prefs.getString("Token", null))
    }

    @Test
    fun aRecreatedHomeHoldsEachTabOnce() {
        // After setup and recreate, the fragment manager must hold exactly the three tab
        // fragments, in order, with no restored copies beside new ones.
        val activity = Robolectric.buildActivity(ProviderMainActivity::class.java, Intent(context, ProviderMainActivity::class.java))
            .setup().recreate().get()
        assertEquals(listOf(activity.providerOrdersFragment, activity.providerNotificationsFragment, activity.providerSettingsFragment),
            activity.supportFragmentManager.fragments)
    }

    @Test
    fun rebuiltTabsShowEachRowOnce() {
        // A rated order gives the report tab stars to redraw after its rebuild.
        val rated = order(9)
        synchronized(state) { rated.rate = "4" }
        val activity = home()
        for ((icon, tab) in listOf(R.id.id_home to activity.providerOrdersFragment,
                R.id.id_notification to activity.providerNotificationsFragment, R.id.id_settings to activity.providerSettingsFragment)) {
            activity.click(icon)
            waitFor { tab.loaded() }
            val rows = tab.rows().size
            // Rebuilding a tab's view must not append a second copy of its rows. Each tab is
            // checked only after it has finished loading, before and after the rebuild.
            tab.rebuildView()
            waitFor { tab.loaded() }
            assertEquals(rows, tab.rows().size)
        }
        // The star state also survives the report tab's rebuild.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.id_star_1, R.id.id_star_2, R.id.id_star_3, R.id.id_star_4, R.id.id_star_5)
                .map { activity.providerOrdersFragment.requireView().findViewById<View>(it).visibility })
    }

    @Test
    fun failedRequestsStopTheSpinnersAndAreNotSentAgain() {
        lateinit var activity: ProviderMainActivity
        // All three endpoints are down while home loads. Each value down returns is expected to be
        // 1, so no failed request is repeated.
        val asked = down(listOf("get_report", "get_notification", "update_user_token").map { "vp03/$it.php" }) {
            activity = home()
            waitFor { activity.providerOrdersFragment.loaded() && activity.providerNotificationsFragment.loaded() }
            assertEquals(activity.getString(R.string.error_alert), ShadowToast.getTextOfLatestToast())
            // Pending work runs inside the block, so any repeat of a failing request would still
            // be counted.
            settle()
        }
        assertEquals(listOf(1, 1, 1), asked)

        activity.click(R.id.id_settings)
        val out = down("vp03/logout.php") {
            activity.providerSettingsFragment.rows()[4].performClick()
            dialog(R.string.logout_alert, AlertDialog.BUTTON_POSITIVE)
            waitFor { activity.providerSettingsFragment.loaded() }
        }
        assertEquals(1, out)
        // Because logout failed, the stored token still matches the backend's and the provider
        // stays logged in.
        assertEquals(provider.token, prefs.getString("Token", null))
    }

    @Test
    fun repliesReachingRemovedTabsAreIgnored() {
        val activity = home()
        val (report, notifications) = activity.providerOrdersFragment to activity.providerNotificationsFragment
        waitFor { report.loaded() && notifications.loaded() }
        loggedIn("Provider", "ended")
        val manager = activity.supportFragmentManager
        val asked = down("vp03/get_report.php") {
            report.requireView().findViewById<SwipeRefreshLayout>(R.id.id_refresh).pull()
            notifications.rebuildView()
            // Both tabs are removed right after their requests go out. The wait makes sure the
            // failed report reply has been served, and the test then relies on the late replies
            // being dropped without error.
            manager.beginTransaction().remove(report).remove(notifications).commitNow()
            waitFor { backend.failing["vp03/get_report.php"] == 1 }
            settle()
        }
        assertEquals(1, asked)
    }
}
