/*
 * Shows the tracking screen for one service order. It reads the order id from the launching intent
 * and posts it, with the stored token, to the order endpoint. From the JSON reply it fills the
 * stage timeline, rating stars, quote or invoice link, cancel option and reason text. onCreate
 * runs setViews before setFragments and request, because both of those read the id and the
 * preferences that setViews sets. The edit button fetches preferred-time data, puts it in
 * Constants.jsonObject and opens the resend screen with the id, title and coordinates from the
 * last load.
 */
package com.alritro.wefix.SingleOrder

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
import androidx.fragment.app.FragmentManager
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Fragments.RateFragment
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class SingleOrderActivity : AppCompatActivity() {

    val fragmentManager = supportFragmentManager
    /**
     * Created once with the activity. The same instance is added, shown and hidden for the life of
     * the screen, and no new instance is made.
     */
    val rateFragment = RateFragment.newInstance()
    lateinit var preferences: SharedPreferences
    lateinit var id: String
    /**
     * True only while the rating fragment is shown. onBackPressed reads it to choose between
     * hiding the fragment and finishing the activity.
     */
    var isOpen = false
    /**
     * Holds the stage_number string from the last successful reply. It stays empty until then, so
     * setStage returns early and the final-row click does nothing.
     */
    var stage: String = ""
    var title: String = ""
    /**
     * Set only in requestSuccess and read in editSuccess, so these values come from the most
     * recent order load.
     */
    lateinit var latitude: String
    lateinit var longitude: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_single_order)

        // With the Arabic language resource, the back arrow is turned half a circle to point the
        // other way.
        if(getString(R.string.language) == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        }

        setViews()
        setButtons()
        setFragments()
        request()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back press only closes an open rating fragment. A second press finishes the
        // activity.
        if(isOpen) {
            isOpen = false
            fragmentManager.beginTransaction().hide(rateFragment).commit()
        }else {
            finish()
        }
    }

    fun setViews() {
        // The content and every optional section start hidden. Each one is shown only after the
        // reply decides it applies.
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.GONE

        preferences = getSharedPreferences("Preferences", MODE_PRIVATE)

        // The "ID" extra wins when it is present. Otherwise the id comes from the "orderid" extra,
        // defaulting to an empty string, and the intent must carry extras for the !! to pass.
        id = if(intent.getStringExtra("ID") == null) {
            intent.extras!!.getString("orderid", "")
        }else {
            val id = intent.getStringExtra("ID")!!
            // title is assigned only when the "ID" extra is present; an "orderid" launch keeps it
            // empty.
            title = intent.getStringExtra("Title")!!
            findViewById<TextView>(R.id.id_title_text_view).text = title
            id
        }

        findViewById<TextView>(R.id.id_order_id).text = "Order Tracking #$id"
    }

    fun setFragments() {
        // When the fragment asks to close, the order is reloaded so the screen picks up the new
        // stage after rating.
        rateFragment.close = {
            isOpen = false
            reload()
            fragmentManager.beginTransaction().hide(rateFragment).commit()
        }

        // The order id is copied in at setup. The provider id is filled in later by
        // requestSuccess, once the reply names the provider.
        rateFragment.orderID = id
        // Adding and hiding happen in one transaction, so the fragment exists in the container but
        // is never seen until the stage row is tapped.
        fragmentManager.beginTransaction().add(R.id.id_container_single_order, rateFragment).hide(rateFragment).commit()
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        findViewById<RelativeLayout>(R.id.id_stage_layout_10).setOnClickListener {
            // Only stage exactly "9" opens the rating. At "10" the row shows the rated text and
            // tapping does nothing.
            if(stage == "9") {
                isOpen = true
                fragmentManager.beginTransaction().show(rateFragment).commit()
            }
        }

        findViewById<TextView>(R.id.id_cancel).setOnClickListener {
            // The cancel screen receives the full endpoint path and the order id.
            val intent = Intent(this, CancelOrderActivity::class.java)
            intent.putExtra("Path", Constants.url + "cancel_order.php")
            intent.putExtra("ID", id)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.id_edit).setOnClickListener {
            // The button is swapped for a spinner. editSuccess, editError or the JSON-failure
            // branch swaps it back.
            findViewById<TextView>(R.id.id_edit).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_edit_progress_bar).visibility = View.VISIBLE
            edit()
        }
    }

    /**
     * Repeats the hiding done in setViews, shows the spinner and requests again. The rate
     * fragment's close callback uses it.
     */
    fun reload() {
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.GONE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
        request()
    }

    fun request() {
        // A missing token preference falls back to an empty string, which is sent as the
        // Authorization header.
        val token = preferences.getString("Token", "")
        val url = Constants.url + "get_order.php"
        val request: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                try {
                    // Malformed JSON shows the exception text and hides the spinner. Network
                    // failures go to connectionError instead.
                    requestSuccess(response)
                } catch (error: JSONException) {
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                }
            },
            {
                connectionError()
            }
        ) {
            // Volley calls these overrides when it sends the request. The params are sent as the
            // POST body, and the id is read at send time.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }

            override fun getParams(): Map<String, String?> {
                val params = HashMap<String, String?>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun connectionError() {
        println("Error2")
        // Only the spinner is hidden. The content stays hidden, so the screen shows just the
        // toast.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        // An "error" of "0" means success. Any other value shows the server's message, and in both
        // cases the spinner is hidden at the end.
        if(error == "0") {
            val message = jsonObject.getJSONObject("message")
            val order = message.getJSONObject("order")
            val provider = message.getJSONObject("provider")

            val url = order.getString("url")
            val completed = order.getString("completed")
            val orderSent = order.getString("order_sent")
            val stageNumber = order.getString("stage_number")
            // Stored before setStage, which parses it, and kept for the final-row click check.
            stage = stageNumber
            val reasonID = order.getString("reason_Id")
            val reason = order.getString("reason")
            val providerRate = order.getString("provider_rate")
            val doneAt = order.getString("done_at")
            val buildingManager = order.getString("building_manager")
            longitude = order.getString("google_longitude")
            latitude = order.getString("google_latitude")

            val providerID = provider.getString("Id")
            // Hands the provider id to the rating fragment so a rating applies to this provider.
            rateFragment.providerID = providerID

            findViewById<TextView>(R.id.id_date_text_view).text = doneAt
            findViewById<TextView>(R.id.id_quote).text = buildingManager

            // An empty provider_rate leaves the stars as they are. For a rate of "3", stars 1 to 3
            // are hidden and stars 4 and 5 stay visible.
            if (providerRate.isNotEmpty()) {
                val stars = arrayOf<ImageView>(
                    findViewById(R.id.id_star_1),
                    findViewById(R.id.id_star_2),
                    findViewById(R.id.id_star_3),
                    findViewById(R.id.id_star_4),
                    findViewById(R.id.id_star_5)
                )
                val rate = providerRate.toInt()
                for (index in 0..4) {
                    stars[index].visibility = if (index < rate) View.GONE else View.VISIBLE
                }
            }

            // An empty url leaves both quote and invoice hidden. Otherwise completed "1" shows the
            // invoice row and any other value shows the quote row, and both rows open the same
            // url.
            if(url.isNotEmpty()) {
                findViewById<TextView>(R.id.id_quote).setOnClickListener {
                    openURL(url)
                }
                findViewById<TextView>(R.id.id_invoice).setOnClickListener {
                    openURL(url)
                }

                if(completed == "1") {
                    findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.VISIBLE
                }else {
                    findViewById<RelativeLayout>(R.id.id_quote_layout).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.id_invoice_layout).visibility = View.GONE
                }
            }


            // The cancel row appears only for order_sent "1". Otherwise it stays hidden from
            // setViews or reload.
            if(orderSent == "1") {
                findViewById<RelativeLayout>(R.id.id_cancel_layout).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.id_details_6).text = getReason(reasonID, reason)

            // The timeline is styled before the scroll view is revealed, so the content first
            // appears already styled.
            setStage()
            findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.VISIBLE
        }else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    fun setStage() {
        // These rows are reset on every call so that a reload does not keep rows from an earlier
        // stage.
        findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_stage_layout_10).visibility = View.GONE

        val icon = arrayOf(
            findViewById<ImageView>(R.id.id_true_icon_1),
            findViewById<ImageView>(R.id.id_true_icon_2),
            findViewById(R.id.id_true_icon_3),
            findViewById(R.id.id_true_icon_4),
            findViewById(R.id.id_true_icon_5)
        )

        val title = arrayOf(
            findViewById<TextView>(R.id.id_title_1),
            findViewById<TextView>(R.id.id_title_2),
            findViewById(R.id.id_title_3),
            findViewById(R.id.id_title_4),
            findViewById(R.id.id_title_5)
        )

        val details = arrayOf(
            findViewById<TextView>(R.id.id_details_1),
            findViewById<TextView>(R.id.id_details_2),
            findViewById(R.id.id_details_3),
            findViewById(R.id.id_details_4),
            findViewById(R.id.id_details_5)
        )

        // An empty stage returns after the reset, leaving the five steps in their layout colors.
        if(stage.isEmpty()) {
            return
        }

        val stageNumber = stage.toInt()

        // Steps below the stage number are highlighted and the rest grayed. For example, stage "3"
        // highlights steps 1 to 3 and grays 4 and 5, while any stage of 5 or more highlights all
        // five.
        for(index in 0..4) {
            val stepIcon = icon[index]
            val stepTitle = title[index]
            val stepDetails = details[index]

            if(index < stageNumber) {
                stepIcon.setColorFilter(getColor(R.color.color_primary))
                stepTitle.setTextColor(getColor(R.color.dark_gray))
                stepDetails.setTextColor(getColor(R.color.green))
            }else {
                stepIcon.setColorFilter(getColor(R.color.light_gray))
                stepTitle.setTextColor(getColor(R.color.gray))
                stepDetails.setTextColor(getColor(R.color.gray))
            }
        }

        // Stages 6 and 7 each reveal their own row, and stage 8 highlights step 8. Stage 9 and
        // above also highlight step 8 and replace row 9 with row 10, and at exactly 10 that row
        // reads as rated.
        if(stageNumber == 6) {
            findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.VISIBLE
        }else if(stageNumber == 7) {
            findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.VISIBLE
        }else if(stageNumber == 8) {
            findViewById<ImageView>(R.id.id_true_icon_8).setColorFilter(getColor(R.color.color_primary))
            findViewById<TextView>(R.id.id_title_8).setTextColor(getColor(R.color.dark_gray))
            findViewById<TextView>(R.id.id_details_8).setTextColor(getColor(R.color.green))
        }else if(stageNumber >= 9) {
            findViewById<ImageView>(R.id.id_true_icon_8).setColorFilter(getColor(R.color.color_primary))
            findViewById<TextView>(R.id.id_title_8).setTextColor(getColor(R.color.dark_gray))
            findViewById<TextView>(R.id.id_details_8).setTextColor(getColor(R.color.green))

            findViewById<RelativeLayout>(R.id.id_stage_layout_9).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.id_stage_layout_10).visibility = View.VISIBLE

            if(stageNumber == 10) {
                findViewById<TextView>(R.id.id_details_10).text = getString(R.string.rated)
            }
        }
    }

    /**
     * Builds the cancellation-reason text. If reasonID matches an entry in Constants.getReasons(),
     * that entry's title is used, with the free-text reason on a second line when it is non-empty.
     * For example, a title "Late" and a reason "no show" give "Late\nno show". An unmatched id
     * returns the free text alone, which may be empty.
     */
    fun getReason(reasonID: String, reason: String): String {
        return if(Constants.getReasons().any { it.id == reasonID }) {
            // first cannot fail here, because the any() check above already found a match.
            val pickerClass = Constants.getReasons().first { it.id == reasonID }
            if(reason.isNotEmpty()) "${pickerClass.title}\n$reason" else pickerClass.title
        }else {
            reason
        }
    }

    /**
     * Uses the same token header and body as request, but against the preferred-time endpoint.
     */
    fun edit() {
        val token = preferences.getString("Token", "")
        val url = Constants.url + "get_preferred_time.php"
        val request: StringRequest = object : StringRequest(
            Method.POST, url,
            { response ->
                try {
                    editSuccess(response)
                } catch (error: JSONException) {
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.id_edit).visibility = View.VISIBLE
                    findViewById<ProgressBar>(R.id.id_edit_progress_bar).visibility = View.GONE
                }
            },
            {
                editError()
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }

            override fun getParams(): Map<String, String?> {
                val params = HashMap<String, String?>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun editError() {
        println("Error2")
        findViewById<TextView>(R.id.id_edit).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_edit_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun editSuccess(response: String) {
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        if(error == "0") {
            val message = jsonObject.getJSONObject("message")
            // The reply's message object is stored in the shared Constants.jsonObject before the
            // resend screen starts.
            Constants.jsonObject = message

            val intent = Intent(this, OrderResendActivity::class.java)
            intent.putExtra("ID", id)
            intent.putExtra("Title", title)
            intent.putExtra("Longitude", longitude)
            intent.putExtra("Latitude", latitude)
            startActivity(intent)
        }else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        // The edit button comes back whether the reply succeeded or not, so the user can try
        // again.
        findViewById<TextView>(R.id.id_edit).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_edit_progress_bar).visibility = View.GONE
    }

    fun openURL(url: String) {
        // Opens the url with whichever installed app handles a view intent for it.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try { startActivity(browserIntent) }
        catch (e: Exception) {  }
    }

}
