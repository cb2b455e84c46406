/*
 * Fetches the about content from the server and shows it as an image. onCreate sets the locale,
 * mirrors the back arrow for Arabic and sends one POST request through the shared Singleton queue.
 * Volley then calls requestSuccess or connectionError, and both hide the progress bar. A
 * JSONException raised while parsing is caught inside the response listener and shown as a toast.
 */
package com.alritro.wefix.Settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject

class AboutActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)
        setContentView(R.layout.activity_about)

        if (getString(R.string.language) == "ar")
            findViewById<ImageView>(R.id.id_back).rotation = 180f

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
        // Constants.url is the server base, and requestSuccess puts the same base in front of the
        // returned image path.
        val url = Constants.url + "about.php"

        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->

            try {
                requestSuccess(response)
            }
            catch (e : JSONException)
            {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }

        }, Response.ErrorListener {
            connectionError()
        })
        {
            // Volley sends this map as the POST form body. The server therefore receives the
            // current locale's language code, for example "ar" under Arabic.
            override fun getParams(): MutableMap<String, String>
            {
                val params = HashMap<String,String>()
                val language = getString(R.string.language)
                params["language"] = language

                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Volley calls this for any failure, such as no connection, a timeout or an error HTTP status.
     * It stops the spinner and shows a generic alert.
     */
    fun connectionError()
    {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * getString and getJSONObject throw JSONException when a key is missing or the reply is not
     * JSON. The listener in request catches it.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String)
    {
        val jsonResponse = JSONObject(response)
        // The server signals success with error equal to the string "0". Any other value is a
        // failure, and its text is in message.
        if (jsonResponse.getString("error") == "0")
        {
            // The pdf value is used as an image path relative to the base URL. For example,
            // "uploads/a.png" loads Constants.url + "uploads/a.png".
            val pdf = jsonResponse.getJSONObject("About").getString("pdf")
            Picasso.get().load(Constants.url + pdf).into(findViewById<ImageView>(R.id.id_image_view))
        }
        else
        {
            val message = jsonResponse.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }
}
