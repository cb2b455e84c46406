/*
 * Shows a summary of a service order built from intent extras and shared Constants state, then
 * sends it as a multipart POST when Send is tapped. onCreate sets the locale and layout, then
 * setViews stores the extras in the fields and fills the labels, and setButtons wires the two
 * buttons. upload gathers question answers, the stored token, up to three images and the form
 * fields into one request queued through Singleton. A parsed reply goes to success, which opens
 * OrderSentActivity when the error flag is "0" or otherwise shows the server message. A failed
 * request goes to connectionError, and both paths bring the Send button back.
 */
package com.alritro.wefix.SendOrder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.FileDataPart
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Classes.VolleyFileUploadRequest
import com.alritro.wefix.R

import java.io.ByteArrayOutputStream

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_confirm_order.*

import org.json.JSONException
import org.json.JSONObject

class OrderConfirmActivity : AppCompatActivity() {

    /**
     * These fields are assigned only in setViews, and the getParams override reads them, so
     * setViews must run before upload or reading them throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    lateinit var title: String
    lateinit var description:String
    lateinit var latitude:String
    lateinit var longitude:String
    lateinit var building:String
    lateinit var unit:String
    lateinit var date: String
    lateinit var time: String
    lateinit var timeID:String
    lateinit var promo: String
    lateinit var paymentID:String
    lateinit var payment: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)
        setContentView(R.layout.activity_confirm_order)
        // When the language resource is "ar", the back arrow is turned 180 degrees so it points
        // the other way.
        if (getString(R.string.language) == "ar" ) {
            id_back.rotation = 180F
        }
        setViews()
        setButtons()
    }

    fun setViews() {
        // Each extra is forced non-null, so a caller that leaves out any of these thirteen keys
        // crashes the screen here.
        id = intent.getStringExtra("ID")!!
        title = intent.getStringExtra("Title")!!
        description = intent.getStringExtra("Description")!!
        latitude = intent.getStringExtra("Latitude")!!
        longitude = intent.getStringExtra("Longitude")!!
        building = intent.getStringExtra("Building")!!
        unit = intent.getStringExtra("Unit")!!
        date = intent.getStringExtra("Date")!!
        timeID = intent.getStringExtra("TimeID")!!
        time = intent.getStringExtra("Time")!!
        promo = intent.getStringExtra("Promo")!!
        paymentID = intent.getStringExtra("PaymentID")!!
        payment = intent.getStringExtra("Payment")!!

        id_title_text_view.text = title
        id_unit_text_view.text = unit
        id_building_text_view.text = building
        id_date_text_view.text = date
        id_time_text_view.text = time

        id_service_text_view.text = title
        // fill changes only what is displayed; getParams still sends the raw description and
        // promo, even when they are empty.
        id_details_text_view.text = fill(description)
        id_payment_text_view.text = payment
        id_promo_text_view.text = fill(promo)

        if (Constants.selectedProvider != null) {
            val c = Constants.selectedProvider?:return

            id_provider_text_view.text = c.provider
            // setRating may show id_linear_layout again or hide it, depending on whether the rate
            // string is empty.
            setRating(c.rate)
        } else {

            id_provider_text_view.text = "---"
            id_linear_layout.visibility = GONE
        }

    }

    /**
     * An empty rate hides the star row and shows the no-rating label. Otherwise the rate is parsed
     * with toInt, which throws NumberFormatException on non-digit text, and star i is hidden when
     * i is less than the value. For example, "3" hides stars 1 to 3 and shows 4 and 5, "0" shows
     * all five, and anything above 5 hides all of them.
     */
    fun setRating(rate: String) {

        val imagesArray : Array<ImageView> = arrayOf(id_star_1, id_star_2, id_star_3, id_star_4, id_star_5)

        if (rate.isNotEmpty()) {

            id_no_rating.visibility= GONE
            id_linear_layout.visibility = VISIBLE

            val r = rate.toInt()

            for (i in 0..4) {
                if ( i < r) {
                    imagesArray[i].visibility = GONE
                } else {
                    imagesArray[i].visibility = VISIBLE
                }
            }
        } else {

            id_no_rating.visibility= VISIBLE
            id_linear_layout.visibility = GONE

        }
    }

    fun setButtons() {
        id_back.setOnClickListener { finish() }

        id_send.setOnClickListener {

            // Send stays hidden until a reply or an error arrives, which stops a second order
            // being posted by a repeated tap; every response path shows it again.
            id_send.visibility = GONE
            id_progress_bar.visibility = VISIBLE

            upload()


        }
    }

