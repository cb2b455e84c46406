/*
 * Loads a provider's report with a Volley POST and shows it: a name, an order count, an incentive
 * amount, an invoices total, a star rating and a list of order stages. setViews wires the views
 * and sends the first request. The date filters and pull-to-refresh all go through reload, which
 * empties the list, shows the progress bar and calls request again. The from and to fields hold
 * the chosen filter dates as yyyy-MM-dd strings; they are sent as request parameters and passed to
 * ProviderOrdersActivity when a stage row is tapped. requestSuccess fills the shared stage list
 * and the header views, and on error code "6" it clears the stored login keys and calls close.
 */
package com.alritro.wefix.ProviderFragments

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.OrdersTypeAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.OrderTypeClass
import com.alritro.wefix.ProviderMain.ProviderOrdersActivity
import com.alritro.wefix.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class ProviderOrdersFragment : Fragment() {

    companion object {

        fun newInstance() = ProviderOrdersFragment()
    }

    lateinit var scrollView:ScrollView
    lateinit var progressBar:ProgressBar
    lateinit var refresh:SwipeRefreshLayout
    lateinit var adapter:OrdersTypeAdapter
    lateinit var nameTextView:TextView
    lateinit var countTextView:TextView
    lateinit var amountTextView:TextView
    lateinit var totalTextView:TextView
    /**
     * Called after the stored session keys are removed on error "6". It is not assigned in this
     * class, so the owner must set it before a response can arrive; reading a lateinit before
     * assignment throws.
     */
    lateinit var close:(() -> Unit)
    /**
     * Shared by reference with the adapter, which reads rows by position, so it is only changed in
     * place and each change is followed by notifyDataSetChanged.
     */
    val array = ArrayList<OrderTypeClass>()
    /**
     * Holds the five star images in order star_1 to star_5; setRate walks it by index.
     */
    var starsArray = ArrayList<ImageView>()
    /**
     * An empty string means no bound for that end of the range, and it is still sent as an empty
     * parameter.
     */
    var from = ""
    var to = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_provider_orders, container, false)
        setViews(root)
        return root
    }

    fun setViews(view: View) {

        // These lists are fields that outlive the view, so clearing them stops a recreated view
        // from appending stars or stages to those left from the previous one.
        array.clear()
        starsArray.clear()
        val fromFilter:TextView = view.findViewById(R.id.id_from_filter)
        val toFilter:TextView = view.findViewById(R.id.id_to_filter)
        refresh = view.findViewById(R.id.id_refresh)

        // With no date chosen, a tap opens the picker directly; once a date is set, it offers a
        // choice between picking again and clearing.
        fromFilter.setOnClickListener {
            if (from.isEmpty()) {selectDate("from",fromFilter)}else {
                showDateAlert("from",fromFilter)
            }

        }

        refresh.setOnRefreshListener {
            // The swipe spinner is stopped at once, because reload shows the fragment's own
            // progress bar instead.
            refresh.isRefreshing = false
            reload()
        }

        toFilter.setOnClickListener {
            if (to.isEmpty()) {selectDate("to",toFilter)}else {
                showDateAlert("to",toFilter)
            }
        }

        scrollView = view.findViewById(R.id.id_scroll_view)
        nameTextView = view.findViewById(R.id.id_name)
        countTextView = view.findViewById(R.id.id_count)
        amountTextView = view.findViewById(R.id.id_amount)
        totalTextView = view.findViewById(R.id.id_total)
        val recyclerView:RecyclerView = view.findViewById(R.id.id_recycler_view)
        progressBar = view.findViewById(R.id.id_progress_bar)
        // Stays hidden until requestSuccess has filled the views.
        scrollView.visibility = View.GONE
        starsArray.add(view.findViewById(R.id.id_star_1))
        starsArray.add(view.findViewById(R.id.id_star_2))
        starsArray.add(view.findViewById(R.id.id_star_3))
        starsArray.add(view.findViewById(R.id.id_star_4))
        starsArray.add(view.findViewById(R.id.id_star_5))

        // Tapping a stage opens its orders with the same date range, so the detail screen is
        // filtered the same way as this report.
        adapter = OrdersTypeAdapter(array, requireContext()) { position ->
            val otc = array[position]
            val intent = Intent(context, ProviderOrdersActivity::class.java)
            intent.putExtra("ID", otc.id)
            intent.putExtra("From", from)
            intent.putExtra("To", to)
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        request()

    }

    fun showDateAlert(type:String,textView:TextView) {
        val builder: androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.select_option))
        builder.setNegativeButton(getString(R.string.cancel),null)
        // The handler below matches on index, so 0 must stay Select Date and 1 must stay Clear
        // Date.
        val items = arrayOf("Select Date", "Clear Date")
        builder.setItems(items) { _, i ->
            if (i == 0) {
                selectDate(type,textView)
            }else if(i == 1) {
                clearDate(type,textView)
            }

        }
        builder.show()
    }

    fun clearDate(type:String,textView:TextView) {
        // Any type other than "from" acts on the to date.
        if (type == "from") {
            from = ""
        }else {
            to = ""
        }

        textView.text = "Select a Date"
        reload()
    }

    fun selectDate(type:String,textView:TextView) {
        // The picker opens on today's date, and this same calendar is reused to format the picked
        // date.
        val calendar: Calendar = Calendar.getInstance()
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
        val datePickerDialog = DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. The picker's
            // month is zero-based, like Calendar.MONTH, so it is set unchanged and the MM pattern
            // shows it one higher.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            if (type == "from") {
                val date: String = simpleDateFormat.format(calendar.time)
                from = date
                textView.text = date
            }else {
                val date: String = simpleDateFormat.format(calendar.time)
                to = date
                textView.text = date
            }

            reload()
        }, year, month, day)
        datePickerDialog.show()
    }

    fun reload() {
        // requestSuccess only appends, so without this clear a reload would show each stage twice.
        array.clear()
        adapter.notifyDataSetChanged()
        scrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        request()

    }

    fun request() {
        // A missing token falls back to an empty string, which is still sent as the Authorization
        // header.
        val token = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")!!
        val url = Constants.provider + "get_report.php"
        val success = Response.Listener<String>    { response ->
            try {
                requestSuccess(response)

            } catch (e: JSONException) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            } }

        val error  = Response.ErrorListener {connectionError()}

        // Volley calls getHeaders and getParams when it builds the request, so from and to are
        // read at that moment rather than when request() runs.
        val stringRequest =                 object : StringRequest(Method.POST, url, success, error) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String>? {
                val headers: MutableMap<String, String> = HashMap()
                headers["Authorization"] = token

                return headers
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                // Taken from a string resource, so the value follows the app's active locale.
                params["language"] = getString(R.string.language)
                params["from"] = from
                params["to"] = to

                return params
            }
        }

        Singleton.getInstance(requireContext()).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        // Once the fragment is detached, context is null and all UI work is skipped.
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {

        val context = context ?: return
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        // "0" carries the report, "6" means the session has ended, and any other code carries a
        // text message to show.
        if (error == "0") {
            val message = jsonObject.getJSONObject("message")
            // Every value is read as a string and shown as sent; only rate is parsed, in setRate.
            val name = message.getString("name")
            val count = message.getString("number")
            val rate = message.getString("rate")
            val amount = message.getString("incentive")
            val total = message.getString("invoices")


            nameTextView.text = name
            countTextView.text = count
            amountTextView.text = amount
            totalTextView.text = total
            setRate(rate)

            val dataArray = message.getJSONArray("stages")
            var i = 0
            while (i < dataArray.length()) {
                // Each stage must have stage_Id, title, count and color. A missing key throws
                // JSONException out of the loop, which the caller turns into a toast.
                val stage = dataArray[i] as JSONObject
                val stageId = stage.getString("stage_Id")
                val title = stage.getString("title")
                val stageCount =  stage.getString("count")
                val color = stage.getString("color")
                val otc = OrderTypeClass(stageId, title, stageCount, color)
                array.add(otc)
                i++
            }
        } else if (error == "6") {
            // Removes the stored login keys; apply writes them asynchronously before close runs.
            val editor = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
            editor.remove("Type")
            editor.remove("Token")
            editor.remove("Sent")
            editor.remove("Name")
            editor.remove("Company")
            editor.remove("Phone")
            editor.apply()
            close()

        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        // This runs after every branch, so the report area is shown even after an error toast.
        adapter.notifyDataSetChanged()
        scrollView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    fun setRate(rate:String) {

        // An empty rate leaves the stars as they were.
        if (!rate.isEmpty()) {
            val rateNumber = rate.toDouble()
            // The whole part is kept by truncation, so "3.7" becomes 3.
            val wholeRate = rateNumber.toInt()
            var i = 0
            while (i < starsArray.size) {
                // Stars whose index is below the whole rate are hidden and the rest are shown. For
                // example, with rate 3 the first three images are GONE and the last two are
                // VISIBLE.
                if (i < wholeRate) {
                    starsArray[i].visibility = View.GONE
                }else {
                    starsArray[i].visibility = View.VISIBLE
                }

                i++
            }
        }
    }
}
