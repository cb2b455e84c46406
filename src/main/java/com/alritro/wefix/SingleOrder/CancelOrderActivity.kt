/*
 * Lets the user cancel an order. A hidden picker fragment is added on create. Tapping the reason
 * button fills it from Constants.getReasons() and shows it, and its select callback stores the
 * chosen reason id. Tapping cancel needs a non-empty reasonID and a confirmation; it then swaps
 * the button for a progress bar and posts the order id, reason id and free text to the URL in the
 * "Path" extra. The response's "error" field decides between a success dialog that leads to a main
 * screen and a toast with the server's message.
 */
package com.alritro.wefix.SingleOrder

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.BM_Main.BM_MainActivity
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import kotlinx.android.synthetic.main.activity_cancel_order.*
import org.json.JSONException
import org.json.JSONObject

class CancelOrderActivity : AppCompatActivity() {

    /**
     * True only while the picker is shown. The reason tap sets it, and both back and the
     * fragment's close callback clear it, so back hides the picker first and finishes only when it
     * is already hidden.
     */
    var isOpen = false
    private val fragmentManager = supportFragmentManager
    /**
     * One instance is used for the whole activity; its array is refilled on each open instead of
     * making a new fragment.
     */
    val pickerFragment = PickerFragment.newInstance()

    var orderID = ""
    /**
     * Stays empty until a reason is picked, which is what blocks the cancel tap below.
     */
    var reasonID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)
        setContentView(R.layout.activity_cancel_order)

        // With the Arabic string resources the back arrow is turned 180 degrees to match the
        // right-to-left layout.
        if (getString(R.string.language) == "ar") {

            id_back.rotation = 180f

        }

        setFragments()
        setViews()

    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        if (isOpen) {

            isOpen = false
            fragmentManager
                .beginTransaction()
                .hide(pickerFragment)
                .commit()

        }
        else
           finish()

    }

    fun setFragments() {

        pickerFragment.close = {
            isOpen = false
            fragmentManager
                .beginTransaction()
                .hide(pickerFragment)
                .commit()
        }

        // The fragment is added and hidden in one transaction, so it sits in the container and
        // later taps only need show or hide.
        fragmentManager.beginTransaction()
            .add(R.id.id_container, pickerFragment)
            .hide(pickerFragment)
            .commit()

    }

    fun setViews() {

        // A missing "ID" extra throws here.
        orderID = intent.getStringExtra("ID")!!

        id_back.setOnClickListener { finish() }

        id_select_reason.setOnClickListener {

            // Re-registered on each tap. id becomes the reason_Id sent to the server, and
            // title is only the label shown.
            pickerFragment.select = { position ->

                val reason = pickerFragment.array[position]

                reasonID = reason.id

                id_select_reason.text = reason.title
                id_select_reason.setTextColor(getColor(R.color.color_primary))

            }

            // Cleared before refilling so repeated taps do not pile up duplicate reasons.
            pickerFragment.array.clear()

            for (reason in Constants.getReasons())
                pickerFragment.array.add(reason)

            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()

            fragmentManager
                .beginTransaction()
                .show(pickerFragment)
                .commit()

        }

        id_cancel.setOnClickListener {

            when {
                reasonID.isEmpty() -> Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                else -> {

                    val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
                    alertDialog.setTitle(getString(R.string.cancel_alert))

                    alertDialog.setPositiveButton(getString(R.string.yes)) { _, _ ->
                        id_cancel.visibility = View.GONE
                        // The cancel button is hidden while the request runs, so it cannot be sent
                        // twice; each result path below shows it again.
                        id_progress_bar.visibility = View.VISIBLE
                        cancel()
                    }

                    alertDialog.setNegativeButton(getString(R.string.no), null)
                    alertDialog.create().show()

                }
            }

        }

    }

    fun cancel() {

        val token = getSharedPreferences("Preferences", MODE_PRIVATE).getString("Token", "")
        // The same extra is checked again on success to choose which main screen to open.
        val path = intent.getStringExtra("Path")!!

        val stringRequest = object: StringRequest(Request.Method.POST, path,
            { response ->

                try {

                    cancelSuccess(response)

                }
                catch (e: JSONException) {
                    // A response that is not valid JSON, or lacks the expected fields, shows the
                    // exception text and brings the button back.
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    id_progress_bar.visibility = View.GONE
                    id_cancel.visibility = View.VISIBLE
                }

            },
            {

                cancelError()

            }) {

            override fun getHeaders(): MutableMap<String, String> {

                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params

            }

            override fun getParams(): MutableMap<String, String> {

                val params: MutableMap<String, String> = HashMap()

                params["language"] = getString(R.string.language)
                // The order id is sent under both the Id and the order_Id keys.
                params["Id"] = orderID
                params["order_Id"] = orderID
                params["reason_Id"] = reasonID
                // The free text is read when Volley builds the body, not when the dialog is
                // confirmed.
                params["reason"] = id_reason_edit_text.text.toString()

                return params

            }

        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)

    }

    fun cancelError() {

        System.out.println("Error2")
        id_progress_bar.visibility = View.GONE
        id_cancel.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()

    }

    fun cancelSuccess(response: String) {

        val jsonObject = JSONObject(response)

        // Only the exact string "0" counts as success; any other value shows the server's message.
        if (jsonObject.getString("error") == "0") {

            val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
            alertDialog.setTitle(getString(R.string.canceled_alert))

            alertDialog.setPositiveButton(getString(R.string.ok)) { _, _ ->

                val intent = Intent(this, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Paths under Constants.BM_url go to BM_MainActivity instead, and SINGLE_TOP
                // together with CLEAR_TOP reuses a running instance rather than recreating it.
                if (this.intent.getStringExtra("Path")!!.startsWith(Constants.BM_url)) intent.setClass(this, BM_MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                startActivity(intent)

            }
            alertDialog.create().show()

        }
        else {

            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        }

        // Runs after either branch, so the button is restored whether the server accepted or
        // refused.
        id_progress_bar.visibility = View.GONE
        id_cancel.visibility = View.VISIBLE

    }

}
