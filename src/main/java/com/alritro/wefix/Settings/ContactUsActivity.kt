/*
 * Shows a contact screen that prefills the user's name and phone from the "Preferences" shared
 * preferences, loads social and map links from the server, and posts the user's message. onCreate
 * sets the locale, inflates the layout, then runs setViews, setButtons and request in that order.
 * Two Volley POSTs go through the Singleton queue: request fetches the media links and send
 * submits the form. Each success handler parses the JSON reply and branches on whether its "error"
 * field is "0". The progress bar and send button are toggled as a pair: the button is hidden while
 * a request is in flight and shown again when it ends.
 */
package com.alritro.wefix.Settings

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class ContactUsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The locale is set before setContentView so the inflated layout and later getString calls
        // use the chosen language.
        Constants.setLocale(this)
        setContentView(R.layout.activity_contact_us)
        // When the language string is "ar", the back icon is turned by a half-turn to match the
        // right-to-left reading direction.
        if(getString(R.string.language) =="ar")
        {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        setViews()
        setButtons()
        request()
    }

    fun setViews()
    {
        // The send button stays hidden until the contact details request ends
        findViewById<TextView>(R.id.id_send).visibility = View.GONE
        // Both reads default to an empty string when the key is absent. The name is written into
        // its field only when non-empty, while the phone is always written.
        val sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        var name = sp.getString("FirstName", "")
        val phone = sp.getString("Phone","")
        if(!name!!.isEmpty())
        {
            findViewById<EditText>(
                    R.id.id_name).setText(name)
        }
        findViewById<EditText>(R.id.id_phone_number).setText(phone)
    }

    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.id_call).setOnClickListener {
            call()
        }

        findViewById<TextView>(R.id.id_send).setOnClickListener {
            // All three fields must be non-empty. For example, a filled name and phone with a
            // blank message shows the empty-field toast and sends nothing.
            if(findViewById<EditText>(R.id.id_name).text.toString().isNotEmpty()
                    && findViewById<EditText>(R.id.id_phone_number).text.toString().isNotEmpty()
                    && findViewById<EditText>(R.id.id_message).text.toString().isNotEmpty()){
                // Hiding the send button before the request starts stops a second tap from posting
                // the message again while the first is pending.
                findViewById<TextView>(R.id.id_send).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                send()
            }
            else
            {
                Toast.makeText(this,getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun call()
    {
        // Without CALL_PHONE permission this asks for it under request code 42 and returns without
        // dialing, so the user must tap call again once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CALL_PHONE), 42)
            return
        }
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${Constants.phone}"))
        // Any exception from starting the call, such as no app handling tel: URIs, is caught and
        // ignored, so the tap just does nothing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }

    fun request()
    {
        // Only the language is posted. The reply reaches requestSuccess on the main thread, and a
        // JSON parse failure or a network error both end with the send button shown again.
        val Url = Constants.url + "media.php"
        val stringRequest = object : StringRequest(
                Request.Method.POST, Url,
                Response.Listener { response ->
                    try {
                        requestSuccess(response)
                    } catch (e: JSONException) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
                    }
                },
                Response.ErrorListener {
                    connectionError()
                }
        ) {
            override fun getParams(): Map<String, String>? {
                val map = HashMap<String, String>()
                //you can change server parameters from here
                map["language"] = getString(R.string.language)
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }
    fun connectionError()
    {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response:String)
    {
        // getString and getJSONObject throw JSONException on missing keys, and the listener in
        // request catches it.
        val obj = JSONObject(response)
        if(obj.getString("error") == "0")
        {
            val media = obj.getJSONObject("message")
            val facebook = media.getString("facebook")
            val instagram = media.getString("instagram")
            val latitude = media.getString("google_latitude")
            val longitude = media.getString("google_longitude")
            // The coordinates are joined into a Maps place path. For example, latitude "24.7" and
            // longitude "46.6" end the link with place/24.7,46.6.
            val url = "https://www.google.com/maps/place/$latitude,$longitude"

            // These click listeners are attached only after a successful reply, so before then, or
            // after an error reply, the icons and map do nothing from this code.
            findViewById<ImageView>(R.id.id_facebook).setOnClickListener {
                openURL(facebook)
            }
            findViewById<ImageView>(R.id.id_instagram).setOnClickListener {
                openURL(instagram)
            }
            findViewById<RelativeLayout>(R.id.id_map).setOnClickListener {
                openURL(url)
            }
        }
        else
        {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // Reached on both the success branch and the server-error branch, so the form becomes
        // usable again either way.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
    }

    fun send()
    {
        // Posts the language plus the name, phone and message fields. Parse and network failures
        // restore the send button, as in request.
        val Url = Constants.url + "contact_us.php"
        val stringRequest = object : StringRequest(
                Request.Method.POST, Url,
                Response.Listener { response ->
                    try {
                        sendSuccess(response)
                    } catch (e: JSONException) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
                    }
                },
                Response.ErrorListener {
                    sendError()
                }
        ) {
            override fun getParams(): Map<String, String>? {
                val map = HashMap<String, String>()
                //you can change server parameters from here
                map["language"] = getString(R.string.language)
                // Volley reads these values when it sends.
                map["name"] = findViewById<EditText>(R.id.id_name).text.toString()
                map["phone"] = findViewById<EditText>(R.id.id_phone_number).text.toString()
                map["text"] = findViewById<EditText>(R.id.id_message).text.toString()
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun sendError()
    {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun sendSuccess(response:String)
    {
        val obj = JSONObject(response)
        // On success, a dialog is shown whose OK button closes the screen. Any other error value
        // shows the server's message and leaves the form filled for another try.
        if(obj.getString("error") == "0")
        {
            val alert = AlertDialog.Builder(this)
            alert.setTitle(getString(R.string.message_alert))
            alert.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                finish()
            }
            alert.create().show()
        }
        else
        {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // This also runs after the dialog is shown, so the send button is visible again behind it.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_send).visibility = View.VISIBLE
    }

    fun openURL(url:String)
    {
        // Failures such as no app being able to open the link are swallowed by the empty catch.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
