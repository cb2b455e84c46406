/*
 * Changes the account password. Save checks the three fields locally, then swaps itself for a
 * progress bar and posts the old and new password to change_password.php under the base path from
 * the intent's Path extra. The request carries the stored Token as its Authorization header and
 * goes through the shared Singleton queue. Every outcome (success, server message, unreadable JSON
 * or network error) hides the progress bar and shows save again. Only success opens a dialog,
 * whose OK closes the screen.
 */
package com.alritro.wefix.Settings

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.EditText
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

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The locale is applied before setContentView, so the inflated layout uses that language's
        // strings.
        Constants.setLocale(this)
        setContentView(R.layout.activity_change_password)
        // When the language string resource is ar, the back arrow is turned 180 degrees to point
        // the other way.
        if(getString(R.string.language) =="ar")
        {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        setButtons()
    }

    fun setButtons()
    {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.id_save).setOnClickListener {
            val oldPassword = findViewById<EditText>(R.id.id_old_password).text.toString()
            val newPassword = findViewById<EditText>(R.id.id_new_password).text.toString()
            val confirmPassword = findViewById<EditText>(R.id.id_confirm_password).text.toString()
            // An empty field stops with a toast before the match check, and nothing is sent.
            if(oldPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty())
            {
                Toast.makeText(this,getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            }
            else if(newPassword != confirmPassword)
            {
                Toast.makeText(this,getString(R.string.both_alert), Toast.LENGTH_LONG).show()
            }
            else
            {
                // Save stays hidden until a response or error restores it, so it can't be tapped
                // again meanwhile.
                findViewById<TextView>(R.id.id_save).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                request()
            }
        }
    }

    fun request()
    {
        val Url = intent.getStringExtra("Path") + "change_password.php"
        // With no stored token, the header carries an empty string.
        val token = getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("Token", "")!!
        val stringRequest = object : StringRequest(
                Request.Method.POST, Url,
                Response.Listener { response ->
                    try {
                        requestSuccess(response)
                    } catch (e: JSONException) {
                        // A body that is not JSON, or has no error field, lands here and restores
                        // the buttons.
                        Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
                    }
                },
                Response.ErrorListener {
                    connectionError()
                }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token
                return headers
            }

            // The fields are read again when Volley builds the body. The confirmation is only
            // checked on tap and is never sent.
            override fun getParams(): Map<String, String>? {
                val map = HashMap<String, String>()
                map["language"] = getString(R.string.language)
                map["old_password"] = findViewById<EditText>(R.id.id_old_password).text.toString()
                map["new_password"] = findViewById<EditText>(R.id.id_new_password).text.toString()
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError()
    {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response:String)
    {
        val obj = JSONObject(response)
        // An error value of "0" counts as success; any other value shows the server's message
        // field.
        if(obj.getString("error") == "0")
        {
            val alert = AlertDialog.Builder(this)
            alert.setTitle(getString(R.string.change_alert))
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
        // Both branches reach this, so the buttons come back even while the dialog is open.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
    }
}
