/*
 * Shows the signed-in user's notifications in a vertical list, fetched with a Volley POST once the
 * view is built. onCreateView calls setViews, which wires the adapter and then calls request. The
 * response goes to requestSuccess, or to connectionError on a network failure, and each hides the
 * progress bar when it finishes normally. They all share the array field, which the adapter reads,
 * so new rows appear only after notifyDataSetChanged.
 */
package com.alritro.wefix.Fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.NotificationsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.NotificationClass
import com.alritro.wefix.R
import com.alritro.wefix.SingleOrder.SingleOrderActivity

import org.json.JSONException
import org.json.JSONObject

class NotificationsFragment : Fragment() {

    companion object {
        fun newInstance() = NotificationsFragment()
    }

    lateinit var progressBar: ProgressBar
    /**
     * Handed to NotificationsAdapter by reference, so rows added in requestSuccess show up without
     * building a new adapter.
     */
    val array = arrayListOf<NotificationClass>()
    lateinit var adapter: NotificationsAdapter
    lateinit var noItem: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        setViews(view)
        return view
    }

    fun setViews(view: View) {
        // The fragment instance and this list outlive its view, so clearing here stops a rebuilt
        // view from showing each notification twice after request runs again.
        array.clear()
        progressBar = view.findViewById(R.id.id_progress_bar)
        noItem = view.findViewById(R.id.id_no_item)
        val recycler: RecyclerView = view.findViewById(R.id.id_recycler_view)
        // The callback gets the tapped row's position; a tap on a row whose orderID is empty does
        // nothing.
        adapter = NotificationsAdapter(array) {
            val not = array[it]
            if(!not.orderID.isEmpty()) {
                val intent = Intent(context, SingleOrderActivity::class.java)
                intent.putExtra("ID", not.orderID)
                intent.putExtra("Title", not.orderTitle)
                startActivity(intent)
            }
        }
        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycler.adapter = adapter
        request()
    }

    fun request() {
        // The fragment may be detached by the time this runs, in which case context is null and
        // nothing is sent.
        val context = context ?: return
        val pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = pref.getString("Token", "")!!
        val url = Constants.url + "get_notification.php"
        // With no stored token the request is skipped, and the progress bar and empty-state text
        // keep the visibility the layout gave them.
        if(token.isEmpty()) {
            return
        }
        val stringRequest = object : StringRequest(
            Method.POST,
            url,
            {
                // A malformed body or a missing key throws JSONException out of requestSuccess; it
                // is shown as a toast, and the progress bar keeps its current visibility.
                try {
                    requestSuccess(it)
                } catch (e: JSONException) {
                    Toast.makeText(context,e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            {
                connectionError()
            }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = mutableMapOf<String, String>()
                // The value comes from app resources, so the server receives the string that
                // matches the device's resource configuration.
                val language = getString(R.string.language)
                params["language"] = language
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val headers = mutableMapOf<String, String>()
                // The stored token is sent as the whole header value, with no scheme prefix.
                headers["Authorization"] = token
                return headers
            }
        }

        // Access the RequestQueue through your singleton class.
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        // The fragment can detach while the request is in flight, so a late response is dropped
        // here.
        val context = context ?: return
        val json = JSONObject(response)
        // An "error" value of "0" means "message" holds the notification array; any other value
        // means "message" is text to show the user.
        if(json.getString("error") == "0") {
            val array = json.getJSONArray("message")
            // The half-open range visits indexes 0 to length-1, so an empty array adds nothing.
            for (i in 0..<array.length()) {
                val ob = array.get(i) as JSONObject
                val title = ob.getString("title")
                val text = ob.getString("text")
                val date = ob.getString("date")
                val orderId = ob.getString("order_id")
                val orderTitle = ob.getString("order_title")
                // The qualified name reaches the fragment's list, because the local array above
                // shadows it.
                this@NotificationsFragment.array.add(NotificationClass(title, text, date, orderId, orderTitle))
            }
            adapter.notifyDataSetChanged()
        } else {
            val message = json.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
        // Outside the if block, array is again the fragment's list, so the empty label reflects
        // every row held, including rows from an earlier response.
        if (array.isEmpty()) {
            noItem.visibility = View.VISIBLE
        }
        else {
            noItem.visibility = View.GONE
        }
        progressBar.visibility = View.GONE
    }
}
