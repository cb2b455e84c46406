/*
 * Shows the provider's settings menu and carries out the chosen entry: opening profile, password,
 * busy-date or report screens, or logging out. onCreateView builds the entry list with setArray,
 * then hands it to a SettingsAdapter whose click callback is select, which matches the tapped
 * entry by its title. Logout runs in order: logout asks for confirmation, request posts to the
 * server, and on success requestSuccess clears the stored account keys and calls close. close must
 * be assigned by the host before a logout can succeed.
 */
package com.alritro.wefix.ProviderFragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.SettingsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.SettingsClass
import com.alritro.wefix.ProviderMain.ProviderBusyActivity
import com.alritro.wefix.ProviderMain.ProviderProfileActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.ChangePasswordActivity

import org.json.JSONException

class ProviderSettingsFragment: Fragment() {
    /**
     * Menu entries in display order; select indexes into this list by the position the adapter
     * reports.
     */
    val array : ArrayList<SettingsClass> = ArrayList()
    lateinit var preferences: SharedPreferences
    lateinit var progressBar: ProgressBar
    /**
     * Set to 1 when the language resource is "ar", otherwise left at 0.
     */
    var selected: Int = 0
    /**
     * Must be set by whoever hosts this fragment; calling it while unassigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var close: () -> Unit

    companion object {

        fun newInstance(): ProviderSettingsFragment = ProviderSettingsFragment()

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // setArray must run before setViews, because it fills the list the adapter receives and
        // initialises preferences, which select and request read later.
        setArray()
        setViews(view)
        return view
    }


    fun setArray(){
        preferences = context!!.getSharedPreferences ("Preferences", Context.MODE_PRIVATE)
        // Clearing first keeps the menu at five entries when the view is created again.
        array.clear()
        array.add(SettingsClass(getString(R.string.menu_profile),R.drawable.menu_profile))
        array.add(SettingsClass(getString(R.string.menu_password),R.drawable.menu_password))
        array.add(SettingsClass("Busy Dates",R.drawable.menu_privacy))
        array.add(SettingsClass("Report",R.drawable.menu_about))
        array.add(SettingsClass(getString(R.string.menu_logout),R.drawable.menu_logout))
    }

    fun setViews(view: View) {
        if(getString(R.string.language) == "ar")
            selected = 1
        progressBar = view.findViewById(R.id.id_progress_bar)
        view.findViewById<LinearLayout>(R.id.id_vast_layout).setOnClickListener{openURL("https://studio.example")}
        val recycler : RecyclerView = view.findViewById(R.id.id_recycler_view)
        val adapter = SettingsAdapter(array, context!!,::select)
        recycler.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recycler.adapter = adapter
    }

    fun select(position: Int){
        // Titles are compared against freshly resolved strings, so an entry's title here must
        // match the one used in setArray exactly; "Busy Dates" and "Report" are plain literals in
        // both places. A title with no match does nothing.
        when(array[position].title){
            getString(R.string.menu_profile) -> startActivity(Intent(context, ProviderProfileActivity::class.java))
            getString(R.string.menu_password) -> {
                val intent = Intent(context, ChangePasswordActivity::class.java)
                intent.putExtra("Path", Constants.provider)
                startActivity(intent)
            }
            "Busy Dates" -> startActivity(Intent(context, ProviderBusyActivity::class.java))
            "Report" -> openURL("https://reports.example/reports_provider?Id="+ preferences.getString("ID", ""))
            getString(R.string.menu_logout) -> logout()
        }
    }

    fun logout(){
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(getString(R.string.logout_alert))
        // The progress bar is shown before the request and hidden only by connectionError; success
        // calls close instead.
        alertBuilder.setPositiveButton(getString(R.string.yes)) { _, _ ->
            progressBar.visibility = View.VISIBLE
            request()
        }
        alertBuilder.setNegativeButton(getString(R.string.no), null)
        val alert: AlertDialog = alertBuilder.create()
        alert.show()
    }

    fun request(){
        // Returns early when the fragment is detached; the captured context is then used for the
        // toast and the queue.
        val context = context ?: return
        val token = preferences.getString("Token", "")
        val url = Constants.provider+"logout.php"
        // Any successful response, whatever its body, is treated as a completed logout.
        val request = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
            try{
                requestSuccess()
            }catch (e: JSONException){
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener {
            connectionError()
        }) {

            override fun getHeaders(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                // The saved token is sent as the raw Authorization header value, with no scheme
                // prefix.
                map["Authorization"] = token!!
                return map
            }

            // Sent as POST form fields: the current language resource and the Firebase token held
            // in Constants.
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                val language: String = getString(R.string.language)
                map["language"] = language
                map["firetoken"] = Constants.firebaseToken
                return map
            }

        }
        Singleton.getInstance(context).addToRequestQueue(request)
    }

    fun connectionError(){
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(){
        // Removes only the account keys listed here; other preferences survive. apply writes
        // asynchronously, so close runs without waiting for the disk write.
        val editor = preferences.edit()
        editor.remove("Type")
        editor.remove("ID")
        editor.remove("Token")
        editor.remove("Sent")
        editor.remove("Name")
        editor.remove("Company")
        editor.remove("Phone")
        editor.apply()
        close()

    }

    fun openURL(url: String){
        // Exceptions are caught and ignored, so if no activity can handle the link, for example
        // when no browser is installed, the tap does nothing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try{
            startActivity(intent)
        }catch (e: Exception){ }

    }

}
