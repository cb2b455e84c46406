/*
 * Shows privacy text fetched from the server. onCreate sets the locale, inflates the layout, wires
 * the back button, and sends one Volley POST with the current language through the Singleton
 * queue. The reply's "error" field decides between filling the text view from About.text and
 * toasting the server's message.
 */
package com.alritro.wefix.Settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)
        setContentView(R.layout.activity_privacy)
        if(getString(R.string.language) =="ar")
        {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }

        setButtons()
        request()
    }

    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }
    }

    fun request()
    {
        // On a JSON parse error only a toast is shown, and the progress bar stays visible, unlike
        // on the success and network-error paths.
        val Url = Constants.url + "privacy.php"
        val stringRequest = object : StringRequest(
                Request.Method.POST, Url,
                Response.Listener { response ->
                    try {
                        requestSuccess(response)
                    } catch (e: JSONException) {
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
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
        // Hides the progress bar and shows the generic error toast. The page text stays unfilled
        // because nothing here repeats the request.
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response:String)
    {
        val obj = JSONObject(response)

        // An "error" of "0" means the body carries an About object whose text field fills the
        // page. Any other value shows the server's message instead, and the progress bar is hidden
        // in both cases.
        if(obj.getString("error") == "0") {
            val about = obj.getJSONObject("About")
            val text = about.getString("text")
            findViewById<TextView>(R.id.id_text).text = text
        }
        else
        {
            val message = obj.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }
}
