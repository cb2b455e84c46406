/*
 * Shows the price list for a service category and, on request, fetches that category's questions
 * before moving to the next order step. onCreate reads the category ID, title and manager flag
 * from the launching intent, lays out the screen by that flag, then posts the price request right
 * away. The start button stays hidden until that request ends in some way, so start() can only
 * send the question request after the price request has come back. Both requests post the same
 * language and category ID with the saved token as the Authorization header. Only the endpoint and
 * the success handling differ.
 */
package com.alritro.wefix.SendOrder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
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

class OrderFirstActivity : AppCompatActivity() {
    /**
     * Category ID, title and manager flag from the launching intent; startSuccess forwards all
     * three unchanged to OrderSecondActivity.
     */
    lateinit var id: String
    lateinit var title: String
    lateinit var manager: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_first)

        // Mirrors the back arrow when the app runs in Arabic, a right-to-left language.
        if (getString(R.string.language) == "ar")
            findViewById<ImageView>(R.id.id_back).rotation = 180f

        // Each extra must be present: the !! throws and the activity fails to start if the
        // launching intent leaves one out.
        id = intent.getStringExtra("ID")!!
        title = intent.getStringExtra("Title")!!
        manager = intent.getStringExtra("Manager")!!

        findViewById<TextView>(R.id.id_title).text = title

        // setButtons hides the start button first; the price request's handlers make it visible
        // again once that request finishes.
        setButtons()
        request()
    }

    fun setButtons() {
        // Hidden until the price request finishes, whether with success, a JSON failure or a
        // connection error.
        findViewById<TextView>(R.id.id_start).visibility = View.GONE

        // A manager value of "1" keeps only the second scroll view's price text. Any other value
        // keeps the id_prices section and id_text instead. Both text views receive the same price
        // list, so only the visible one matters.
        if (manager == "1") {
            findViewById<TextView>(R.id.id_prices).visibility = View.GONE
            findViewById<View>(R.id.id_prices_view).visibility = View.GONE
            findViewById<TextView>(R.id.id_text).visibility = View.GONE
        } else {
            findViewById<ScrollView>(R.id.id_scroll_view_2).visibility = View.GONE
            findViewById<TextView>(R.id.id_price_text).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        // Hiding the button while the progress bar shows stops a second tap from queuing another
        // question request before a handler restores it.
        findViewById<TextView>(R.id.id_start).setOnClickListener {
            findViewById<TextView>(R.id.id_start).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            start()
        }
    }

    fun request() {
        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("Token", "")

        // The answer is parsed by requestSuccess. A malformed body or a missing key raises
        // JSONException, which is caught here so the start button still comes back.
        val url = Constants.url + "get_price.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                requestSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this@OrderFirstActivity, e.toString(), Toast.LENGTH_LONG).show()
                findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
            }
        }, Response.ErrorListener {
            // Network or HTTP failure restores the start button and shows the generic error alert.
            connectionError()
        }) {
            // Sends the saved token as Authorization header
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            // Request body parameters
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["language"] = getString(R.string.language)
                map["category_Id"] = id
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        println("Error2")
        findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * Success means the "error" field is the string "0", as in
     * {"error":"0","price_list":{"price_list":"..."}}. Any other value shows the server's
     * "message" instead. Either way, the start button and progress bar are reset at the end.
     */
    fun requestSuccess(response: String) {
        val json = JSONObject(response)
        if (json.getString("error") == "0") {
            val priceList = json.getJSONObject("price_list").getString("price_list")
            findViewById<TextView>(R.id.id_text).text = priceList
            findViewById<TextView>(R.id.id_price_text).text = priceList
        } else {
            val message = json.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    fun start() {
        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("Token", "")

        // Same body and header as request(); only the endpoint and the handler differ.
        val url = Constants.url + "get_question.php"
        val stringRequest = object : StringRequest(Method.POST, url, Response.Listener { response ->
            try {
                startSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this@OrderFirstActivity, e.toString(), Toast.LENGTH_LONG).show()
                findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
            }
        }, Response.ErrorListener {
            startError()
        }) {
            // Sends the saved token as Authorization header
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            // Request body parameters
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["language"] = getString(R.string.language)
                map["category_Id"] = id
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun startError() {
        println("Error2")
        findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * On success the "message" field holds a JSON object, not text. It is stored in the shared
     * Constants.jsonObject slot before OrderSecondActivity starts, so the object is already set
     * when the next screen is launched.
     */
    fun startSuccess(response: String) {
        val json = JSONObject(response)
        if (json.getString("error") == "0") {
            val jsonObject = json.getJSONObject("message")
            Constants.jsonObject = jsonObject
            val intent = Intent(this, OrderSecondActivity::class.java)
            intent.putExtra("ID", id)
            intent.putExtra("Title", title)
            intent.putExtra("Manager", manager)
            startActivity(intent)
        } else {
            val message = json.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        // The reset also runs after startActivity, so returning from the next screen finds the
        // start button usable again.
        findViewById<TextView>(R.id.id_start).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }
}
