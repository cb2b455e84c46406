/*
 * Lets the user view and change an invoice limit stored on the server. onCreate wires the views
 * and then posts to get_invoice_limit.php. A reply with error "0" fills the text field from
 * message.invoice_limit, and any other reply shows its message in a toast. Save checks that the
 * field is not empty, swaps the button for a progress bar and posts the field text to
 * update_invoice_limit.php, closing the screen when error is "0". Both requests send the stored
 * token as the Authorization header and the language code as a form field, and each listener path
 * hides the progress bar and shows Save again.
 */
package com.alritro.wefix.BM_Main

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class InvoiceLimitActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is called before setContentView, so whatever it changes takes effect before the
        // layout is inflated.
        Constants.setLocale(this)
        setContentView(R.layout.activity_invoice_limit)
        // The language resource is compared with "ar", and in that case the back arrow image is
        // turned 180 degrees to point the other way.
        if(getString(R.string.language) == "ar"){
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        }
        setViews()
        // The fetch starts only after setViews, so its callbacks find the save button already
        // hidden and wired.
        request()
    }

    fun setViews(){
        // Save stays hidden until the limit request ends; requestSuccess or connectionError shows it again.
        findViewById<TextView>(R.id.id_save).visibility = View.GONE
        val id_back = findViewById<ImageView>(R.id.id_back)
        id_back.setOnClickListener {
            finish()
        }
        val id_save = findViewById<TextView>(R.id.id_save)
        id_save.setOnClickListener {
            // Only emptiness is checked here, so any other text is sent as it is and the server's
            // reply decides.
            if(findViewById<EditText>(R.id.id_limit_edit_text).text.toString().length == 0){
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            } else {
                // Hiding Save while the update runs keeps a second tap from sending another
                // request.
                findViewById<TextView>(R.id.id_save).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                save()
            }
        }
    }

    fun request(){
        // The token is read from the "Preferences" store on each call, and the empty default is
        // sent when it is absent.
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")
        
        val stringRequest = object : StringRequest(
            Method.POST,
            Constants.BM_url + "get_invoice_limit.php",
            Response.Listener { response ->
                try {
                    // Parse errors from requestSuccess land in this catch, which shows the
                    // exception text and restores the button so the user can still save.
                    requestSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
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
                params.put("language", getString(R.string.language))
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError(){
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response: String){
        // The expected shape is {"error":"0","message":{"invoice_limit":…}} on success, or a plain
        // string in message otherwise.
        var obj = JSONObject(response)
        if(obj.getString("error") == "0"){
            val message = obj.getJSONObject("message")
            // The limit goes into the field as text, for example "500", ready to be edited and
            // sent back by save.
            val limit = message.getString("invoice_limit")
            findViewById<EditText>(R.id.id_limit_edit_text).setText(limit)
        } else {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
    }

    fun save(){
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")
        
        val stringRequest = object : StringRequest(
            Method.POST,
            Constants.BM_url + "update_invoice_limit.php",
            Response.Listener { response ->
                try {
                    saveSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
                }
            },
            Response.ErrorListener { error ->
                saveError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("Authorization", token!!)
                return params
            }

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params.put("language", getString(R.string.language))
                // The field text is read inside getParams, when the request body is built, not
                // captured at the moment Save was tapped.
                val limit = findViewById<EditText>(R.id.id_limit_edit_text).text.toString()
                params.put("invoice_limit", limit)
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * This does the same recovery as connectionError, but for the update request: it restores
     * Save, hides the progress bar and shows the generic error.
     */
    fun saveError(){
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun saveSuccess(response: String){
        var obj = JSONObject(response)
        if(obj.getString("error") == "0"){
            // On success the screen closes, though the lines below still run on the finishing
            // activity.
            finish()
        } else {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
    }
}
