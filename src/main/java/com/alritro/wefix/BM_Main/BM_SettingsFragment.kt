/*
 * Shows a settings list whose rows open the password, privacy and about screens, share a link,
 * open the invoice limit screen or log out. onCreateView fills the row list and loads the
 * "Preferences" store in setArray, then wires the list and a clickable layout in setViews. A row
 * tap comes back through the adapter callback to select, which matches the row by its title text.
 * Logout asks for confirmation, shows the progress bar and posts to logout.php. Any reply removes
 * the stored Type, Token and Sent keys and runs the close callback, while a network error hides
 * the progress bar and shows a toast.
 */
package com.alritro.wefix.BM_Main

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Adapters.SettingsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.SettingsClass
import com.alritro.wefix.R
import com.alritro.wefix.Settings.AboutActivity
import com.alritro.wefix.Settings.ChangePasswordActivity
import com.alritro.wefix.Settings.PrivacyActivity

import org.json.JSONException

class BM_SettingsFragment : Fragment() {
    /**
     * The owner must assign this callback before a logout reply arrives, because requestSuccess
     * calls it and reading an unassigned lateinit throws.
     */
    lateinit var close: () -> Unit
    /**
     * This is assigned in setArray, so request and requestSuccess only work after onCreateView has
     * run.
     */
    lateinit var preferences: SharedPreferences
    lateinit var progressBar: ProgressBar
    /**
     * The adapter receives this same list, and select indexes into it by the tapped position.
     */
    val array = ArrayList<SettingsClass>()

    companion object {
        // It passes no arguments, so the owner still has to set close on the returned fragment.
        fun newInstance(): BM_SettingsFragment {
            val fragment = BM_SettingsFragment()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View{
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_bm_settings, container, false)
        // setArray must run first because it fills array and sets preferences before setViews
        // hands array to the adapter.
        setArray()
        setViews(view)
        return view
    }

    fun setArray(){
        // The list is cleared first so that a repeated onCreateView on the same instance keeps six
        // rows rather than twelve.
        array.clear()
        array.add(SettingsClass(getString(R.string.menu_password), R.drawable.menu_password))
        array.add(SettingsClass(getString(R.string.menu_privacy), R.drawable.menu_privacy))
        array.add(SettingsClass(getString(R.string.menu_about), R.drawable.menu_about))
        array.add(SettingsClass(getString(R.string.menu_share), R.drawable.menu_share))
        array.add(SettingsClass(getString(R.string.menu_limit), R.drawable.menu_privacy))
        array.add(SettingsClass(getString(R.string.menu_logout), R.drawable.menu_logout))

        preferences = requireContext()
            .getSharedPreferences("Preferences", Context.MODE_PRIVATE)
    }

    fun setViews(view: View){
        progressBar = view.findViewById(R.id.id_progress_bar)
        val id_vast_layout = view.findViewById<LinearLayout>(R.id.id_vast_layout)
        id_vast_layout.setOnClickListener {
            openURL("https://studio.example")
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.id_recycler_view)
        // The lambda forwards the tapped position from the adapter to select.
        val adapter = SettingsAdapter(array, requireContext(), {select(it)})
        val manager = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
    }

    fun select(position: Int){
        // Each title is compared with the string resources, so the menu strings must stay
        // distinct, and a title that matches none of them does nothing.
        val title = array[position].title
        if(title == getString(R.string.menu_password)){
            val intent = Intent(getContext(), ChangePasswordActivity::class.java)
            // The password screen receives the base server URL under the "Path" key.
            intent.putExtra("Path", Constants.BM_url)
            startActivity(intent)
        } else if(title == getString(R.string.menu_privacy)){
            startActivity(Intent(getContext(), PrivacyActivity::class.java))
        } else if(title == getString(R.string.menu_about)){
            startActivity(Intent(getContext(), AboutActivity::class.java))
        } else if(title == getString(R.string.menu_share)){
            share()
        } else if(title == getString(R.string.menu_limit)){
            invoiceLimit()
        } else if(title == getString(R.string.menu_logout)){
            logout()
        }
    }

    fun share(){
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, Constants.shareURL)
        // The send intent is wrapped in a chooser so the user picks the target app each time.
        startActivity(Intent.createChooser(intent,"Share link using"))
    }

    fun invoiceLimit(){
        startActivity(Intent(getContext(), InvoiceLimitActivity::class.java))
    }

    fun logout(){
        val dialog = AlertDialog.Builder(getContext())
        dialog.setTitle(getString(R.string.logout_alert))
        dialog.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { _, _ ->
            progressBar.visibility = View.VISIBLE
            request()
        })
        dialog.setNegativeButton(getString(R.string.no), null)
        val alert = dialog.create()
        alert.show()
    }

    fun request(){
        // It returns without sending anything if the fragment is no longer attached.
        val ctx = getContext() ?: return
        // The stored token is sent as the Authorization header, and a missing key yields the empty
        // default.
        val token = preferences.getString("Token", "")

        val stringRequest = object : StringRequest(
            Method.POST,
            Constants.BM_url + "logout.php",
            Response.Listener { response ->
                try {
                    // The reply body is never read, so any response that reaches this listener
                    // counts as a successful logout.
                    requestSuccess()
                } catch (e: JSONException) {
                    Toast.makeText(ctx, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                connectionError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("Authorization", token!!)
                return params
            }

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The form body carries the language code and the Firebase token held in
                // Constants.
                params.put("language", getString(R.string.language))
                params.put("firetoken", Constants.firebaseToken)
                return params
            }
        }
        Singleton.getInstance(ctx).addToRequestQueue(stringRequest)
    }

    fun connectionError(){
        // Attachment is checked before any view is touched, because the error can arrive after the
        // fragment has gone.
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(){
        // Only these three keys are removed. apply updates the in-memory preferences at once and
        // writes them to disk in the background, before close runs.
        val editor = preferences.edit()
        editor.remove("Type")
        editor.remove("Token")
        editor.remove("Sent")
        editor.apply()
        close()
    }

    fun openURL(url: String){
        // Any exception from startActivity, such as no app being able to open the link, is caught
        // and ignored, so the user sees nothing.
        val webIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(webIntent)
        } catch (ex: Exception){
        }
    }
}
