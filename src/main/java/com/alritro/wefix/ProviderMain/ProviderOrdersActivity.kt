/*
 * Shows a provider's orders for one stage and date range, fetched from the server, and lets the
 * user narrow the list by service category through a picker fragment. request() posts the stage
 * id, range and language with the stored token, and requestSuccess() appends each order to
 * allArray and filterArray and collects the distinct category names. select() rebuilds filterArray
 * from allArray, and reload() clears every list before fetching again. setViews() must run before
 * request(), because getParams() reads id and requestSuccess() notifies adapter.
 */
package com.alritro.wefix.ProviderMain

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.MyOrdersAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.MyOrderClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class ProviderOrdersActivity : AppCompatActivity()
{
    /**
     * True while the picker fragment is shown, so the back button closes it instead of leaving the
     * screen.
     */
    var isOpen = false
    lateinit var id     : String
    var from            = ""
    var to              = ""
    lateinit var adapter: MyOrdersAdapter
    val fragmentManager = supportFragmentManager
    /**
     * Created once, added hidden in setFragments(), and after that only shown or hidden.
     */
    val pickerFragment  = PickerFragment.newInstance()
    /**
     * allArray keeps every fetched order, while filterArray is the list the adapter displays and
     * is refilled from allArray.
     */
    val allArray        = ArrayList<MyOrderClass>()
    val filterArray     = ArrayList<MyOrderClass>()
    /**
     * Index 0 is always the "0" entry meaning all categories, followed by one entry per distinct
     * category name, which serves as both id and label.
     */
    val categoriesArray = ArrayList<PickerClass>()
    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_orders)
        // Mirrors the back arrow for the Arabic right-to-left layout.
        if (getString(R.string.language) == "ar") { findViewById<ImageView>(R.id.id_back).rotation = 180f }
        setFragments()
        setViews()
        // Runs last because the request needs id, from and to from setViews() and the adapter it
        // creates.
        request()
    }


    @Deprecated("Deprecated in Java")
    override fun onBackPressed()
    {
        if (isOpen)
        {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        else { finish() }
    }


    fun setViews()
    {
        // All three extras are required, and the !! throws if any of them is missing from the
        // launching intent.
        id   = intent.getStringExtra("ID")!!
        from = intent.getStringExtra("From")!!
        to   = intent.getStringExtra("To")!!
        categoriesArray.add(PickerClass("0", getString(R.string.all)))
        findViewById<ImageView>(R.id.id_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.id_filter).setOnClickListener {
            // The picker's own list is refilled on each open so it reflects the categories from
            // the latest fetch.
            pickerFragment.array.clear()
            for (pc in categoriesArray) { pickerFragment.array.add(pc) }
            pickerFragment.adapter.notifyDataSetChanged()
            isOpen = true
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        findViewById<SwipeRefreshLayout>(R.id.id_refresh).setOnRefreshListener {
            // The swipe spinner stops at once because reload() shows the separate progress bar
            // instead.
            findViewById<SwipeRefreshLayout>(R.id.id_refresh).isRefreshing = false; reload()
        }
        // The adapter is bound to filterArray, so filtering only mutates that list, and tapping an
        // order opens its detail screen with the order id.
        adapter = MyOrdersAdapter(filterArray, this) {
            val intent = Intent(this, ProviderOrderActivity::class.java)
            intent.putExtra("ID", it.id)
            startActivity(intent)
        }
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
        // Other screens can call this global hook to refresh this list.
        Constants.reloadOrders = { reload() }
    }


    fun setFragments()
    {
        fragmentManager.beginTransaction().add(R.id.id_container, pickerFragment).hide(pickerFragment).commit()
        pickerFragment.close = {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        // The picker reports the chosen row index, which maps directly into categoriesArray.
        pickerFragment.select = { select(it) }
    }


    /**
     * i indexes categoriesArray. Orders match when their title equals the category's id.
     */
    fun select(i: Int)
    {
        filterArray.clear()
        // For example, with categories [All, Plumbing, Electrical], i = 1 keeps only orders titled
        // Plumbing and sets the filter label to Plumbing, while i = 0 restores every order and the
        // default label.
        if (categoriesArray[i].id == "0")
        {
            for (moc in allArray) { filterArray.add(moc) }
            findViewById<TextView>(R.id.id_filter).text = getString(R.string.filter_by_service)
        }
        else
        {
            val category = categoriesArray[i].id
            for (moc in allArray)
            {
                if (moc.title == category) { filterArray.add(moc) }
            }
            findViewById<TextView>(R.id.id_filter).text = category
        }
        adapter.notifyDataSetChanged()
    }


    fun reload()
    {
        findViewById<TextView>(R.id.id_filter).text = getString(R.string.filter_by_service)
        allArray.clear()
        filterArray.clear()
        categoriesArray.clear()
        // The list is re-seeded so that the "all" entry stays at index 0 after the clear.
        categoriesArray.add(PickerClass("0", getString(R.string.all)))
        adapter.notifyDataSetChanged()
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
        request()
    }


    fun request()
    {
        // A missing token falls back to an empty string and is still sent in the Authorization
        // header.
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = preferences.getString("Token", "")
        val url = Constants.provider + "get_orders.php"
        val stringRequest : StringRequest = object : StringRequest(
            Method.POST, url, Response.Listener
            {   try { requestSuccess(it) }
                catch (e: JSONException) { Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show() }
            },
            Response.ErrorListener { connectionError() }
        )
        {   override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }

            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map["language"] = getString(R.string.language)
                map["stage_Id"] = id
                map["from"]     = from
                map["to"]       = to
                return map
            }
        }
        // Requests are queued on the app-wide Volley queue, which delivers callbacks on the main
        // thread, so they can touch views directly.
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }


    fun connectionError()
    {   System.out.println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }


    fun requestSuccess(response: String)
    {
        val obj = JSONObject(response)
        // An "error" value of "0" marks success, and any other value means "message" holds text to
        // show instead of an array.
        if (obj.getString("error") == "0")
        {
            val jsonArray = obj.getJSONArray("message")
            // This only appends, so callers must clear the lists first, as reload() does.
            for (i in 0 until jsonArray.length())
            {
                val json = jsonArray.get(i) as JSONObject
                val oId   = json.getString("Id")
                val title = json.getString("category_name")
                val date  = json.getString("preferred_date")
                val time  = json.getString("preferred_time")
                val stage = json.getString("stage")
                val color = json.getString("color")
                allArray.add(MyOrderClass(oId, title, date, time, stage, color))
                filterArray.add(MyOrderClass(oId, title, date, time, stage, color))
                // Categories are deduplicated by name, so orders titled Plumbing, Electrical and
                // Plumbing yield only two new entries.
                if (categoriesArray.firstOrNull { it.id == title } == null)
                {
                    categoriesArray.add(PickerClass(title, title))
                }
            }
            adapter.notifyDataSetChanged()
        }
        else
        {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // The empty state is decided after either branch, so a server error on a cleared list also
        // shows the no-items text and hides the filter.
        if (allArray.isEmpty())
        {
            findViewById<TextView>(R.id.id_no_item).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.id_filter_layout).visibility = View.GONE
        }
        else
        {
            findViewById<TextView>(R.id.id_no_item).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.id_filter_layout).visibility = View.VISIBLE
        }
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

}
