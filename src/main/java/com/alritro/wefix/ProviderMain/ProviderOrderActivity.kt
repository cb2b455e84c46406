/*
 * Shows one service order to the provider, filled from a POST request to the server, and lets the
 * provider move the order through its stages. onCreate calls setViews, which reads the "ID" extra
 * into id, and then request, whose response goes to requestSuccess. That method stores invoiceURL,
 * canEditInvoice, stage, reasonID and reason in fields that invoice and the stage click listeners
 * read later. setStage1 colours eight stage tiles, and setCliclLostener gives click handlers only
 * to the tiles that fit the current stage number. A confirmed stage change is posted by
 * updateStage; on success stageSuccess calls reload, which hides the content and repeats request
 * so the screen is redrawn from fresh server data.
 */
package com.alritro.wefix.ProviderMain

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso
import com.alritro.wefix.Adapters.RequirementsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.R

import org.json.JSONException
import org.json.JSONObject

class ProviderOrderActivity : AppCompatActivity() {

    /**
     * Order id taken from the "ID" intent extra in setViews; request, updateStage, save and the
     * invoice screen all read it, so setViews must run first.
     */
    lateinit var id:String
    /**
     * True while the photo viewer is shown, so close hides the viewer on the first back press and
     * finishes only on the next one.
     */
    var isOpen = false

    /**
     * Holds order_stage from the last successful response and is passed as the "Stage" extra to
     * the invoice screen; it stays unset until a response succeeds.
     */
    lateinit var stage:String
    /**
     * An empty value means there is no quotation to view, and invoice builds a different menu for
     * that case.
     */
    var invoiceURL = ""

    /**
     * reasonID and reason come from the response and are read by getReason when the stage 6 tile
     * is tapped.
     */
    var reasonID = ""
    var reason = ""

