/*
 * Shows a list of notifications fetched from the server each time the fragment's view is created.
 * setViews clears the list, binds a NotificationsAdapter to it and calls request, which posts the
 * UI language with the stored authorization token. On a response, requestSuccess appends the
 * parsed entries to the same list the adapter holds, then sets the empty-state text and hides the
 * progress bar. A network failure goes to connectionError, which hides the progress bar and shows
 * an alert toast.
 */
package com.alritro.wefix.BM_Main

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
import java.util.ArrayList
import java.util.HashMap

class BM_NotificationsFragment : Fragment() {
    /**
     * The adapter holds this same list, so it is only ever cleared and appended to, never
     * reassigned.
     */
    val array = ArrayList<NotificationClass>()
    lateinit var adapter:NotificationsAdapter
    lateinit var progressBar: ProgressBar
    lateinit var noItem:TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_bm_notifications, container, false)
        setViews(root)
        return root
    }

    fun setViews(root:View){
        // The fragment instance can outlive its view, so clearing keeps a second onCreateView from
        // listing the notifications twice.
        array.clear()
        progressBar = root.findViewById(R.id.id_progress_bar)
        noItem = root.findViewById(R.id.id_no_item)
        val recyclerView = root.findViewById<RecyclerView>(R.id.id_recycler_view)
        adapter = NotificationsAdapter(array) {}
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        request()
    }

    fun request(){
        // A detached fragment sends no request and its progress bar is left as it is.
        val context = context ?: return
        val preferences = context.getSharedPreferences("Preferences",Context.MODE_PRIVATE)
        // An absent token becomes an empty Authorization header rather than stopping the request.
        val token = preferences.getString("Token", "")!!

        val request_url = Constants.BM_url + "get_notification.php"

        val responseListener = Response.Listener<String> { response ->
            try {
                requestSuccess(response)
            }catch (e: JSONException){
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        val errorListener = Response.ErrorListener {
            connectionError()
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST,request_url,responseListener,errorListener){
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                // The language value comes from the string resources, so it follows the active
                // locale.
                params["language"] = getString(R.string.language)
                return params
            }

            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token
                return params
            }
        }
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    fun connectionError(){
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response:String){
        val context = context ?: return
        val jsonObj = JSONObject(response)
        // An "error" of "0" means "message" holds an array of notifications; any other value means
        // "message" is a text to show.
        if(jsonObj.getString("error") == "0"){
            val messages = jsonObj.getJSONArray("message")
            for(i in 0 until messages.length()){
                // Each element needs "title", "text" and "date"; for example
                // {"title":"A","text":"B","date":"C"} becomes
                // NotificationClass("A","B","C","","").
                val notification = messages[i] as JSONObject
                val title = notification.getString("title")
                val message = notification.getString("text")
                val date = notification.getString("date")
                array.add(NotificationClass(title, message, date, "", ""))
            }
            adapter.notifyDataSetChanged()
        }
        else{
            val error = jsonObj.getString("message")
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
        // The empty-state text is set after an error response too, so a failed load with no items
        // still shows it.
        if(array.isEmpty())
            noItem.visibility = View.VISIBLE
        else
            noItem.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    companion object {
        fun newInstance(): BM_NotificationsFragment {
            return BM_NotificationsFragment()
        }
    }
}
