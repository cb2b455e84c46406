/*
 * Builds the settings screen as a vertical list of menu rows and dispatches each tapped row to the
 * matching screen, dialog or action. setArray fills the row list and loads the "Preferences"
 * store, then setViews hands that list to SettingsAdapter, whose tap callback reaches select.
 * Whether the stored "Token" is empty decides if the last row is login or logout, and whether
 * profile and password rows open. The host must assign close; it runs when the user chooses to log
 * in and after a logout succeeds.
 */
package com.alritro.wefix.Fragments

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
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.Profile.MyProfileActivity
import com.alritro.wefix.ProviderRegister.ProviderRegisterActivity
import com.alritro.wefix.R
import com.alritro.wefix.Settings.AboutActivity
import com.alritro.wefix.Settings.ChangePasswordActivity
import com.alritro.wefix.Settings.ContactUsActivity
import com.alritro.wefix.Settings.PrivacyActivity
import org.json.JSONException

class SettingsFragment : Fragment() {

    /**
     * Supplied by the host after newInstance; as a lateinit property it throws if invoked before
     * assignment.
     */
    lateinit var close: (() -> Unit)
    /**
     * Assigned in setArray, which onCreateView runs before any row can be tapped, so select and
     * everything it calls can read it.
     */
    lateinit var preferences: SharedPreferences
    lateinit var progressBar: ProgressBar