    /**
     * True only when the server's can_edit field equals "1"; it decides whether invoice offers
     * "Edit Quotation".
     */
    var canEditInvoice: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is applied before the layout is inflated, so the inflated views use strings
        // in the chosen language.
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_order)
        // In Arabic the back arrow is turned 180 degrees to point the right way in a right-to-left
        // layout.
        if (getString(R.string.language) == "ar"){
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        }
        // setViews must come before request, because request's params read id, which setViews
        // assigns.
        setViews()
        request()
    }

    /**
     * Back presses go through close, so an open photo viewer is closed before the screen is left.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close()
    }

    fun setViews() {

        // Empties the shared Constants.productsArray each time this screen is created.
        Constants.productsArray.clear()
        // The content stays hidden until requestSuccess has filled every field and shows the
        // scroll view.
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<LinearLayout>(R.id.id_decision_linear_layout).visibility = View.GONE

        // The !! throws if the launching intent has no "ID" extra.
        id = intent.getStringExtra("ID")!!

        findViewById<ImageView>(R.id.id_back).setOnClickListener { close() }
        // Shows the image viewer and its save button, and sets isOpen so that close hides them
        // again.
        findViewById<TextView>(R.id.id_view_photo).setOnClickListener {
            findViewById<ScrollView>(R.id.id_images_scroll_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
            isOpen = true
        }
    }

    /**
     * Two-step back: with the viewer open it only hides the viewer and clears isOpen, otherwise it
     * finishes the activity.
     */
    fun close(){
        if (isOpen){
            findViewById<ScrollView>(R.id.id_images_scroll_view).visibility = View.GONE
            findViewById<TextView>(R.id.id_save).visibility = View.GONE
            isOpen = false
        }else{
            finish()
        }
    }

    /**
     * Posts the language and order id to get_order.php on the shared Singleton queue. A
     * JSONException while parsing the response is shown as a toast with the exception text, and
     * network errors go to connectionError.
     */
    fun request() {
        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // A missing token gives an empty string, not null, so the !! in getHeaders does not fail
        // on this default.
        val token = sharedPreferences.getString( "Token", "")
        val url = Constants.provider + "get_order.php"

        val stringRequest = object: StringRequest(Method.POST, url, { response ->

            try {
                requestSuccess(response)
            }catch (e: JSONException){
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            } }, { connectionError() }) {

            // The stored token is sent as the raw Authorization header value, with no scheme
            // prefix added.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }

            // Volley sends these values form-encoded in the POST body; order_Id is the id read
            // from the intent.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Hides the progress bar so the spinner stops; the order content stays hidden because no data
     * arrived.
     */
    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * The server reports success with "error" equal to "0"; any other value shows its "message"
     * text. If a key is missing, getString throws, the exception reaches request's catch, and the
     * progress hiding at the end of this method is not reached.
     */
    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val jsonResponse = JSONObject(response)
        if (jsonResponse.getString("error") == "0"){
            val message = jsonResponse.getJSONObject("message")

            /** Client Info  */
            val fullName = message.getString("name")
            val phone = message.getString("phone")
            val email = message.getString("email")

            /** Order Info  */

            val country = message.getString("country_name")
            val city = message.getString("city_name")
            val buildingNumber = message.getString("building_number")
            val unitNumber = message.getString("unit_number")
            val latitude = message.getString("google_latitude")
            val longitude = message.getString("google_longitude")
            val category = message.getString("category_name")
            val preferredTime = message.getString("preferred_time")
            val preferredDate = message.getString("preferred_date")

            val image1 = message.getString("image_1")
            val image2 = message.getString("image_2")
            val image3 = message.getString("image_3")

            val description = message.getString("description")
            val promo = message.getString("promo")
            val paymentMethod = message.getString("payment_method")
            val landlordName = message.getString("landlord_name")
            val invoice = message.getString("invoice")
            // Saved in a field so invoice can decide between its menu variants after this method
            // returns.
            invoiceURL = invoice
            /**  Stages  */
            val stages = message.getJSONArray("stages")
            // The stages array is written to the shared Constants.array.
            Constants.array = stages
            /** Answers  */
            val answers = message.getJSONArray("answers")

            val color = message.getString("color")
            // Stored for invoice; any value other than "1" leaves editing off.
            canEditInvoice = message.getString("can_edit") == "1"
            stage = message.getString("order_stage")
            val stageNumber = message.getString("stage_number")
            reasonID = message.getString("reason_Id")
            reason = message.getString("reason")

            /** Load data to views */
            setStage1(stageNumber)
            // The colour code picks the background of the stage label; a code outside 1 to 8
            // leaves the background as it already was.
            if (color == "1") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.green))

            } else if (color == "2") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.orange))

            } else if (color == "3") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.dark_gray))

            } else if (color == "4") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.red))

            } else if (color == "5") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.brown))

            } else if (color == "6") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.blue))

            }else if (color == "7") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.ocean))

            }else if (color == "8") {
                findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.purple))

            }
            findViewById<TextView>(R.id.id_order_stage).text = stage
            findViewById<TextView>(R.id.id_name).text = fullName
            findViewById<TextView>(R.id.id_unit).text = unitNumber
            findViewById<TextView>(R.id.id_building).text = buildingNumber
            findViewById<TextView>(R.id.id_country).text = country
            findViewById<TextView>(R.id.id_city).text = city
            findViewById<TextView>(R.id.id_payment).text = paymentMethod
            // fill shows "---" in place of an empty landlord name, and the same for an empty promo
            // below.
            findViewById<TextView>(R.id.id_landlord).text = fill(landlordName)
            findViewById<TextView>(R.id.id_date).text = preferredDate
            findViewById<TextView>(R.id.id_time).text = preferredTime
            findViewById<TextView>(R.id.id_category).text = category
            findViewById<TextView>(R.id.id_promo).text = fill(promo)
            findViewById<TextView>(R.id.id_description).text = description

            // The call row is hidden when there is no phone; otherwise tapping it passes the
            // number to call, which adds a "+" prefix.
            if (phone.isEmpty()){
                findViewById<RelativeLayout>(R.id.id_call_layout).visibility = View.GONE
            }else{
                findViewById<RelativeLayout>(R.id.id_call_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_call_layout).setOnClickListener {
                    call(phone)
                }
            }

            // Tapping the email row copies the address to the clipboard and confirms with a toast.
            if (email.isEmpty()){
                findViewById<RelativeLayout>(R.id.id_email_layout).visibility = View.GONE
            }else{
                findViewById<RelativeLayout>(R.id.id_email_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_email_layout).setOnClickListener {
                    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Email", email)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Email Copied", Toast.LENGTH_SHORT).show()
                }
            }

            // Builds a Google Maps place link from the raw coordinate strings, for example "24.7"
            // and "46.6" give ".../place/24.7,46.6".
            findViewById<TextView>(R.id.id_location).setOnClickListener {
                openURL("https://www.google.com/maps/place/$latitude,$longitude")
            }

            // The photo link is hidden only when all three image paths are empty; otherwise each
            // path is appended to Constants.provider and loaded by Picasso.
            if (image1.isEmpty() && image2.isEmpty() && image3.isEmpty()){
                findViewById<TextView>(R.id.id_view_photo).visibility = View.GONE
            }else{
                Picasso.get().load(Constants.provider + image1).into(
                    findViewById<ImageView>(R.id.id_image_view_1))
                Picasso.get().load(Constants.provider + image2).into(
                    findViewById<ImageView>(R.id.id_image_view_2))
                Picasso.get().load(Constants.provider + image3).into(
                    findViewById<ImageView>(R.id.id_image_view_3))
                // Saves each of the three images whose ImageView currently has a drawable and
                // skips those with none.
                findViewById<TextView>(R.id.id_save).setOnClickListener {
                    val drawableImage1 = findViewById<ImageView>(R.id.id_image_view_1).drawable
                    val drawableImage2 = findViewById<ImageView>(R.id.id_image_view_2).drawable
                    val drawableImage3 = findViewById<ImageView>(R.id.id_image_view_3).drawable
                    if (drawableImage1 != null) {
                        save(drawableImage1.toBitmap())
                    }
                    if (drawableImage2 != null) {
                        save(drawableImage2.toBitmap())
                    }
                    if (drawableImage3 != null) {
                        save(drawableImage3.toBitmap())
                    }
                }
            }

            // Each answers element is cast to JSONObject and becomes a question/answer pair for
            // the requirements list.
            val pickerClasses = ArrayList<PickerClass>()
            for (i in 0 until answers.length()) {
                val json = answers[i] as JSONObject
                val question = json.getString("question")
                val answer = json.getString("answer")
                pickerClasses.add(PickerClass(question, answer))
            }

            val requirementsAdapter = RequirementsAdapter(pickerClasses)
            val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.id_recycler_view).adapter = requirementsAdapter
            // The content is made visible only after every field and the list are filled.
            findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.VISIBLE

        }else {
            val message = jsonResponse.getString( "message" )
            Toast.makeText(this,  message, Toast.LENGTH_LONG).show()
        }
        // Runs after both the success and the server-error branch, so the spinner stops either
        // way.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    /**
     * Colours the eight stage tiles from the stage number. Tiles before the current one get the
     * plain style, the current one orange, and later ones light gray. For example, "3" styles
     * tiles 1 and 2 plain, tile 3 orange and tiles 4 to 8 gray. Stages 6 and 7 replace tile 5 with
     * tile 6 or 7 drawn in red.
     */
    fun setStage1(stage: String){
        // Tiles 6 and 7 are hidden again on every load; they appear only when the stage is 6 or 7.
        findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.GONE

        val stages = arrayOf<RelativeLayout>(findViewById(R.id.id_stage_layout_1),findViewById(R.id.id_stage_layout_2),findViewById(R.id.id_stage_layout_3),findViewById(R.id.id_stage_layout_4),findViewById(R.id.id_stage_layout_5),findViewById(R.id.id_stage_layout_6),findViewById(R.id.id_stage_layout_7),findViewById(R.id.id_stage_layout_8))
        // Removes old listeners so that after a reload no tile keeps the handler of an earlier
        // stage.
        stages.forEach { it.setOnClickListener(null) }

        if (stage.isEmpty()) {
            for (i in 0..7) {
                stages[i].setBackgroundResource(R.drawable.view_drawable_button_light_gray)
            }
            // Returns before setCliclLostener, so with no stage number no tile reacts to taps.
            return
        } else {
            val stage1 = stage.toInt()
            for (i in 0..7) {
                if (i < stage1 - 1) {
                    stages[i].setBackgroundResource(R.drawable.view_drawable_button)
                } else if (i == stage1 - 1) {
                    stages[i].setBackgroundResource(R.drawable.view_drawable_button_orange)
                } else {
                    stages[i].setBackgroundResource(R.drawable.view_drawable_button_light_gray)
                }
            }
            // Stage 7 example: tiles 1 to 6 get the plain style, tile 7 (index 6) is first set to
            // orange and then to red, tile 5 is hidden and tile 6 stays hidden.
            if (stage1 == 7) {
                findViewById<RelativeLayout>(R.id.id_stage_layout_5).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_stage_layout_7).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_stage_layout_7).setBackgroundResource(R.drawable.view_drawable_button_red)

            } else if (stage1 == 6) {
                findViewById<RelativeLayout>(R.id.id_stage_layout_5).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.id_stage_layout_6).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_stage_layout_6).setBackgroundResource(R.drawable.view_drawable_button_red)

            }
        }
        setCliclLostener(stage)
    }

    /**
     * For stages "1" to "3" only that stage's own tile gets a handler, and the method returns. Any
     * other value arms tile 4 for the quotation menu, and also tile 5, 6 or 8 for stages "5", "6"
     * or "8"; stages "4" and "7" arm only tile 4.
     */
    fun setCliclLostener(stageID: String) {

        when(stageID){
            "1" -> {
                findViewById<RelativeLayout>(R.id.id_stage_layout_1).setOnClickListener {
                    showAcceptRejectAlert()
                }
                return
            }
            "2" -> {
                findViewById<RelativeLayout>(R.id.id_stage_layout_2).setOnClickListener {
                    // The second argument is the stage value that updateStage posts if the
                    // provider answers yes.
                    showAlert("Are You heading to the site right now?","Route")
                }
                return
            }
            "3" -> {
                findViewById<RelativeLayout>(R.id.id_stage_layout_3).setOnClickListener {
                    showAlert("Are you Sure did you reach the client Site?","On Site")
                }
                return
            }
        }

        findViewById<RelativeLayout>(R.id.id_stage_layout_4).setOnClickListener {
            invoice()
        }

        when(stageID){
            "5" -> {
                findViewById<RelativeLayout>(R.id.id_stage_layout_5).setOnClickListener {
                    // Information only: this overload shows an OK dialog and posts nothing.
                    showAlert("Waiting for client's response")
                }
            }
            "6" -> {
                findViewById<RelativeLayout>(R.id.id_stage_layout_6).setOnClickListener {
                    // Shows the client's reason built by getReason from the fields that
                    // requestSuccess stored.
                    showAlert(getReason(reasonID, reason))
                }
            }

            "8"->{
                findViewById<RelativeLayout>(R.id.id_stage_layout_8).setOnClickListener {
                    showAlert("Are you sure the works have been done and you have full responsibility to proceed it?","Completed")
                }
            }
        }

    }

    /**
     * "Accept Order" posts "Assigned" and "Reject Order" posts "Rejected". The spinner is shown
     * before the request and is hidden again by stageError or by the server-error branch of
     * stageSuccess.
     */
    fun showAcceptRejectAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure do you want process this order and done the work at required date and time?")
        builder.setNegativeButton(getString(R.string.cancel), null)
        val options = arrayOf("Accept Order", "Reject Order")
        builder.setItems(options) { _: DialogInterface?, which: Int ->
            when (which) {
                0 -> {
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                    updateStage("Assigned")
                }
                1 -> {
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                    updateStage("Rejected")
                }
            }
        }
        builder.show()
    }

    /**
     * Confirmation dialog: "yes" shows the spinner and posts stageID through updateStage; "no"
     * only closes the dialog.
     */
    fun showAlert(message: String, stageID: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(getString(R.string.yes)){ _: DialogInterface?, _: Int ->
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            updateStage(stageID)
        }
        alertDialog.setNegativeButton(getString(R.string.no), null)
        alertDialog.create().show()
    }

    /**
     * Message-only dialog whose OK button just closes it, with no stage change.
     */
    fun showAlert(message: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setMessage(message)
        alertDialog.setPositiveButton(getString(R.string.ok), null)
        alertDialog.create().show()
    }

    fun getReason(reasonID: String, reason: String): String {
        var text = ""

        // The reason ID is looked up by id in Constants.reasons, and its title label is
        // shown above the client's free text. For example, an ID matching an entry labelled "L"
        // with reason "R" gives "Client Advise:\nL\nR". An unmatched ID shows only the free text.
        text = if (Constants.getReasons().any { it.id == reasonID }) {
            val label = Constants.getReasons().first { it.id == reasonID }.title

            if (reason.isNotEmpty()) {
                "$label\n$reason"
            } else {
                label
            }
        } else {
            reason
        }

        text = "Client Advise:\n$text"
        return text
    }

    /**
     * Without storage write permission it asks for it with request code 100 and returns without
     * saving this bitmap. Each image in the save loop can trigger its own request. Otherwise the
     * bitmap goes into the gallery titled "Wefix", with the order id as its description.
     */
    fun save(bitmap: Bitmap){
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            return
        }
        MediaStore.Images.Media.insertImage(contentResolver, bitmap, "Wefix", id)
        Toast.makeText(this, "Image saved to gallery", Toast.LENGTH_LONG).show()
    }

    /**
     * Returns the string unchanged unless it is empty, in which case it returns "---".
     */
    fun fill(string: String): String{
        var text1 = string

        if (text1.isEmpty()){
            text1 = "---"
        }
        return text1
    }

    /**
     * Menu by state: with no URL and editing allowed it offers only Edit; with no URL and no
     * editing the tap does nothing; with a URL it offers Edit and View, or only View when editing
     * is off. Before the invoice screen opens, Constants.reload is set to this screen's reload so
     * that screen can refresh this order.
     */
    fun invoice() {
        if (invoiceURL.isEmpty()) {
            if (canEditInvoice) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select an Option")
                builder.setNegativeButton("Cancel", null)
                val options = arrayOf("Edit Quotation")
                builder.setItems(options) { _: DialogInterface?, _: Int ->
                    Constants.reload = { reload() }
                    val intent = Intent(this, ProviderInvoiceActivity::class.java)
                    intent.putExtra("ID", id)
                    intent.putExtra("Stage", stage)
                    startActivity(intent)
                }
                builder.show()
            }
        }
        else {
            if (canEditInvoice) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select an Option")
                builder.setNegativeButton("Cancel", null)
                val options = arrayOf("Edit Quotation", "View Quotation")
                builder.setItems(options) { _: DialogInterface?, which: Int ->
                    when (which) {
                        0 -> {
                            Constants.reload = { reload() }
                            val intent = Intent(this, ProviderInvoiceActivity::class.java)
                            intent.putExtra("ID", id)
                            intent.putExtra("Stage", stage)
                            startActivity(intent)
                        }
                        1 -> {
                            // The quotation is opened as a URL through openURL, with no in-app
                            // viewer.
                            openURL(invoiceURL)
                        }
                    }
                }
                builder.show()
        }
            else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Select an Option")
                builder.setNegativeButton("Cancel", null)
                val options = arrayOf("View Quotation")
                builder.setItems(options) { _: DialogInterface?, _: Int ->
                    openURL(invoiceURL)
                }
                builder.show()
            }
        }
    }

    /**
     * Any exception from starting the view intent, such as having no app to handle the URL, is
     * caught and ignored.
     */
    fun openURL(url: String){
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try { startActivity(browserIntent)
        } catch (ignored: Exception) { }
    }

    /**
     * Needs CALL_PHONE; if it is not granted, it asks with request code 42 and returns, so the row
     * must be tapped again. The number gets a "+" prefix, so "123" dials "tel:+123".
     */
    fun call(phone: String){
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                42
            )
            return
        }
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+$phone"))
        try {
            startActivity(intent)
        } catch (ignored:Exception) { }
    }

    /**
     * Posts the order id and the new stage value to update_stage.php, with the same token header
     * and language as request; network errors go to stageError.
     */
    fun updateStage( stage: String) {
        val sharedPreferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString( "Token", "")
        val url = Constants.provider + "update_stage.php"

        val stringRequest = object: StringRequest(Method.POST, url, { response ->

            try {
                stageSuccess(response)
            }catch (e: JSONException){
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            } }, { stageError(stage) }) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["Id"] = id
                params["stage"] = stage
                return params
            }
        }

        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Hides the spinner and shows the generic error toast; the current screen content stays as it
     * was.
     */
    fun stageError(stage: String) {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    /**
     * On success it refetches this order through reload and calls the shared
     * Constants.reloadOrders, while the spinner stays visible until request finishes. On a server
     * error it shows the message and hides the spinner.
     */
    @Throws(JSONException::class)
    fun stageSuccess(response: String) {
        val jsonResponse = JSONObject(response)
        if (jsonResponse.getString("error") == "0"){
            reload()
            Constants.reloadOrders()
        }else {
            val message = jsonResponse.getString( "message" )
            Toast.makeText(this,  message, Toast.LENGTH_LONG).show()
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        }
    }

    /**
     * Hides the content and shows the spinner before re-requesting, so the old stage stays hidden
     * until requestSuccess redraws the screen.
     */
    fun reload(){
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
        request()
    }
}
