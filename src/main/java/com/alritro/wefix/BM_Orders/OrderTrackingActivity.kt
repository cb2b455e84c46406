/*
 * Shows the tracking status of one order and lets the user accept its quote or open the cancel
 * screen. onCreate applies the locale, then setViews reads the order id and preferences,
 * setButtons wires the taps, and request posts to get_order.php. requestSuccess fills the dates,
 * the quote or invoice link, the cancel section, the reason text and the stage rows, storing
 * stage_number in stage for setStage to read. setViews must run before request or accept, because
 * both read the lateinit preferences and id it assigns. Accepting posts to a separate endpoint
 * and, on success, reload hides everything and fetches the order again.
 */
package com.alritro.wefix.BM_Orders

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.R
import com.alritro.wefix.SingleOrder.CancelOrderActivity

import org.json.JSONException
import org.json.JSONObject

class OrderTrackingActivity : AppCompatActivity() {

    /**
     * Raw stage_number from the latest successful response; while it is empty setStage returns
     * before changing any stage colours.
     */
    var stage = ""
    lateinit var preferences: SharedPreferences
    /**
     * Assigned once in setViews and sent as order_Id by request, as Id by accept and as the ID
     * extra to CancelOrderActivity.
     */
    lateinit var id: String
    /**
     * Only assigned when the launch intent carries an ID extra, so reading it after an orderid
     * launch throws UninitializedPropertyAccessException.
     */
    lateinit var title: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_tracking)

        // Rotating the back arrow 180 degrees mirrors it for the right-to-left Arabic layout.
        if (getString(R.string.language) == "ar"){
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        // setViews has to come first since it initialises preferences and id, which request reads
        // straight away.
        setViews()
        setButtons()
        request()
    }


    fun setViews(){
        // Content sections stay hidden until a response arrives; requestSuccess reveals the scroll
        // view and only the sections the order data calls for.
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.GONE
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        // Two launch shapes are accepted: an ID extra, which must come with a Title extra or the
        // !! throws, or an orderid extra, which falls back to an empty id when the key is absent;
        // with no extras at all the !! throws.
        id = if (intent.getStringExtra("ID") == null){
            intent.extras!!.getString("orderid", "")
        }else{
            val id = intent.getStringExtra("ID")!!
            title = intent.getStringExtra("Title")!!
            findViewById<TextView>(R.id.id_title_text_view).text = title
            id
        }

        findViewById<TextView>(R.id.id_order_id).text = ("Order Tracking #" + id)
    }

    fun setButtons(){
        findViewById<ImageView>(R.id.id_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.id_cancel).setOnClickListener {
            val intent = Intent(this, CancelOrderActivity::class.java)
            // The cancel screen gets the endpoint path and order id as extras rather than building
            // them itself.
            intent.putExtra("Path", Constants.BM_url + "reject_invoice.php")
            intent.putExtra("ID", id)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.id_accept).setOnClickListener {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle("Are you sure you want to accept this order?")
            // The accept button is hidden and the spinner shown before the call, so a second tap
            // cannot send another accept while one is pending. acceptSuccess and acceptError restore both.
            builder.setPositiveButton(getString(R.string.yes)){ _: DialogInterface, _: Int ->
                findViewById<TextView>(R.id.id_accept).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_accept_progress_bar).visibility = View.VISIBLE
                accept()
            }
            builder.setNegativeButton(getString(R.string.no), null)
            val dialog: androidx.appcompat.app.AlertDialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Puts the screen back into the same hidden state setViews creates, plus the main spinner,
     * before fetching again; accept success uses this to show the updated stages.
     */
    fun reload(){
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.GONE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
        request()
    }

    fun request() {
        // Missing token defaults to an empty string, so the !! in getHeaders cannot throw and an
        // empty Authorization header is sent instead.
        val token = preferences.getString("Token", "")
        val url = Constants.BM_url + "get_order.php"
        // Volley sends the getParams map as a form-encoded POST body and delivers both callbacks
        // on the main thread, so they may touch views directly.
        val request: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                try {
                    requestSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                }
            },
            { connectionError() }) {
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Only the spinner is hidden here; the content sections remain hidden from setViews or reload.
     */
    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @SuppressLint("SetTextI18n")
    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val json = JSONObject(response)
        // The server flag is compared as the string "0"; any other value is treated as a failure
        // whose message text is toasted.
        val error = json.getString("error")
        if (error == "0") {
            // Every field is read with getString, so a missing key throws JSONException, which the
            // caller in request turns into a toast.
            val message = json.getJSONObject("message")
            val invoice = message.getString("invoice")
            val completed = message.getString("completed")
            val order_sent = message.getString("order_sent")
            stage = message.getString("stage_number")
            val reason_id = message.getString("reason_Id")
            val reason = message.getString("reason")
            val done_at = message.getString("done_at")

            findViewById<TextView>(R.id.id_date_text_view).text = done_at
            findViewById<TextView>(R.id.id_details_9).text = ("Customer signed on $done_at")

            // Quote and invoice open the same URL; completed "1" shows the invoice section, any
            // other value shows the quote section, and an empty invoice leaves both hidden.
            if (invoice.isNotEmpty()){
                findViewById<TextView>(R.id.id_quote).setOnClickListener { openURL(invoice) }
                findViewById<TextView>(R.id.id_invoice).setOnClickListener { openURL(invoice) }
                if (completed == "1"){
                    findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.VISIBLE
                }else{
                    findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
                }
            }

            // The cancel section is only ever made visible here, never hidden, so it relies on
            // setViews or reload having hidden it first.
            if (order_sent == "1"){
                findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.id_details_6).text = getReason(reason_id, reason)
            setStage()
            findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.VISIBLE
        } else {
            val message = json.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // Reached on both the success and server-error branches, but not when parsing threw.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    /**
     * stage must be empty or an integer string, as toInt throws NumberFormatException otherwise.
     * For stage "3", rows 1 to 3 get the primary, dark gray and green colours and rows 4 and 5
     * turn gray.
     */
    fun setStage(){
        findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.GONE

        var icons: Array<ImageView> = arrayOf(findViewById(R.id.id_true_icon_1), findViewById(R.id.id_true_icon_2),
            findViewById(R.id.id_true_icon_3), findViewById(R.id.id_true_icon_4), findViewById(R.id.id_true_icon_5))
        var titles: Array<TextView> = arrayOf(findViewById(R.id.id_title_1), findViewById(R.id.id_title_2),
            findViewById(R.id.id_title_3), findViewById(R.id.id_title_4), findViewById(R.id.id_title_5))
        var details: Array<TextView> = arrayOf(findViewById(R.id.id_details_1), findViewById(R.id.id_details_2),
            findViewById(R.id.id_details_3), findViewById(R.id.id_details_4), findViewById(R.id.id_details_5))
        if (stage == ""){
            return
        }
        val max = stage.toInt()

        // Highlight the first five stages up to the current one
        for (i in 0..4){
            val icon = icons[i]
            val title = titles[i]
            val detail = details[i]
            if (i < max){
                icon.setColorFilter(getColor(R.color.color_primary))
                title.setTextColor(getColor(R.color.dark_gray))
                detail.setTextColor(getColor(R.color.green))
            }else{
                icon.setColorFilter(getColor(R.color.light_gray))
                title.setTextColor(getColor(R.color.gray))
                detail.setTextColor(getColor(R.color.gray))
            }
        }

        // Beyond the loop, 6 and 7 each reveal their own optional row, 8 colours row 8, and 9 or
        // more colour rows 8 and 9; values of 5 or below change nothing further.
        if (max == 6){
            findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.VISIBLE
        }else if (max == 7){
            findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.VISIBLE
        }else if (max == 8){
            findViewById<ImageView>(R.id.id_true_icon_8).setColorFilter(getColor(R.color.color_primary))
            findViewById<TextView>(R.id.id_title_8).setTextColor(getColor(R.color.dark_gray))
            findViewById<TextView>(R.id.id_details_8).setTextColor(getColor(R.color.green))
        }else if (max >= 9){
            findViewById<ImageView>(R.id.id_true_icon_8).setColorFilter(getColor(R.color.color_primary))
            findViewById<TextView>(R.id.id_title_8).setTextColor(getColor(R.color.dark_gray))
            findViewById<TextView>(R.id.id_details_8).setTextColor(getColor(R.color.green))
            findViewById<ImageView>(R.id.id_true_icon_9).setColorFilter(getColor(R.color.color_primary))
            findViewById<TextView>(R.id.id_title_9).setTextColor(getColor(R.color.dark_gray))
            findViewById<TextView>(R.id.id_details_9).setTextColor(getColor(R.color.green))
        }
    }

    /**
     * Looks the id up in Constants.getReasons, taking the first entry whose id matches. A matching
     * title "Late" with reason "traffic" gives "Late\ntraffic", a match with empty reason gives
     * just "Late", and no match returns the free-text reason alone.
     */
    fun getReason(reasonID: String, reason: String): String{
        return if (Constants.getReasons().any{it.id == reasonID}){
            val reasonText = Constants.getReasons().first{it.id == reasonID}.title
            if (reason.isNotEmpty()){
                "$reasonText\n$reason"
            }else{
                reasonText
            }
        }else{
            reason
        }

    }

    /**
     * Posts the order id under the key Id, not order_Id as request does, using the same stored
     * token header.
     */
    fun accept() {
        val token = preferences.getString("Token", "")
        val url = Constants.BM_url + "accpet_invoice.php"
        val request: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                try {
                    acceptSuccess(response)
                } catch (e: JSONException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    // Parse failures restore the accept button and hide its spinner just as
                    // acceptError does, so the user can try again.
                    findViewById<ProgressBar>(R.id.id_accept_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_accept).visibility = View.VISIBLE
                }
            },
            { acceptError() }) {
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["language"] = getString(R.string.language)
                params["Id"] = id
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun acceptError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_accept_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_accept).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @SuppressLint("SetTextI18n")
    @Throws(JSONException::class)
    fun acceptSuccess(response: String) {
        val json = JSONObject(response)
        val error = json.getString("error")
        if (error == "0") {
            // A successful accept refreshes the whole screen from the server instead of updating
            // views locally.
            reload()
        } else {
            val message = json.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // Runs after both outcomes; reload is asynchronous, so the button comes back before the
        // refreshed order data arrives.
        findViewById<TextView>(R.id.id_accept).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_accept_progress_bar).visibility = View.GONE
    }

    /**
     * Any exception from starting the viewer, such as no installed app able to handle the URI, is
     * caught and ignored, so the tap simply does nothing.
     */
    fun openURL(url: String) {
        val launchBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(launchBrowser)
        } catch (e: Exception) {
        }
    }
}
