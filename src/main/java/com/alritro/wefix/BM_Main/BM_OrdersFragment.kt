/*
 * Shows a building manager's orders report: a header with a name, a property count and an order
 * count, and a list of stages, each with a title, count and color. onCreateView calls setViews,
 * which wires the views, the adapter and the listeners, then calls getCodes. getCodes loads
 * building codes into the shared Constants.orderBuildingsArray and then calls request, which posts
 * the selected codes and the from/to dates and fills the header and the list. Later changes to the
 * dates, a pull-to-refresh or a call to Constants.BM_reloadOrders go through reload, which clears
 * the list and sends the report request again.
 */
package com.alritro.wefix.BM_Main

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.OrdersTypeAdapter
import com.alritro.wefix.BM_Orders.BM_OrdersActivity
import com.alritro.wefix.BM_Orders.BuildingCodesActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.OrderTypeClass
import com.alritro.wefix.DataClasses.ProviderClass
import com.alritro.wefix.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class BM_OrdersFragment : Fragment() {

    companion object {
        fun newInstance() : BM_OrdersFragment {
            return BM_OrdersFragment()
        }
    }

    /**
     * Must be assigned by the host before a report response with error "6" arrives, because
     * requestSuccess calls it without a check.
     */
    lateinit var close: () -> Unit
    lateinit var refresh: SwipeRefreshLayout
    lateinit var nameTextView : TextView
    lateinit var propertiesTextView : TextView
    lateinit var ordersTextView : TextView
    lateinit var progressBar: ProgressBar
    lateinit var scrollView: ScrollView
    lateinit var adapter : OrdersTypeAdapter
    /**
     * Hold "yyyy-MM-dd" strings, or empty for an open bound, and are sent to the server exactly as
     * stored.
     */
    var from     = ""
    var to       = ""
    /**
     * The adapter is built on this same list instance, so every change here must be followed by
     * notifyDataSetChanged.
     */
    val array    = ArrayList<OrderTypeClass>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bm_orders, container, false)
        setViews(view)
        return view
    }

    fun setViews(view : View) {
        // setViews runs each time the view is created, so clearing here keeps stages from a
        // previous view from being listed twice.
        array.clear()

        val filterTextView  = view.findViewById<TextView>     (R.id.id_filter       )
        val fromTextView    = view.findViewById<TextView>     (R.id.id_from         )
        val toTextView      = view.findViewById<TextView>     (R.id.id_to           )
        refresh             = view.findViewById<SwipeRefreshLayout>(R.id.id_refresh      )
        scrollView          = view.findViewById<ScrollView>   (R.id.id_scroll_view  )
        nameTextView        = view.findViewById<TextView>     (R.id.id_name         )
        propertiesTextView  = view.findViewById<TextView>     (R.id.id_properties   )
        ordersTextView      = view.findViewById<TextView>     (R.id.id_orders       )
        val recyclerView    = view.findViewById<RecyclerView> (R.id.id_recycler_view)
        progressBar         = view.findViewById<ProgressBar>  (R.id.id_progress_bar )


        // Stays hidden until requestSuccess has filled the header and the list.
        scrollView.visibility = View.GONE

        adapter = OrdersTypeAdapter(array      ,
                                            requireContext(),
                                            {
                    // Opens the stage at the tapped position and passes the current date bounds,
                    // so the next screen uses the same range.
                    position ->
                                            val otc = array[position]

                                            val intent = Intent(context, BM_OrdersActivity :: class.java)
                                            intent.putExtra("ID"   , otc.id  )
                                            intent.putExtra("From" , from    )
                                            intent.putExtra("To"   , to      )
                                            startActivity(intent)
                                           })

        val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = lm
        recyclerView.adapter = adapter

        filterTextView.setOnClickListener {
            val intent = Intent(context, BuildingCodesActivity :: class.java)
            intent.putExtra("Type", "Orders")
            startActivity(intent)
        }

        fromTextView.setOnClickListener {
            // With no date set, a tap goes straight to the picker; once a date is set, the user
            // chooses between picking a new one and clearing it.
            if (from.isEmpty()) selectDate("from" , fromTextView)
            else showDateAlert("from", fromTextView)
        }

        refresh.setOnRefreshListener {
            // The swipe spinner is stopped at once, and reload shows the progress bar in its
            // place.
            refresh.isRefreshing = false
            reload()
        }

        toTextView.setOnClickListener {
            if (to.isEmpty()) selectDate("to" , toTextView)
            else showDateAlert("to", toTextView)
        }

        // This global callback is replaced every time setViews runs. It joins the selected titles,
        // so selecting "A1" and "B2" shows "A1, B2", and selecting none restores the default
        // label, then it reloads.
        Constants.BM_reloadOrders = {
            var buildings = ""
            for (bl in Constants.orderBuildingsArray)
                if (bl.isSelected)
                    if (buildings.isEmpty()) buildings += bl.title
                    else                     buildings += ", " + bl.title
            if (buildings.isEmpty()) filterTextView.text = "Filter by Building Code"
            else filterTextView.text = buildings
            reload()
        }

        // The report request is sent only from codesSuccess, so a network error here leaves the
        // screen without a report.
        getCodes()
    }

    fun showDateAlert(type : String, textView : TextView) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.select_option))
        builder.setNegativeButton(getString(R.string.cancel), null)
        builder.setItems(arrayOf("Select Date", "Clear Date")) { _, which ->
            when (which) {
                // The indices follow the order of the two items given to setItems.
                0 -> selectDate(type, textView)
                1 -> clearDate(type, textView)
            }
        }
        builder.show()
    }

    fun clearDate(type : String, textView: TextView) {
        // Any type other than "from" clears the to bound.
        when (type) {
            "from"  -> from  = ""
            else    -> to    = ""
        }
        textView.text = "Select a Date"
        reload()
    }

    fun selectDate(type : String, textView: TextView) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, like DatePickerDialog's month argument, so it is passed
        // through unchanged. The picker always opens on today's date, not on the stored bound.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val dpd = DatePickerDialog(requireContext(), { _, mYear, mMonth, mDay ->
            c.set(Calendar.YEAR, mYear)
            c.set(Calendar.MONTH, mMonth)
            c.set(Calendar.DAY_OF_MONTH, mDay)
            val myFormat = "yyyy-MM-dd"
            // Locale.ENGLISH keeps the digits Western whatever the device locale. Month index 2
            // and day 5 format as "-03-05".
            val sdf = SimpleDateFormat(myFormat, Locale.ENGLISH)
            when (type) {
                "from"  -> {
                    from = sdf.format(c.time)
                    textView.text = from
                        }
                else    -> {
                    to = sdf.format(c.time)
                    textView.text = to
                }
            }
            // Every confirmed pick triggers a new report request at once.
            reload()
        }, year, month, day)
        dpd.show()
    }

    fun reload() {
        array.clear()
        // Notifying before the request lets the old stages disappear while the new response is
        // pending.
        adapter.notifyDataSetChanged()
        scrollView.visibility   = View.GONE
        progressBar.visibility  = View.VISIBLE
        request()
    }

    //************************************************************* Building Codes
    fun getCodes() {
        val token = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            .getString("Token","")
        val url = Constants.BM_url + "building_codes.php"
        // Parse failures are shown as a toast with the exception text; network failures go to
        // codesError.
        val request = object : StringRequest(Request.Method.POST, url,
            {response ->
                try { codesSuccess(response) }
                catch (err : JSONException) { Toast.makeText(context, err.toString(), Toast.LENGTH_LONG).show() }},
            { codesError() }) {

            override fun getHeaders() : Map<String, String> {
                val headers = HashMap<String, String>()
                // The stored token is sent as the whole Authorization value, with no scheme
                // prefix.
                headers["Authorization"] = token!!
                return headers
            }

            override fun getParams() : Map<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                return params
            }
        }
        Singleton.getInstance(requireContext()).addToRequestQueue(request)
    }

    fun codesError() {
        // A null context means the fragment is detached, so nothing touches the views.
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun codesSuccess (response : String) {
        val context = context ?: return
        val parentObject   = JSONObject(response)
        val errNo          = parentObject.getString("error"  )

        // The server's "error" field is "0" on success. The list is rebuilt from scratch, so any
        // earlier selection is lost whenever the codes reload.
        if (errNo == "0") {
            val parentArray = parentObject.getJSONArray("message")
            // Each code is stored as both id and title and starts unselected.
            Constants.orderBuildingsArray.clear()
            for (i in 0 until parentArray.length()) {
                val finalObject = parentArray.get(i) as JSONObject
                val code = finalObject.getString("code")
                Constants.orderBuildingsArray.add(ProviderClass(code, code, false))
            }
        } else {
            // On other codes the existing building list is kept and the server message is shown.
            val msg = parentObject.getString("message")
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
        // Reached for both success and error codes, but not when parsing throws first, since the
        // exception skips this call.
        request()
    }

    //************************************************************* Request
    fun request() {
        val token = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            .getString("Token","")!!
        // Sent fresh for each reload; the filters are read when Volley asks for the params.
        val url = Constants.BM_url + "get_report.php"
        val request = object : StringRequest(Request.Method.POST, url,
            {response ->
                try { requestSuccess(response) }
                catch (err : JSONException) { Toast.makeText(context, err.toString(), Toast.LENGTH_LONG).show() }},
            { connectionError() }) {

            override fun getHeaders() : Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token
                return headers
            }

            override fun getParams() : Map<String, String> {
                val map = HashMap<String, String>()
                map["language" ] = getString(R.string.language )
                // The selected ids go as a JSON array string, for example ["A1","B2"], or "[]"
                // when nothing is selected.
                map["code"     ] = this@BM_OrdersFragment.buildings
                map["from"     ] = this@BM_OrdersFragment.from
                map["to"       ] = this@BM_OrdersFragment.to
                return map
            }
        }
        Singleton.getInstance(requireContext()).addToRequestQueue(request)
    }

    fun connectionError() {
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess (response : String) {
        // If the fragment is detached, the response is dropped and the progress bar is left as it
        // is.
        val context = context ?: return
        val parentObject = JSONObject   (response)
        val errNo        = parentObject.getString    ("error"  )
        
        if (errNo == "0") {
            val finalObject         = parentObject.getJSONObject("message"          )
            val name                = finalObject.getString     ("name"             )
            val numberOfProperties  = finalObject.getString     ("number_properties")
            val numberOfOrders      = finalObject.getString     ("number_orders"    )
            
            nameTextView.text       = name
            propertiesTextView.text = numberOfProperties
            ordersTextView.text     = numberOfOrders

            val stages = finalObject.getJSONArray  ("stages")

            // Stages are appended in server order; reload already emptied the list, so it holds
            // only this response.
            for (j in 0 until stages.length()) {
                val stage           = stages.get(j) as JSONObject
                val id              = stage.getString           ("stage_Id")
                val title           = stage.getString           ("title"   )
                val count           = stage.getString           ("count"   )
                val color           = stage.getString           ("color"   )

                val otc             = OrderTypeClass (id, title, count, color)
                array.add(otc)
            }
        } else if (errNo == "6") {
            val editor = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
            editor.remove("Type"  )
            editor.remove("Token" )
            editor.remove("Sent"  )
            editor.apply()
            close()
        } else {
            val msg = parentObject.getString("message")
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
        // Runs after all three branches, so on an error the scroll view reappears with the last
        // header values and an empty or unchanged list.
        adapter.notifyDataSetChanged()
        scrollView.visibility  = View.VISIBLE
        progressBar.visibility = View.GONE
    }

    /**
     * Recomputed on every read from the current isSelected flags, so it always reflects the latest
     * filter choice.
     */
    val buildings
        get() : String {
            val array = JSONArray()
            for (bl in Constants.orderBuildingsArray)
                if (bl.isSelected) array.put(bl.id)
            return array.toString()
        }
}
