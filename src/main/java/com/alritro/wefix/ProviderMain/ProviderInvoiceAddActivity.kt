/*
 * Collects a description, quantity and unit price for one invoice line and POSTs them with Volley
 * to the provider's order_invoice_add.php, together with the order id from the launching intent
 * and the token saved in "Preferences". setButtons must run before any request, since it sets id,
 * which getParams reads. While a request is pending the add button is hidden and a progress bar
 * shown. Every outcome restores the two: a server reply, a malformed body or a network error. On
 * success the shared Constants.done callback is invoked and the screen closes.
 */
package com.alritro.wefix.ProviderMain

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class ProviderInvoiceAddActivity : AppCompatActivity() {
    /**
     * Filled from the "ID" intent extra in setButtons and sent as order_Id; reading it before
     * setButtons runs throws.
     */
    lateinit var id: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_invoice_add)
        // For Arabic the back arrow is turned half a circle so it points the other way.
        if(getString(R.string.language) == "ar"){
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        setButtons()
    }

    fun setButtons() {
        // The !! makes the screen crash at startup if it is launched without an "ID" extra.
        id = intent.getStringExtra("ID")!!
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.id_add).setOnClickListener {
            // Only checks that the fields are non-empty; quantity and price go to the server as
            // raw text, unparsed.
            if(
                findViewById<EditText>(R.id.id_description).text.toString().isNotEmpty() &&
                findViewById<EditText>(R.id.id_quantity).text.toString().isNotEmpty() &&
                findViewById<EditText>(R.id.id_price).text.toString().isNotEmpty()
                ){
                // Hiding the button stops a second tap from queuing a duplicate request while one
                // is in flight.
                findViewById<TextView>(R.id.id_add).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                request()
            }else{
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            }

        }
    }

    fun request(){
        // Falls back to an empty string when no token is stored, so the header still gets a value.
        val token = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")
        val url = Constants.provider +"order_invoice_add.php"
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            com.android.volley.Response.Listener {
                // A body that is not valid JSON, or lacks the expected keys, raises JSONException
                // here; its text is shown and the controls are restored.
                try {
                    requestSuccess(it)
                }catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_add).visibility = View.VISIBLE
                }
            }, com.android.volley.Response.ErrorListener{
                connectionError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> =
                    HashMap()
                headers["Authorization"] = token!!
                return headers
            }
            // Field values are read when Volley builds the form body, not at the moment the button
            // was tapped.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val language = getString(R.string.language)
                params["language"] = language
                params["order_Id"] = this@ProviderInvoiceAddActivity.id
                params["description"] = findViewById<EditText>(R.id.id_description).text.toString()
                params["quantity"] = findViewById<EditText>(R.id.id_quantity).text.toString()
                params["unit_price"] = findViewById<EditText>(R.id.id_price).text.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError(){
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_add).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * An "error" value of "0" is success: the shared done callback runs (throwing if it was never
     * set) and the screen finishes. Any other value shows the server's "message" and leaves the
     * form open for another try.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String){
        val jsonObject = JSONObject(response)
        if(jsonObject.getString("error") == "0"){
            Constants.done!!()
            finish()
        }else{
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // Runs on both branches, so after a server-side rejection the button is usable again.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_add).visibility = View.VISIBLE
    }
}
