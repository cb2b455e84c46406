/*
 * Shows the orders fetched by POST from the server for the stage, date range and selected
 * buildings given in the launching intent, and lets the user narrow the list by category through a
 * picker fragment. onCreate sets up the picker, then the views and adapter, then sends the first
 * request. requestSuccess appends each order to both the full list and the displayed list, and
 * collects distinct category titles as picker entries. select rebuilds the displayed list from the
 * full list, and reload empties every list before requesting again.
 */
package com.alritro.wefix.BM_Orders

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.BM_OrdersAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.MyOrderClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_provider_orders.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BM_OrdersActivity : AppCompatActivity() {

    val supportManager = supportFragmentManager
    /**
     * Created once per activity; setFragments adds it hidden, and afterwards it is only shown or
     * hidden, never replaced.
     */
    val pickerFragment = PickerFragment.newInstance()
    /**
     * allArray keeps every fetched order, while filterArray is the list the adapter displays, so
     * filterArray is changed in place and the adapter notified rather than reassigned.
     */
    val allArray = ArrayList<MyOrderClass>()
    val filterArray = ArrayList<MyOrderClass>()
    /**
     * Entry 0 is the "All" item with id "0"; every other entry uses the category title as both id
     * and label.
     */
    val categoriesArray = ArrayList<PickerClass>()
    lateinit var adapter: BM_OrdersAdapter
    lateinit var id: String
    lateinit var preferences: SharedPreferences
    /**
     * Tracks whether the picker is visible, so Back hides it instead of closing the screen.
     */
    var isOpen = false
    var from = ""
    var to = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null restores no saved fragment state, so setFragments can add a fresh picker
        // without finding one left from a previous instance.
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_orders)
        val lan = getString(R.string.language)
        if (lan == "ar") {
            id_back.rotation = 180f
        }
        // setViews must run before request, because request reads id, from and to, and
        // requestSuccess uses the lateinit adapter.
        setFragments()
        setViews()
        request()
    }

    override fun onBackPressed() {
        if (isOpen) {
            isOpen = false
            supportManager.beginTransaction().hide(pickerFragment).commit()
        } else {
            finish()
        }
    }

    fun setViews() {
        // These !! calls throw if the launching intent lacks ID, From or To.
        id = intent.getStringExtra("ID")!!
        from = intent.getStringExtra("From")!!
        to = intent.getStringExtra("To")!!
        val all = PickerClass("0", getString(R.string.all))
        categoriesArray.add(all)
        id_back.setOnClickListener {
            finish()
        }
        id_filter.setOnClickListener {
            // The categories are copied into the picker on every open, so titles found by a later
            // response or reload appear.
            pickerFragment.array.clear()
            for (pc in categoriesArray) {
                pickerFragment.array.add(pc)
            }
            pickerFragment.adapter.notifyDataSetChanged()
            isOpen = true
            supportManager.beginTransaction().show(pickerFragment).commit()
        }
        id_refresh.setOnRefreshListener {
            // The swipe spinner stops at once, and reload shows id_progress_bar for the loading
            // state instead.
            id_refresh.isRefreshing = false
            reload()
        }
        adapter = BM_OrdersAdapter(filterArray, this,
            {
                // The position indexes filterArray, so a click opens the order as it appears under
                // the current filter.
                val moc = filterArray[it]
                val intent = Intent(this, OrderInfoActivity::class.java)
                intent.putExtra("ID", moc.id)
                intent.putExtra("Title", moc.title)
                startActivity(intent)
            }, {
                val moc = filterArray[it]
                val intent = Intent(this, OrderTrackingActivity::class.java)
                intent.putExtra("ID", moc.id)
                intent.putExtra("Title", moc.title)
                startActivity(intent)
            })
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        id_recycler_view.layoutManager = manager
        id_recycler_view.adapter = adapter
        // Stores a callback in shared Constants so other screens can trigger a reload of this
        // activity's list.
        Constants.reloadOrders = { reload() }
    }

    fun setFragments() {
        supportManager.beginTransaction().add(R.id.id_container, pickerFragment).hide(pickerFragment)
            .commit()
        pickerFragment.close = {
            isOpen = false
            supportManager.beginTransaction().hide(pickerFragment).commit()
        }
        // The index refers to the picker's array, which mirrors categoriesArray as it was copied
        // when the picker was opened.
        pickerFragment.select = {
            select(it)
        }
    }

    fun select(index: Int) {
        filterArray.clear()
        // An id of "0" marks the "All" entry, so it restores every order; any other value is a
        // category title matched exactly against each order's title.
        if (categoriesArray[index].id == "0") {
            for (moc in allArray) {
                filterArray.add(moc)
            }
            id_filter.text = getString(R.string.filter_by_service)
        } else {
            val title = categoriesArray[index].id
            for (moc in allArray) {
                if (moc.title == title) {
                    filterArray.add(moc)
                }
            }
            id_filter.text = title
        }
        adapter.notifyDataSetChanged()
    }

    fun reload() {
        id_filter.text = getString(R.string.filter_by_service)
        // These lists must be cleared before requesting, because requestSuccess only appends, and
        // a repeated response would otherwise duplicate every order and category.
        allArray.clear()
        filterArray.clear()
        categoriesArray.clear()
        categoriesArray.add(PickerClass("0", getString(R.string.all)))
        adapter.notifyDataSetChanged()
        id_progress_bar.visibility = View.VISIBLE
        request()
    }

    fun request() {
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = preferences.getString("Token", "")
        val url = Constants.BM_url + "get_orders.php"
        val stringRequest = object : StringRequest(Method.POST, url,
            Response.Listener {
                try {
                    requestSuccess(it)
                } catch (e: JSONException) {
                    // A malformed body or a missing key ends requestSuccess early with the
                    // exception text shown, so the visibility updates at its end do not run.
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                connectionError()
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["Authorization"] = token!!
                return map
            }

            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["language"] = getString(R.string.language)
                map["stage_Id"] = id
                // A JSON array string of the ids of the selected entries, in list order; with none
                // selected it is [].
                map["code"] = getBuildings()
                map["from"] = from
                map["to"] = to
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        println("Error2")
        id_progress_bar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        // The text "0" in "error" means success; any other value shows the server's message
        // instead of changing the lists.
        if (error == "0") {
            val message = jsonObject.getJSONArray("message")
            for (i in 0 until message.length()) {
                val order = message[i] as JSONObject
                val itemId = order.getString("Id")
                val title = order.getString("category_name")
                val date = order.getString("preferred_date")
                val time = order.getString("preferred_time")
                val statusname = order.getString("stage")
                val statusColor = order.getString("color")
                // Separate instances go into each list, so a filter rebuild copies from allArray
                // without sharing objects with the earlier view.
                allArray.add(MyOrderClass(itemId, title, date, time, statusname, statusColor))
                filterArray.add(MyOrderClass(itemId, title, date, time, statusname, statusColor))
                // Deduplicates by title with a linear scan; for orders titled A, B, A this adds
                // picker entries A and B after All.
                val exists = categoriesArray.any { it.id == title }
                if (!exists) {
                    categoriesArray.add(PickerClass(title, title))
                }
            }
            adapter.notifyDataSetChanged()
        } else {
            val errorMessage = jsonObject.getString("message")
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
        }
        // This also runs on an error response, so with nothing loaded the empty view shows and the
        // filter bar hides.
        if (allArray.isEmpty()) {
            id_no_item.visibility = View.VISIBLE
            id_filter_layout.visibility = View.GONE
        } else {
            id_no_item.visibility = View.GONE
            id_filter_layout.visibility = View.VISIBLE
        }
        id_progress_bar.visibility = View.GONE
    }

    /**
     * Reads the shared Constants.orderBuildingsArray at request time, so selections made elsewhere
     * apply to the next request or reload.
     */
    fun getBuildings(): String {
        val array  = JSONArray()
        for (pc in Constants.orderBuildingsArray) {
            if (pc.isSelected) {
                array.put(pc.id)
            }
        }
        return array.toString()
    }
}