    val array = ArrayList<SettingsClass>()
    /**
     * Checked index in the language dialog: 0 is English and 1 is Arabic, matching the order of
     * languageList.
     */
    var selected = 0

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // setArray must run first, because setViews gives the adapter this same list.
        setArray()
        setViews(view)
        return view
    }

    /**
     * Rebuilt from scratch on every view creation, so the login or logout row follows the current
     * token. With no token the list has nine rows and the last is login.
     */
    fun setArray() {
        array.clear()
        array.add(SettingsClass(getString(R.string.menu_profile), R.drawable.menu_profile))
        array.add(SettingsClass(getString(R.string.menu_password), R.drawable.menu_password))
        array.add(SettingsClass(getString(R.string.menu_providers), R.drawable.menu_provider))
        array.add(SettingsClass(getString(R.string.menu_privacy), R.drawable.menu_privacy))
        array.add(SettingsClass(getString(R.string.menu_about), R.drawable.menu_about))
        array.add(SettingsClass(getString(R.string.menu_contact), R.drawable.menu_call))
        array.add(SettingsClass(getString(R.string.menu_share), R.drawable.menu_share))
        array.add(SettingsClass(getString(R.string.menu_language), R.drawable.menu_language))
        preferences = requireContext().getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        if (preferences.getString("Token", "")!!.isEmpty()) {
            array.add(SettingsClass(getString(R.string.menu_login), R.drawable.menu_login))
        } else {
            array.add(SettingsClass(getString(R.string.menu_logout), R.drawable.menu_logout))
        }
    }

    fun setViews(view: View) {
        // The language string resource follows the active locale, so an Arabic UI starts the
        // dialog with Arabic checked.
        if (getString(R.string.language) == "ar") {
            selected = 1
        }
        progressBar = view.findViewById(R.id.id_progress_bar)
        val id_vast_layout: LinearLayout = view.findViewById(R.id.id_vast_layout)
        // Tapping this layout opens a fixed web link through openURL.
        id_vast_layout.setOnClickListener {
            openURL("https://developer.example")
        }
        val id_recycler_view: RecyclerView = view.findViewById(R.id.id_recycler_view)
        // The adapter reports the tapped row position, which select maps back to a row in array.
        val adapter: SettingsAdapter =
            SettingsAdapter(this.array, requireContext(), { position ->
                select(position)
            })
        id_recycler_view.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        id_recycler_view.adapter = adapter
    }

    /**
     * Dispatches on the row's title text, not its position, so reordering rows in setArray keeps
     * working as long as every title stays distinct. For example, with no token the ninth row's
     * title is menu_login, so tapping it calls close().
     */
    fun select(index: Int) {
        val title = this.array[index].title
        if (title == this.getString(R.string.menu_profile)) {
            // Profile and password screens need a session; showLoginAlert runs the block only when
            // a token is stored.
            showLoginAlert {
                val intent = Intent(context, MyProfileActivity::class.java)
                startActivity(intent)
            }
        } else if (title == this.getString(R.string.menu_password)) {
            showLoginAlert {
                val intent = Intent(context, ChangePasswordActivity::class.java)
                // Passes the base server address to the password screen under the "Path" key.
                intent.putExtra("Path", Constants.url)
                startActivity(intent)
            }
        } else if (title == this.getString(R.string.menu_providers)) {
            startActivity(Intent(context, ProviderRegisterActivity::class.java))
        } else if (title == this.getString(R.string.menu_privacy)) {
            startActivity(Intent(context, PrivacyActivity::class.java))
        } else if (title == this.getString(R.string.menu_about)) {
            startActivity(Intent(context, AboutActivity::class.java))
        } else if (title == this.getString(R.string.menu_contact)) {
            startActivity(Intent(context, ContactUsActivity::class.java))
        } else if (title == this.getString(R.string.menu_share)) {
            share()
        } else if (title == this.getString(R.string.menu_language)) {
            language()
        } else if (title == this.getString(R.string.menu_login)) {
            close()
        } else if (title == this.getString(R.string.menu_logout)) {
            logout()
        }
    }

    /**
     * Shares Constants.shareURL as plain text through the system chooser.
     */
    fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val shareBody = Constants.shareURL
        intent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(intent, "Share link using"))
    }

    fun language() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.select_a_language))
        val languageList = arrayOf(
            getString(R.string.language_english), getString(R.string.language_arabic)
        )
        // The choice is stored in selected at once, so a choice made before Cancel is still
        // checked when the dialog opens again.
        dialogBuilder.setSingleChoiceItems(languageList, selected) { _, i ->
            selected = i
        }
        // action buttons
        dialogBuilder.setPositiveButton(getString(R.string.save)) { _: DialogInterface, _: Int ->
            if (selected == 0) {
                if (getString(R.string.language) == "ar") {
                    setLocale("en")
                }
            } else if (selected == 1) {
                if (getString(R.string.language) == "en") {
                    setLocale("ar")
                }
            }
        }
        dialogBuilder.setNegativeButton(getString(R.string.cancel), null)
        dialogBuilder.create().show()
    }

    /**
     * Asks for confirmation first. The progress bar shown on Yes is hidden again only by
     * connectionError; on success, close runs instead.
     */
    fun logout() {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(getString(R.string.logout_alert))
        dialogBuilder.setPositiveButton(getString(R.string.yes)) { _: DialogInterface, _: Int ->
            progressBar.visibility = View.VISIBLE
            request()
        }
        dialogBuilder.setNegativeButton(getString(R.string.no), null)
        dialogBuilder.create().show()
    }

    /**
     * With no token, the action is dropped and a dialog offers login through close(). Otherwise
     * the action runs right away.
     */
    fun showLoginAlert(action: (() -> Unit)) {
        if (preferences.getString("Token", "")!!.isEmpty()) {
            val dialogBuilder = AlertDialog.Builder(context)
            dialogBuilder.setTitle(getString(R.string.login_alert))
            dialogBuilder.setPositiveButton(getString(R.string.menu_login)) { _: DialogInterface, _: Int ->
                close()
            }
            dialogBuilder.setNegativeButton(getString(R.string.cancel), null)
            dialogBuilder.create().show()
        } else {
            action()
        }
    }

    /**
     * Saves the choice under "Language" and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. If
     * MainActivity is already in the task, that flag removes the activities above it.
     */
    fun setLocale(language: String) {
        val editor = preferences.edit()
        editor.putString("Language", language)
        editor.apply()
        val intent = Intent(context, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        requireContext().startActivity(intent)
    }

    /**
     * Returns early when the fragment is detached, so no request is queued without a context. It
     * posts to logout.php under Constants.url, sending the raw token as the Authorization header
     * and the UI language and Constants.firebaseToken as form fields.
     */
    fun request() {
        val context = this.context ?: return
        val token = preferences.getString("Token", "")
        val url = Constants.url + "logout.php"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response ->
                try {
                    // The response body is not read, so any successful HTTP reply counts as a
                    // completed logout.
                    requestSuccess()
                } catch (e: JSONException) {
                    Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener {
                connectionError()
            }) {
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = token!!
                return params
            }

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["firetoken"] = Constants.firebaseToken
                return params
            }
        }
        // The request runs on the queue shared through Singleton, and its listeners fire later on
        // Volley's callback thread.
        Singleton.getInstance(context).addToRequestQueue(stringRequest)
    }

    /**
     * Skips all UI work if the fragment has been detached by the time the request fails.
     */
    fun connectionError() {
        val context = context ?: return
        println("Error2")
        progressBar.visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * Removes the stored session and profile keys, including "Token", so the next setArray shows
     * the login row and showLoginAlert blocks protected rows. It then hands control to the host
     * through close().
     */
    fun requestSuccess() {
        val editor = preferences.edit()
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
    }

    /**
     * If no app can open the link, startActivity throws and the catch block ignores the exception,
     * so the tap has no visible effect.
     */
    fun openURL(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
