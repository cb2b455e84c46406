/*
 * Shows the signed-in user's orders in a list that can be filtered by category name. setViews
 * wires the views, registers reload in Constants.reloadOrders and calls request. The server's
 * reply goes to requestSuccess, which fills allArray and filterArray and adds each new category
 * name once to categoriesArray. categoriesArray always starts with an "all" entry whose id is "0".
 * select rebuilds filterArray from allArray for a picked index, and reload empties all three lists
 * before fetching again.
 */
package com.alritro.wefix.Fragments

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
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
import com.alritro.wefix.R
import com.alritro.wefix.SingleOrder.SingleOrderActivity
import org.json.JSONException
import org.json.JSONObject

class MyOrdersFragment : Fragment() {

    lateinit var progressBar : ProgressBar
    lateinit var noItem : TextView
    lateinit var filterLayout : RelativeLayout
    lateinit var filter : TextView
    lateinit var adapter : MyOrdersAdapter
    lateinit var preferences : SharedPreferences
    /**
     * allArray keeps every fetched order. filterArray is the same list object the adapter shows,
     * so it must be changed in place and never reassigned.
     */
    val allArray = ArrayList<MyOrderClass>()
    val filterArray = ArrayList<MyOrderClass>()
    val categoriesArray = ArrayList<PickerClass>()
    /**
     * openFilter runs when the filter label is tapped, and close runs after a code-6 reply. Both
     * are lateinit, so the host must assign them before either can fire.
     */
    lateinit var openFilter : () -> Unit
    lateinit var close : () -> Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_my_orders, container, false)
        setViews(view)
        return view
    }

    fun setViews(view : View){
        // onCreateView can run again on the same fragment instance, so the lists are emptied first
        // to avoid duplicate rows and categories.
        allArray.clear()
        filterArray.clear()
        categoriesArray.clear()
        // Lets code elsewhere refresh this list through Constants.
        Constants.reloadOrders = {reload()}
        categoriesArray.add(PickerClass("0", getString(R.string.all)))
        progressBar = view.findViewById(R.id.id_progress_bar)
        noItem = view.findViewById(R.id.id_no_item)
        filterLayout = view.findViewById(R.id.id_filter_layout)
        filter = view.findViewById(R.id.id_filter)
        filter.setOnClickListener{openFilter()}
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.id_refresh)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is stopped at once because progressBar shows loading instead.
            swipeRefreshLayout.isRefreshing = false
            reload()
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.id_recycler_view)
        // Tapping a row opens SingleOrderActivity with that order's ID and Title extras.
        adapter = MyOrdersAdapter(filterArray, requireContext()){
            val intent = Intent(context, SingleOrderActivity::class.java)
            intent.putExtra("ID", it.id)
            intent.putExtra("Title", it.title)
            requireContext().startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        request()
    }

    /**
     * `it` is an index into categoriesArray. With categories [all, Plumbing], select(1) keeps only
     * orders titled "Plumbing" and shows "Plumbing" as the label.
     */
    fun select(it : Int){
        filterArray.clear()
        if (categoriesArray[it].id == "0"){
            allArray.forEach {
                filterArray.add(it)
            }
            filter.text = getString(R.string.filter_by_service)
        }else{
            // Category ids equal the category names, because requestSuccess builds each
            // PickerClass as (title, title).
            val title = categoriesArray[it].id
            allArray.forEach{
                if (it.title == title){
                    filterArray.add(it)
                }
            }
            filter.text = title
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Resets the label and the lists, then shows progress; requestSuccess appends the fresh
     * results.
     */
    fun reload(){
        filter.text = getString(R.string.filter_by_service)
        allArray.clear()
        filterArray.clear()
        categoriesArray.clear()
        categoriesArray.add(PickerClass("0", getString(R.string.all)))
        adapter.notifyDataSetChanged()
        progressBar.visibility = View.VISIBLE
        request()
    }



    fun request(){
        // preferences is assigned here and read by requestSuccess in the code-6 branch. This works
        // because requestSuccess only runs from this request's listener.
        preferences = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = preferences.getString("Token","")!!
        val url = Constants.url + "get_orders.php"
        // Without a stored token, no request is sent.
        if (token.isEmpty()) return
        val listener = Response.Listener<String> {response ->
            try {
                requestSuccess(response)
            }catch (e : JSONException){
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }
        val error = Response.ErrorListener{
            connectionError()
        }
        val request = object : StringRequest(Method.POST,url, listener, error){
            // The token goes as the Authorization header, and the body carries only the language
            // string.
            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["Authorization"] = token
                return map
            }
            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map["language"] = getString(R.string.language)
                return map
            }
        }
        Singleton.getInstance(requireContext()).addToRequestQueue(request)
    }

    fun connectionError(){
        // A null context means the fragment is detached, so it returns before touching views.
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response : String){
        val context = context ?: return
        val obj = JSONObject(response)
        // "0" means success, "6" clears the stored login, and any other code shows the server's
        // message.
        val error = obj.getString("error")
        if (error == "0"){
            val jsonArray = obj.getJSONArray("message")
            for (i in 0 until jsonArray.length()){
                val jsonObject = jsonArray.get(i) as JSONObject
                val id = jsonObject.getString("Id")
                val title = jsonObject.getString("category_name")
                val date = jsonObject.getString("preferred_date")
                val time = jsonObject.getString("preferred_time")
                val stage = jsonObject.getString("stage")
                val color = jsonObject.getString("color")
                allArray.add(MyOrderClass(id, title,date,time, stage, color))
                // A second copy goes into filterArray, so every fetched order is shown until a
                // filter is picked.
                filterArray.add(MyOrderClass(id, title,date,time, stage, color))
                // Adds a category only the first time its name appears. For orders titled A, B, A,
                // categories become all, A, B.
                if (!categoriesArray.any{it.id == title}){
                    categoriesArray.add(PickerClass(title,title))
                }
            }
            adapter.notifyDataSetChanged()
        }else if (error == "6"){
            // Clear the stored login data
            val editor = preferences.edit()
            // Removes the saved login keys, then hands control to close.
            editor.remove("Type")
            editor.remove("Token")
            editor.remove("Sent")
            editor.remove("FirstName")
            editor.remove("Phone")
            editor.remove("Email")
            editor.remove("Building")
            editor.remove("Unit")
            editor.remove("BuildingManager")
            editor.remove("BuildingCode")
            editor.apply()
            close()
        }else{
            val message = obj.getString("message")
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
        // The empty state runs after every reply code and depends on allArray, not on the filtered
        // list.
        if (allArray.isEmpty()){
            noItem.visibility = View.VISIBLE
            filterLayout.visibility = View.GONE
        }else{
            noItem.visibility = View.GONE
            filterLayout.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    companion object{
        /**
         * Builds the fragment with no arguments.
         */
        fun newInstance() : MyOrdersFragment{
            return MyOrdersFragment()
        }

    }
}
