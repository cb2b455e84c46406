/*
 * A fragment that shows a paged list of invoices filtered by a date range, a payment status,
 * selected building codes and search text. setViews wires the views and listeners, then getCodes
 * loads the building codes into Constants.invoiceBuildingsArray, and its success handler calls
 * request for the first page. Every filter change goes through reload, which empties the list,
 * resets the offset and calls request again. Each InvoicesRequest reads the fragment's current
 * filter fields when Volley builds its body, and requestSuccess appends rows, advances the offset
 * and uses isLoading to let the scroll listener fetch the next page.
 */
package com.alritro.wefix.BM_Main

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.BM_InvoiceAdapter
import com.alritro.wefix.BM_Orders.BuildingCodesActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.PaginationScrollListener
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.BM_InvoiceClass
import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BM_InvoicesFragment : Fragment() {

    companion object {
        /**
         * Builds the fragment with no arguments; all filter state starts empty.
         */
        fun newInstance() = BM_InvoicesFragment()
    }

    /**
     * Created in setViews, so anything that touches it must run after onCreateView.
     */
    lateinit var adapter: BM_InvoiceAdapter
    /**
     * Backing list shared with the adapter: reload clears it and requestSuccess appends to it, and
     * each change is followed by notifyDataSetChanged.
     */
    val array = ArrayList<BM_InvoiceClass>()

    /**
     * Sent as OFFSET; it goes up by 10 after each successful page, matching the LIMIT of 10, even
     * when the server returns fewer rows.
     */
    var offset = 0
    /**
     * from and to hold "yyyy-MM-dd" strings, or empty when no bound is chosen; they are sent as
     * they stand.
     */
    var from = ""
    var to = ""
    /**
     * One of "", "Paid" or "UnPaid", cycled by the two payment views.
     */
    var payment = ""
    /**
     * Taken from the last successful invoices response; it stays empty until one arrives.
     */
    var statmentURL = ""
    /**
     * The newest invoices request, cancelled before the next is queued so an older page cannot
     * land in a list that has just been cleared.
     */
    var lastRequest: StringRequest? = null

    lateinit var paidTextView: TextView
    lateinit var overdueTextView: TextView
    lateinit var searchEditText: EditText
    lateinit var progressBar: ProgressBar

    /**
     * Starts true so the scroll listener does not ask for more before the first page arrives; only
     * a non-empty page sets it back to false.
     */
    var isLoading = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_bm_invoices, container, false)
        // Must run before the view is returned, because it assigns the lateinit fields used by
        // every later callback.
        setViews(view)
        return view
    }

    fun setViews(view: View) {
        val fromView = view.findViewById<TextView>(R.id.id_from)
        val toView = view.findViewById<TextView>(R.id.id_to)
        val paidView = view.findViewById<RelativeLayout>(R.id.id_paid)
        val unpaidView = view.findViewById<RelativeLayout>(R.id.id_unpaid)
        paidTextView = view.findViewById(R.id.id_paid_text_view)
        overdueTextView = view.findViewById(R.id.id_overdue_text_view)
        val filterView = view.findViewById<TextView>(R.id.id_filter)
        searchEditText = view.findViewById(R.id.id_search)
        val statmentView = view.findViewById<TextView>(R.id.id_statment)
        val recyclerView = view.findViewById<RecyclerView>(R.id.id_recycler_view)
        progressBar = view.findViewById(R.id.id_progress_bar)

        // The adapter passes back a row position, which indexes the same array it displays.
        adapter = BM_InvoiceAdapter(array, requireContext()) {
            val bmic = array[it]
            openURL(bmic.url)
        }
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object: PaginationScrollListener(manager) {
            // Never reports an end; paging stops because an empty page leaves isLoading true.
            override fun isLastPage(): Boolean {
                return false
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // Set before the call so further scroll events do not queue duplicate page
                // requests.
                isLoading = true
                request()
            }
        })

        // With no date set, a tap opens the picker directly; once a date is set, it offers to pick
        // again or clear it.
        fromView.setOnClickListener {
            if (from.isEmpty()) {
                selectDate("from", fromView)
            }
            else {
                showDateAlert("from", fromView)
            }
        }
        toView.setOnClickListener {
            if (to.isEmpty()) {
                selectDate("to", toView)
            }
            else {
                showDateAlert("to", toView)
            }
        }
        // Three-way toggle: "" becomes "Paid", "Paid" becomes "", and "UnPaid" becomes "Paid" with
        // the unpaid background reset. For example, payment "UnPaid" plus a tap here gives "Paid",
        // greys the overdue text and reloads.
        paidView.setOnClickListener {
            paidTextView.setTextColor(resources.getColor(R.color.green))
            if (payment.isEmpty()) {
                payment = "Paid"
                paidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment_selected)
                overdueTextView.setTextColor(resources.getColor(R.color.dark_gray))
                reload()
            }
            else if (payment == "Paid") {
                payment = ""
                paidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment)
                overdueTextView.setTextColor(resources.getColor(R.color.red))
                reload()
            }
            else if (payment == "UnPaid") {
                payment = "Paid"
                paidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment_selected)
                unpaidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment)
                overdueTextView.setTextColor(resources.getColor(R.color.dark_gray))
                reload()
            }
        }
        // Mirror of the paid toggle: "" becomes "UnPaid", "UnPaid" becomes "", and "Paid" becomes
        // "UnPaid".
        unpaidView.setOnClickListener {
            overdueTextView.setTextColor(resources.getColor(R.color.red))
            if (payment.isEmpty()) {
                payment = "UnPaid"
                unpaidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment_selected)
                paidTextView.setTextColor(resources.getColor(R.color.dark_gray))
                reload()
            }
            else if (payment == "UnPaid") {
                payment = ""
                unpaidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment)
                paidTextView.setTextColor(resources.getColor(R.color.green))
                reload()
            }
            else if (payment == "Paid") {
                payment = "UnPaid"
                paidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment)
                unpaidView.setBackgroundResource(R.drawable.view_drawable_invoice_payment_selected)
                paidTextView.setTextColor(resources.getColor(R.color.dark_gray))
                reload()
            }
        }
        // Nothing here reads a result from the activity; the list refreshes only when
        // Constants.BM_reloadInvoices, assigned below, is invoked.
        filterView.setOnClickListener {
            val intent = Intent(context, BuildingCodesActivity::class.java)
            intent.putExtra("Type", "Invoices")
            startActivity(intent)
        }
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                // Each keystroke restarts from offset 0; because request cancels lastRequest, only
                // the latest text's results are appended.
                reload()
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })
        statmentView.setOnClickListener {
            openURL(statmentURL)
        }

        // Stored in a global so code outside this fragment can apply a new building selection. It
        // joins the selected titles for the label, so titles A (selected), B (not) and C
        // (selected) give "A, C", and none selected restores the default text.
        Constants.BM_reloadInvoices = {
            val sequence = Constants.invoiceBuildingsArray.fold("") { acc, pc ->
                if (pc.isSelected) {
                    if (acc.isEmpty()) {
                        acc + pc.title
                    }
                    else {
                        "$acc, ${pc.title}"
                    }
                }
                else {
                    acc
                }
            }
            if (sequence.isEmpty()) {
                filterView.text = "Filter by Building Code"
            }
            else {
                filterView.text = sequence
            }
            reload()
        }
        // Starts the load chain; the first invoice page is requested from codesSuccess.
        getCodes()
    }
    fun showDateAlert(type: String, textView: TextView) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.select_option))
        builder.setNegativeButton(getString(R.string.cancel), null)
        var array = arrayOf("Select Date", "Clear Date")
        // Index 0 is "Select Date" and index 1 is "Clear Date", matching the array order.
        builder.setItems(array) { _, i ->
            if (i == 0) {
                selectDate(type, textView)
            }
            else if (i == 1) {
                clearDate(type, textView)
            }
        }
        builder.show()
    }
    /**
     * Any type other than "from" clears the upper bound.
     */
    fun clearDate(type: String, textView: TextView) {
        if (type == "from"){
            from = ""
        }
        else {
            to = ""
        }
        textView.text = "Select a Date"
        reload()
    }
    /**
     * The picker opens on today's date. Calendar months and the picker's m are both zero-based, so
     * instance.set needs no adjustment. Locale.ENGLISH keeps the formatted digits ASCII for the
     * server.
     */
    fun selectDate(type: String, textView: TextView) {
        val instance = Calendar.getInstance()
        val year = instance.get(Calendar.YEAR)
        val month = instance.get(Calendar.MONTH)
        val day = instance.get(Calendar.DAY_OF_MONTH)
        DatePickerDialog(requireContext(), { _: DatePicker, y: Int, m: Int, d: Int ->
            instance.set(Calendar.YEAR, y)
            instance.set(Calendar.MONTH, m)
            instance.set(Calendar.DAY_OF_MONTH, d)
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            if (type == "from") {
                from = formatter.format(instance.time)
                textView.text = from
            }
            else {
                to = formatter.format(instance.time)
                textView.text = to
            }
            reload()
        }, year, month, day).show()
    }

    /**
     * Order matters: the offset and list are reset and the adapter refreshed before request, so
     * old rows vanish at once and the new page starts at OFFSET 0 with the loading row shown.
     */
    fun reload() {
        offset = 0
        isLoading = true
        adapter.showProgress = true
        array.clear()
        adapter.notifyDataSetChanged()

        request()
    }


    fun getCodes() {
        // The saved token is read on every call; a missing key falls back to "".
        val preferences = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = preferences.getString("Token", "")
        val url = Constants.BM_url + "building_codes.php"
        val listener = Response.Listener<String> {
            try {
                codesSuccess(it)
            }

            catch (e: JSONException) {
                // A malformed response is reported as a toast; in that case request is not
                // reached, so no invoices are loaded.
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
        val errorListener =
            Response.ErrorListener {
                codesError()
            }
        val request = BuildingCodesRequest(url, token, this, listener, errorListener)
        Singleton.getInstance(requireContext()).addToRequestQueue(request)
    }
    fun codesError() {
        // Does nothing once the fragment is detached, since the callback can arrive later.
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }
    /**
     * A JSONException thrown here is caught by the listener in getCodes.
     */
    @Throws(JSONException::class)
    fun codesSuccess(response: String) {
        val context = context ?: return
        val obj = JSONObject(response)
        val error = obj.getString("error")
        // The server signals success with error "0". The global list is then rebuilt with every
        // code unselected, using the code as both id and title.
        if (error == "0") {
            val array = obj.getJSONArray("message")
            Constants.invoiceBuildingsArray.clear()
            for (i in 0 until array.length()) {
                val jsonObject = array.get(i) as JSONObject
                val code = jsonObject.getString("code")
                Constants.invoiceBuildingsArray.add(ProviderClass(code, code, false))
            }
        }
        else {
            val message = obj.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        // Runs on both the success and the server-error branch, so the first invoice page is still
        // fetched after a server error.
        request()
    }

    fun request() {
        val preferences = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = preferences.getString("Token", "")
        val url = Constants.BM_url + "invoices.php"
        val listener = Response.Listener<String> {
            try {
                requestSuccess(it)
            }

            catch (e: JSONException) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
        val errorListener =
            Response.ErrorListener {
                connectionError()
            }
        // Cancelling before replacing keeps at most one invoices request tracked, which is the one
        // whose result should be shown.
        val request = InvoicesRequest(url, token!!, this, listener, errorListener)
        lastRequest?.cancel()
        lastRequest = request
        Singleton.getInstance(requireContext()).addToRequestQueue(request)
    }
    /**
     * Hides both the page spinner and the adapter's loading row. isLoading stays as it was, so
     * after a failed page the scroll listener does not retry.
     */
    fun connectionError() {
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        adapter.showProgress = false
        adapter.notifyDataSetChanged()
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }
    /**
     * Expects "message" to be an object holding paid, overdue, url and an "invoices" array. The
     * local array and payment shadow the fields of the same name, hence this.array when appending.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val context = context ?: return
        val obj = JSONObject(response)
        val error = obj.getString("error")
        if (error == "0") {
            val finalObject = obj.getJSONObject("message")
            val paid = finalObject.getString("paid")
            val overdue = finalObject.getString("overdue")
            val url = finalObject.getString("url")
            statmentURL = url
            // The paid and overdue totals are shown as the server sends them, replacing the
            // previous values.
            paidTextView.text = paid
            overdueTextView.text = overdue

            val array = finalObject.getJSONArray("invoices")
            for (i in 0 until array.length()) {
                val jsonObject = array.get(i) as JSONObject
                val Id = jsonObject.getString("Id")
                val category = jsonObject.getString("category_name")
                val customer = jsonObject.getString("customer_name")
                val code = jsonObject.getString("youfix_code")
                val insertAt = jsonObject.getString("insert_at")
                val sum = jsonObject.getString("product_used_sum")
                val payment = jsonObject.getString("payment")
                val url = jsonObject.getString("url")

                val bmic = BM_InvoiceClass(Id, category, customer, code, insertAt, sum, payment, url)
                this.array.add(bmic)
            }
            offset += 10
            // An empty page ends paging by hiding the loading row and leaving isLoading true. A
            // non-empty page clears isLoading so the next scroll can fetch offset+10.
            if (array.length() == 0) {
                adapter.showProgress = false
            }
            else {
                isLoading = false
                adapter.showProgress = true
            }
        }
        else {
            // A server error leaves isLoading true, so paging stops until the next reload.
            val message = obj.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
        adapter.notifyDataSetChanged()
        progressBar.visibility = View.GONE
    }

    /**
     * Serialises the ids of the selected codes as a JSON array: with X selected and Y not, it
     * returns ["X"]; with none selected, "[]".
     */
    fun getBuildings(): String {
        val codes = JSONArray()
        for (i in 0 until Constants.invoiceBuildingsArray.size) {
            val pc = Constants.invoiceBuildingsArray[i]
            if (pc.isSelected) {
                codes.put(pc.id)
            }
        }
        return codes.toString()
    }
    fun openURL(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Any exception from startActivity, such as no app able to handle the URI, is ignored.
        try {
            startActivity(browserIntent)
        } catch (e: Exception) {

        }
    }

    /**
     * POST whose Authorization header is the stored token as it stands.
     */
    private class InvoicesRequest(url: String, private val token: String, private val fragment: BM_InvoicesFragment, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["Authorization"] = token
            return params
        }

        /**
         * Volley calls this when it builds the body, so the filters and offset are read at send
         * time, not when the request object is created.
         */
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["language"] = fragment.getString(R.string.language)
            params["from"] = fragment.from
            params["to"] = fragment.to
            params["payment"] = fragment.payment
            params["code"] = fragment.getBuildings()
            params["search"] = fragment.searchEditText.text.toString()
            params["LIMIT"] = "10"
            params["OFFSET"] = fragment.offset.toString()
            return params
        }
    }
    /**
     * Sends only the language; the token goes in the Authorization header.
     */
    private class BuildingCodesRequest(url: String, private val token: String?, private val fragment: BM_InvoicesFragment, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["language"] = fragment.getString(R.string.language)
            return params
        }

        override fun getHeaders(): MutableMap<String, String> {
            val params: MutableMap<String, String> = HashMap()
            params["Authorization"] = token!!
            return params
        }
    }


}
