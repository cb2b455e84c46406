/*
 * Drives the building manager's invoices tab on the main screen against the test backend and
 * checks its list, totals and links. Each test creates orders first, invoices() opens the tab and
 * takes its list, and waitForRows polls until the adapter reaches the expected size. The cases
 * cover paging, totals, the filters, a stale search, a rebuilt view and a failed page.
 */
package com.alritro.wefix.BM_Main

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alritro.wefix.BM_Orders.BuildingCodesActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R

import org.junit.Assert.assertEquals
import org.junit.Test

class BM_InvoicesFragmentTest : ManagerTest() {

    private lateinit var activity: BM_MainActivity
    private lateinit var list: RecyclerView

    private fun invoices() {
        activity = launch(BM_MainActivity::class.java)
        activity.click(R.id.id_invoices)
        list = activity.invoicesFragment.list()
    }

    private fun shown(id: Int): String = activity.invoicesFragment.requireView().findViewById<TextView>(id).text.toString()

    /**
     * The adapter holds one item past the invoices, a trailing row with its own progress bar, so
     * 10 invoices means an itemCount of 11.
     */
    private fun waitForRows(rows: Int) = waitFor { list.adapter!!.itemCount == rows + 1 }

    @Test
    fun tenInvoicesWithTotalsThenTenMoreAtTheEndAndTheirLinks() {
        signIn()
        // Twelve orders dated January 1 to 12; the first three use payment "2" and the other nine
        // use "0".
        val orders = (1..12).map { order(towerA, 9, payment = if (it <= 3) "2" else "0", doneAt = "2030/01/%02d 10:00".format(it)) }
        invoices()
        waitForRows(10)
        // At 11.000 per order, as row 0 shows, the nine "0" orders give 9 × 11.000 = 99.000 paid
        // and the three "2" orders give 3 × 11.000 = 33.000 overdue, and an overdue amount is red.
        assertEquals("99.000", shown(R.id.id_paid_text_view))
        assertEquals("33.000", shown(R.id.id_overdue_text_view))
        assertEquals(orders[0].id, list.text(0, R.id.id_order_id))
        assertEquals(towerA.code, list.text(0, R.id.id_code))
        assertEquals("11.000", list.text(0, R.id.id_amount))
        assertEquals(activity.getColor(R.color.red), list.row(0).findViewById<TextView>(R.id.id_amount).currentTextColor)

        // Bringing the trailing row at position 10 into view loads the next page, the last 2
        // orders; at 12 its spinner hides and no more rows arrive.
        list.row(10)
        waitForRows(12)
        assertEquals(orders[11].id, list.text(11, R.id.id_order_id))
        list.row(12)
        waitFor { list.row(12).findViewById<View>(R.id.id_progress_bar).visibility == View.GONE }
        assertEquals(12, list.adapter!!.itemCount - 1)

        list.tap(11)
        var view = started(activity)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(backend.base + "/vp03/invoice.php?Id=" + orders[11].id, view.dataString)
        activity.invoicesFragment.requireView().findViewById<View>(R.id.id_statment).performClick()
        view = started(activity)
        assertEquals(backend.base + "/vb03/statement.php?Id=" + manager.id, view.dataString)
    }

    @Test
    fun paymentDatesCodesAndSearchNarrowTheList() {
        signIn()
        order(towerA, 9, payment = "0", doneAt = "2030/01/10 10:00", name = "Nadia")
        order(towerA, 9, payment = "2", doneAt = "2030/02/10 10:00", name = "Omar")
        order(towerB, 10, payment = "0", doneAt = "2030/03/10 10:00", name = "Zaid")
        order(towerB, 8)
        invoices()
        waitForRows(3)
        val view = activity.invoicesFragment.requireView()
        // Three of the four orders are listed. id_unpaid keeps only Omar's "2" order, id_paid
        // keeps the two "0" orders, and a second id_paid tap clears the filter.
        view.findViewById<View>(R.id.id_unpaid).performClick()
        waitForRows(1)
        assertEquals("Omar", list.text(0, R.id.id_customer))
        view.findViewById<View>(R.id.id_paid).performClick()
        waitForRows(2)
        view.findViewById<View>(R.id.id_paid).performClick()
        waitForRows(3)

        view.findViewById<TextView>(R.id.id_search).text = "zai"
        waitForRows(1)
        assertEquals("Zaid", list.text(0, R.id.id_customer))
        view.findViewById<TextView>(R.id.id_search).text = ""
        waitForRows(3)

        // Picker months start at 0, so this is 2030-02-01 and drops Nadia's January order. The
        // codes screen, launched from the started intent, then picks row 0, towerA, which leaves
        // Omar.
        pickDate(view.findViewById(R.id.id_from), 2030, 1, 1)
        waitForRows(2)
        view.findViewById<View>(R.id.id_filter).performClick()
        val codes = launch(BuildingCodesActivity::class.java, started(activity))
        codes.findViewById<RecyclerView>(R.id.id_recycler_view).tap(0)
        codes.onBackPressed()
        waitForRows(1)
        assertEquals("Omar", list.text(0, R.id.id_customer))
        assertEquals(towerA.code, shown(R.id.id_filter))
    }

    @Test
    fun aNewSearchDropsTheAnswerToTheOldOne() {
        signIn()
        order(towerA, 9, doneAt = "2030/01/10 10:00", name = "Omar")
        order(towerB, 9, doneAt = "2030/01/11 10:00", name = "Zaid")
        invoices()
        waitForRows(2)
        // Two searches go out back to back; after the "Zai" list shows, the 500 ms wait lets any
        // late "Oma" answer arrive, and it must not replace the list.
        val search = activity.invoicesFragment.searchEditText
        search.setText("Oma")
        search.setText("Zai")
        waitForRows(1)
        Thread.sleep(500)
        idle(0)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Zaid", list.text(0, R.id.id_customer))
    }

    @Test
    fun aRebuiltViewListsEachInvoiceAndCodeOnce() {
        signIn()
        repeat(12) { order(towerA, 9, doneAt = "2030/01/%02d 10:00".format(it + 1)) }
        invoices()
        waitForRows(10)
        // Rebuilding the view on the same fragment must show the first page once and must not
        // append the building codes again, leaving 2.
        activity.invoicesFragment.rebuildView()
        list = activity.invoicesFragment.list()
        waitForRows(10)
        Thread.sleep(300)
        idle(0)
        assertEquals(10, list.adapter!!.itemCount - 1)
        assertEquals(2, Constants.invoiceBuildingsArray.size)
    }

    @Test
    fun aFailedPageStopsTheSpinnerAndIsNotSentAgain() {
        signIn()
        order(towerA, 9)
        // Exactly one request means the failed page is not retried, and the spinner hides after
        // the error toast.
        assertEquals(1, down("vb03/invoices.php") {
            invoices()
            toastShows(activity.getString(R.string.error_alert))
            assertEquals(View.GONE, activity.invoicesFragment.progressBar.visibility)
        })
    }
}