    fun upload() {

        val sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // If no token is stored, an empty Authorization header is sent.
        val token = sharedPref.getString("Token", "")!!
        val url: String = Constants.url + "order.php"



        // Answers are collected once per upload call, so they reflect Constants.questionsArray at
        // the moment Send is pressed.
        val questionAnswerArray = arrayListOf<JSONObject>()
        for (q in Constants.questionsArray) {

            val obj = JSONObject()
            obj.put("question_id", q.questionID)
            obj.put("answer_id", q.answerID)
            obj.put("text", q.text)
            questionAnswerArray.add(obj)


        }


        // The body is decoded as UTF-8 and parsed in success; malformed JSON or a missing key ends
        // in the catch below.
        val responseListener = Response.Listener<NetworkResponse> { response ->
            try {

                success(String(response.data , Charsets.UTF_8))


            } catch (e: JSONException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                id_progress_bar.visibility = GONE
                id_send.visibility = VISIBLE
            }
        }

        val errorListener = Response.ErrorListener {
            connectionError()
        }

        // The overrides read the activity fields, Constants and questionAnswerArray when the
        // request calls them, not when this object is created.
        val uploadRequest = object : VolleyFileUploadRequest(Method.POST, url, responseListener, errorListener) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token
                return headers
            }

            // Each bitmap that is not null is compressed to JPEG at quality 90 and sent under
            // image_1, image_2 or image_3. Null bitmaps are skipped, so zero to three file parts
            // are sent.
            override fun getByteData(): MutableMap<String, FileDataPart> {
                val params = HashMap<String, FileDataPart>()

                if (Constants.bitmap1 != null) {
                    val stream1 = ByteArrayOutputStream()
                    Constants.bitmap1!!.compress(Bitmap.CompressFormat.JPEG, 90, stream1)
                    val imageByteArray1: ByteArray = stream1.toByteArray()
                    params["image_1"] = FileDataPart("image_1.jpeg", imageByteArray1, "jpeg")
                }

                if (Constants.bitmap2 != null) {
                    val stream2 = ByteArrayOutputStream()
                    Constants.bitmap2!!.compress(Bitmap.CompressFormat.JPEG, 90, stream2)
                    val imageByteArray2 : ByteArray = stream2.toByteArray()
                    params["image_2"] = FileDataPart("image_2.jpeg", imageByteArray2, "jpeg")
                }

                if (Constants.bitmap3 != null) {
                    val stream3 = ByteArrayOutputStream()
                    Constants.bitmap3!!.compress(Bitmap.CompressFormat.JPEG, 90, stream3)
                    val imageByteArray3: ByteArray = stream3.toByteArray()
                    params["image_3"] = FileDataPart("image_3.jpeg", imageByteArray3, "jpeg")
                }

                return params
            }

            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["category_Id"] = id
                params["google_latitude"] = latitude
                params["google_longitude"] = longitude
                params["description"] = description
                params["building_number"] = building
                params["unit_number"] = unit
                params["preferred_time"] = timeID
                // Sent as an empty string when no provider has been selected.
                params["provider_Id"] = getProviderID()
                params["preferred_date"] = date
                params["promo"] = promo
                params["payment_method"] = paymentID
                // The list's toString joins the JSONObjects inside brackets, so this gives JSON
                // array text, such as "[]" when there are no questions.
                params["answers"] = questionAnswerArray.toString()


                return params
            }
        }


        Singleton.getInstance(this).addToRequestQueue(uploadRequest)
    }

    /**
     * The second null check repeats the first and also returns "" when no provider is selected.
     */
    fun getProviderID(): String {

        if ( Constants.selectedProvider == null ) {
            return ""
        } else {
            val p = Constants.selectedProvider ?: return ""
            return p.id
        }

    }

    /**
     * Any Volley error, whatever its cause, ends here with a generic message and the Send button
     * restored.
     */
    fun connectionError() {
        id_progress_bar.visibility = GONE
        id_send.visibility = VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun success(response: String) {

        val responseObject = JSONObject(response)
        // The error flag is compared as text, so only the exact string "0" counts as success. A
        // missing key throws JSONException, which responseListener catches and shows as a toast.
        val error = responseObject.getString("error")

        if (error == "0") {
            startActivity(Intent(this, OrderSentActivity::class.java))
        } else {
            // Reading message also throws JSONException when the key is missing, and
            // responseListener handles it the same way.
            val message = responseObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        }

        // This runs after both branches, so Send is visible again if the user comes back from
        // OrderSentActivity.
        id_progress_bar.visibility = GONE
        id_send.visibility = VISIBLE
    }

    /**
     * Only the exact empty string is replaced; text made only of spaces is returned unchanged.
     */
    fun fill(string: String): String {
        return if (string.isEmpty()) {
            "---"
        } else {
            string
        }
    }

}
