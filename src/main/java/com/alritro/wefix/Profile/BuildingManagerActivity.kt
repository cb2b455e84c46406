/*
 * Looks up a building by a typed code, shows its details, and then registers it through a second
 * POST. The search button checks the field, shows a spinner and calls request(). Its reply from
 * get_building.php goes to requestSuccess, which on success keeps the returned Id in the id field
 * and shows the detail and send panels. The send button then calls send(), which posts that id
 * with the stored token to add_building.php. sendSuccess records the building in SharedPreferences
 * and offers a dialog leading back to MainActivity, so registering relies on an earlier successful
 * lookup having filled id.
 */
package com.alritro.wefix.Profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class BuildingManagerActivity : AppCompatActivity() {
    /**
     * Building Id from the last successful lookup; it stays "" until requestSuccess sets it, and
     * send() posts whatever it holds as building_Id.
     */
    var id: String = ""
    /**
     * Assigned in send() before its request is queued; sendSuccess reads it, so sendSuccess
     * depends on send having run first.
     */
    lateinit var preferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_building_manager)
        // For the Arabic locale the back arrow is turned 180 degrees so it points the other way in
        // a right-to-left layout.
        if (getString(R.string.language) == "ar") {findViewById<ImageView>(R.id.id_back).rotation= 180.0F}
        setButtons()
    }

    fun setButtons() {
        // Both result panels start hidden and appear only after a lookup succeeds.
        findViewById<RelativeLayout>(R.id.id_relative_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_send_layout).visibility = View.GONE
        findViewById<ImageView>(R.id.id_back).setOnClickListener {finish()}
        findViewById<ImageView>(R.id.id_search).setOnClickListener{
            // An empty code is rejected with a toast and no request is sent.
            if (findViewById<EditText>(R.id.id_search_text).text.toString().isEmpty()) {
                val toast = Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG)
                toast.show()
            } else {
                // The previous result is hidden before a new lookup, so stale details and the send
                // button are not shown while it runs.
                findViewById<RelativeLayout>(R.id.id_relative_layout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_send_layout).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                request()
            }
        }
        findViewById<TextView>(R.id.id_send).setOnClickListener {
            // The button is hidden while the request is in flight, so it cannot be pressed again
            // until sendSuccess, sendError or the JSON error path shows it again.
            findViewById<TextView>(R.id.id_send).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_send_progress_bar).visibility = View.VISIBLE
            send()
        }
    }

    /**
     * Posts the language and the searched code to get_building.php through the shared Volley queue
     * from Singleton; replies go to requestSuccess and network failures go to connectionError.
     */
    fun request() {
        val url = Constants.url + "get_building.php"
        val request = object:StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                try{
                    requestSuccess(response)
                } catch (ex: JSONException) {
                    val toast = Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG)
                    toast.show()
                }
            },
            Response.ErrorListener {
                connectionError()
            })
        {
            override fun getParams(): MutableMap<String, String> {
                val parameters = HashMap<String, String>()
                parameters.put("language", getString(R.string.language))
                // The code is read from the field when the request body is built.
                parameters.put("code", findViewById<EditText>(R.id.id_search_text).text.toString())
                return parameters
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Only the lookup spinner is hidden; the result panels stay hidden as they were set before the
     * search.
     */
    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * The reply carries "error" as a string. "0" means "message" is an object of building fields;
     * any other value means "message" is text shown in a toast, e.g. {"error":"1","message":"…"}.
     * A missing key throws JSONException back to the listener in request.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val json = JSONObject(response)
        val error = json.getString("error")
        if (error == "0") {
            val message = json.getJSONObject("message")
            // Kept for send(). A failed search does not overwrite it, so an earlier Id remains,
            // although the panels stay hidden.
            id = message.getString("Id")
            val name = message.getString("name")
            val phone = message.getString("phone_number")
            val contact = message.getString("contact_name")
            val country = message.getString("country_name")
            val city = message.getString("city_name")
            val area = message.getString("area_name")
            findViewById<TextView>(R.id.id_name).text = name
            findViewById<TextView>(R.id.id_phone).text = phone
            findViewById<TextView>(R.id.id_contact).text = contact
            findViewById<TextView>(R.id.id_country).text = country
            findViewById<TextView>(R.id.id_city).text = city
            findViewById<TextView>(R.id.id_area).text = area
            findViewById<RelativeLayout>(R.id.id_relative_layout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.id_send_layout).visibility = View.VISIBLE
        } else {
            val message = json.getString("message")
            val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
            toast.show()
        }
        // Runs after either branch, so the spinner is cleared whether or not the building was
        // found.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    /**
     * Reads the saved token, then posts the language and the looked-up id to add_building.php with
     * the token as the Authorization header; replies go to sendSuccess and failures go to
     * sendError.
     */
    fun send() {
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Falls back to an empty string when no token is stored.
        val myToken = preferences.getString("Token", "")
        val url = Constants.url + "add_building.php"
        val request = object:StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                try{
                    sendSuccess(response)
                } catch (ex: JSONException) {
                    val toast = Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG)
                    toast.show()
                    findViewById<ProgressBar>(R.id.id_send_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
                }
            },
            Response.ErrorListener {
                sendError()
            })
        {
            // Volley calls this while building the request; the token is sent as the raw header
            // value with no prefix.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("Authorization", myToken!!)
                return params
            }
            override fun getParams(): MutableMap<String, String> {
                val parameters = HashMap<String, String>()
                parameters.put("language", getString(R.string.language))
                parameters.put("building_Id", id)
                return parameters
            }
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Restores the send button so the user can try again.
     */
    fun sendError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_send_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * Uses the same error/message convention as requestSuccess. On success it stores
     * BuildingManager = "1" and a BuildingCode read from the search field now, so a code edited
     * after the lookup is what gets saved.
     */
    @Throws(JSONException::class)
    fun sendSuccess(response: String) {
        val json = JSONObject(response)
        val error = json.getString("error")
        if (error == "0") {
            val editBuilding = preferences.edit()
            editBuilding.putString("BuildingManager", "1")
            editBuilding.putString("BuildingCode", findViewById<EditText>(R.id.id_search_text).text.toString())
            editBuilding.apply()
            val dialog = AlertDialog.Builder(this)
            dialog.setTitle(getString(R.string.building_added_alert))
            dialog.setPositiveButton(getString(R.string.ok)) { _, _ ->
                val intent = Intent(this, MainActivity::class.java)
                // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the back stack, the
                // activities above it, this one included, are finished instead of a new copy being
                // stacked.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            dialog.create().show()
        } else {
            val message = json.getString("message")
            val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
            toast.show()
        }
        // Reached after either branch, so the send button comes back even after a successful add
        // while the dialog is open.
        findViewById<ProgressBar>(R.id.id_send_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
    }
}
