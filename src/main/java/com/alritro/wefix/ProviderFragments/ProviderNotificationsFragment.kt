/*
 * Shows a provider's notifications as a list fetched from the server. When the view is created,
 * setViews binds the views and adapter, then request posts the stored token and a language code
 * through the shared Volley queue. On success, requestSuccess parses the reply into the fragment's
 * list and refreshes the adapter, or shows the server's message. Both the success and error paths
 * hide the progress bar. The views and adapter are lateinit, so setViews must assign them before
 * request runs.
 */
package com.alritro.wefix.ProviderFragments

import android.content.Context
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

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.NotificationsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.NotificationClass
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class ProviderNotificationsFragment : Fragment(){
    lateinit var noItem: TextView
    lateinit var progressBar: ProgressBar
    lateinit var adapter: NotificationsAdapter
    /**
     * Backing list shared by reference with the adapter, so items added here appear after
     * notifyDataSetChanged.
     */
    val array = ArrayList<NotificationClass>()

    companion object{
        fun newInstance(): ProviderNotificationsFragment {
            return ProviderNotificationsFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_notifications, container, false)
        setViews(view)
        return view
    }

    fun setViews(view: View) {
        // The fragment instance outlives its view, so clearing stops a recreated view from showing
        // duplicate items.
        array.clear()
        progressBar = view.findViewById(R.id.id_progress_bar)
        noItem = view.findViewById(R.id.id_no_item)

        val recyclerView = view.findViewById<RecyclerView>(R.id.id_recycler_view)

        // Item clicks are ignored on this screen
        adapter = NotificationsAdapter(array,
            fun(position) {

            })
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        request()
    }
    fun request(){
        // Returns without a request if the fragment is detached.
        val context = context?:return
        val key = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token","")!!
        val url = Constants.provider+"get_notification.php"
        // A missing token falls back to the empty default, so no request is sent and nothing on
        // screen changes.
        if (key.isEmpty()) return

        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                try {
                    requestSuccess(response)
                } catch (e: JSONException){
                    // A malformed reply is shown as a toast holding the exception text.
                    Toast.makeText(context,e.toString(),Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener{
                connectionError()
            }){

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                return params
            }

            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The stored token is sent as the raw Authorization value, with no scheme prefix.
                params["Authorization"] = key
                return params
            }
        }
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        // Network callbacks can arrive after detach, so the UI is only touched while a context
        // exists.
        val context = context ?: return
        System.out.println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response:String){
        val context = context ?: return
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")

        // Only the string "0" counts as success; any other value means "message" holds a text to
        // show.
        if (error == "0"){
            val arr = jsonObject.getJSONArray("message")

            // For an empty array the range is 0..-1, so the loop runs zero times.
            for (x in 0..arr.length()-1){
                val details = arr.get(x) as JSONObject
                val title = details.getString("title")
                val text = details.getString("text")
                val date = details.getString("date")
                // The reply has no time fields, so hour and minute are always empty.
                val hour = ""
                val minute = ""

                array.add(NotificationClass(title, text, date, hour, minute))
            }

            adapter.notifyDataSetChanged()
        }else{
            val message = jsonObject.getString("message")
            Toast.makeText(context,message,Toast.LENGTH_LONG).show()
        }

        // Checks the whole list, so an error reply leaves the empty-state text visible when no
        // items have been loaded.
        if (array.isEmpty()){
            noItem.visibility = View.VISIBLE
        }else{
            noItem.visibility = View.GONE
        }
        progressBar.visibility = View.GONE
    }
}
