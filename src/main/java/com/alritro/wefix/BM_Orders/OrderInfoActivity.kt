/*
 * Loads one order's details by posting the "ID" extra to get_order.php, then fills the screen from
 * the JSON reply. onCreate runs setViews() before request(), so the id is read and the main scroll
 * view is hidden before the call goes out. The content becomes visible only on a successful reply,
 * while the progress bar is hidden on both success and network error. The isOpen flag links the
 * photo viewer to back handling: while photos are shown, back hides them instead of finishing. The
 * call, email, map and save actions are attached only after the reply has arrived.
 */
package com.alritro.wefix.BM_Orders

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.squareup.picasso.Picasso
import com.alritro.wefix.Adapters.RequirementsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.R
import java.util.ArrayList
import org.json.JSONException
import org.json.JSONObject

class OrderInfoActivity : AppCompatActivity() {
    lateinit var id: String
    /**
     * True while the photo scroll view and save button are shown. The view-photo click sets it and
     * close() clears it.
     */
    var isOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_info)
        if (getString(R.string.language) == "ar") findViewById<ImageView>(R.id.id_back).rotation = 180F
        setViews(); request()
    }

    @Deprecated("Deprecated in Java", ReplaceWith("close()"))
    override fun onBackPressed(){
        close()
    }

    fun setViews(){
        // Empties the shared Constants.productsArray each time this screen is set up, so no
        // entries from earlier use remain in it.
        Constants.productsArray.clear()
        // The main content stays hidden until requestSuccess receives error "0", so a failed load
        // never shows the empty layout fields.
        findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.GONE
        // The "ID" extra is required, and the !! throws without it. The value is sent as order_Id
        // and also becomes the gallery description in save().
        id = intent.getStringExtra("ID")!!
        findViewById<ImageView>(R.id.id_back).setOnClickListener{close()}
        findViewById<TextView>(R.id.id_view_photo).setOnClickListener{findViewById<ScrollView>(R.id.id_images_scroll_view).visibility = View.VISIBLE; findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE; isOpen = true}
    }

    /**
     * Back works in two steps: the first press hides an open photo viewer, and the next press
     * finishes the activity.
     */
    fun close(){
        if (isOpen){
            findViewById<ScrollView>(R.id.id_images_scroll_view).visibility = View.GONE
            findViewById<TextView>(R.id.id_save).visibility = View.GONE
            isOpen = false
        }
        else finish()
    }

    fun request(){
        val preferences = getSharedPreferences("Preferences", MODE_PRIVATE)
        // A missing token comes back as "", so the token!! in getHeaders does not throw on that
        // path. The value is sent unchanged as the Authorization header.
        val token = preferences.getString("Token","")
        val url = Constants.BM_url + "get_order.php"
        // Only a JSONException raised while parsing is caught here, and its text is shown in a
        // long toast.
        val requestSuccess = Response.Listener<String>{response -> try{requestSuccess(response)}catch (e:JSONException){Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()}}
        val requestError = Response.ErrorListener{error -> connectionError()}
        val request =object : StringRequest(Method.POST, url, requestSuccess, requestError) {
            override fun getHeaders(): MutableMap<String, String> {val params = HashMap<String, String>(); params["Authorization"] = token!! ; return params}
            override fun getParams(): MutableMap<String, String> {val params = HashMap<String, String>(); params["language"] = getString(R.string.language); params["order_Id"] = id; return params}
        }
        Singleton.getInstance(this).addToRequestQueue(request)
    }

    fun connectionError(){
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String){
        val result = JSONObject(response)
        // "error" is read as text. Only the exact string "0" counts as success; any other value
        // shows the server's "message" in a toast.
        val statues = result.getString("error")
        if(statues == "0"){
            // Every field below is read with getString, so one missing key throws a JSONException.
            // That stops the rest of the method and is reported by the listener in request().
            val message = result.getJSONObject("message")
            val name = message.getString("name")
            val phone = message.getString("phone")
            val email = message.getString("email")
            val country = message.getString("country_name")
            val city = message.getString("city_name")
            val building = message.getString("building_number")
            val unit = message.getString("unit_number")
            val lat = message.getString("google_latitude")
            val lon = message.getString("google_longitude")
            val category = message.getString("category_name")
            val time = message.getString("preferred_time")
            val date = message.getString("preferred_date")
            val image1 = message.getString("image_1")
            val image2 = message.getString("image_2")
            val image3 = message.getString("image_3")
            val description = message.getString("description")
            val promo = message.getString("promo")
            val payment = message.getString("payment_method")
            val landlord = message.getString("landlord_name")
            val requirements = message.getJSONArray("answers")
            val color = message.getString("color")
            val stage = message.getString("order_stage")
            // Codes "1" to "8" each map to a fixed background color. Any other value leaves the
            // stage label with the background set by the layout.
            when (color){
                "1"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.green))}
                "2"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.orange))}
                "3"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.dark_gray))}
                "4"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.red))}
                "5"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.brown))}
                "6"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.blue))}
                "7"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.ocean))}
                "8"->{findViewById<TextView>(R.id.id_order_stage).setBackgroundColor(getColor(R.color.purple))}
            }
            findViewById<TextView>(R.id.id_order_stage).text = stage
            findViewById<TextView>(R.id.id_name).text = name
            findViewById<TextView>(R.id.id_unit).text = unit
            findViewById<TextView>(R.id.id_building).text = building
            findViewById<TextView>(R.id.id_country).text = country
            findViewById<TextView>(R.id.id_city).text = city
            findViewById<TextView>(R.id.id_payment).text = payment
            // fill() turns an empty landlord or promo value into "---" so the row is not left
            // blank.
            findViewById<TextView>(R.id.id_landlord).text = fill(landlord)
            findViewById<TextView>(R.id.id_date).text = date
            findViewById<TextView>(R.id.id_time).text = time
            findViewById<TextView>(R.id.id_category).text = category
            findViewById<TextView>(R.id.id_promo).text = fill(promo)
            findViewById<TextView>(R.id.id_description).text = description

            // The call row is shown only when a phone number is present, and the click listener
            // captures that number.
            if (phone.isEmpty())findViewById<RelativeLayout>(R.id.id_call_layout).visibility = View.GONE
            else{findViewById<RelativeLayout>(R.id.id_call_layout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.id_call_layout).setOnClickListener{call(phone)}
            }
            if (email.isEmpty())findViewById<RelativeLayout>(R.id.id_email_layout).visibility = View.GONE
            else{findViewById<RelativeLayout>(R.id.id_email_layout).visibility = View.VISIBLE
                // Tapping the email row copies the address to the clipboard under the label
                // "Email" instead of opening a mail app.
                findViewById<RelativeLayout>(R.id.id_email_layout).setOnClickListener{val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Email",email); clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Email Copied", Toast.LENGTH_SHORT).show()
                }
            }
            // Builds a maps place URL from the raw latitude and longitude strings. For example,
            // lat 25.2 and lon 55.3 give .../maps/place/25.2,55.3.
            findViewById<TextView>(R.id.id_location).setOnClickListener{openURL("https://www.google.com/maps/place/$lat,$lon")}
            // The view-photo link is hidden only when all three image names are empty. If any one
            // name is set, all three are loaded, each with Constants.provider prefixed to its
            // name.
            if (image1.isEmpty() && image2.isEmpty() && image3.isEmpty())findViewById<TextView>(R.id.id_view_photo).visibility = View.GONE
            else{
                Picasso.get().load(Constants.provider+image1).into(findViewById<ImageView>(R.id.id_image_view_1))
                Picasso.get().load(Constants.provider+image2).into(findViewById<ImageView>(R.id.id_image_view_2))
                Picasso.get().load(Constants.provider+image3).into(findViewById<ImageView>(R.id.id_image_view_3))
                // Save reads whatever drawable each ImageView holds at the moment of the tap. Any
                // view that has no drawable yet is skipped by the null checks.
                findViewById<TextView>(R.id.id_save).setOnClickListener{
                    val drawable1 = findViewById<ImageView>(R.id.id_image_view_1).drawable
                    val drawable2 = findViewById<ImageView>(R.id.id_image_view_2).drawable
                    val drawable3 = findViewById<ImageView>(R.id.id_image_view_3).drawable
                    if (drawable1 != null)save(drawable1.toBitmap())
                    if (drawable2 != null)save(drawable2.toBitmap())
                    if (drawable3 != null)save(drawable3.toBitmap())
                }
            }
            val array = ArrayList<PickerClass>()
            // Each element of "answers" must be an object with "question" and "answer", or the
            // cast or getString throws. For example, two answers produce a two-row list.
            for (i in 0 until requirements.length()){
                val requirement = requirements[i] as JSONObject
                val question = requirement.getString("question")
                val answer = requirement.getString("answer")
                val model = PickerClass(question,answer)
                array.add(model)
            }
            val adapter = RequirementsAdapter(array)
            val manager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
            findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = manager
            findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
            findViewById<ScrollView>(R.id.id_scroll_view).visibility = View.VISIBLE
        }
        else{val message = result.getString("message"); Toast.makeText(this,message,Toast.LENGTH_LONG).show()}
        // Runs on both branches, so the spinner stops whether or not the server reported success.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    fun save(bitmap: Bitmap){
        // Without write permission, it requests the permission with code 100 and returns without
        // saving, so saving needs another tap after the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),100); return}
        // Inserts the bitmap with the title "Wefix" and the order id as its description. The toast
        // is then shown whatever the insert returned.
        MediaStore.Images.Media.insertImage(contentResolver,bitmap,"Wefix",id)
        Toast.makeText(this,"Image saved to gallery",Toast.LENGTH_LONG).show()
    }

    /**
     * For example, "" becomes "---", and "ABC" is returned unchanged.
     */
    fun fill(string: String): String{return if(string.isEmpty())"---" else string}

    fun openURL(url: String){val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If starting the activity fails, for example because no app handles the URL, the
        // exception is swallowed and nothing is shown.
        try {startActivity(intent)}catch (error: Exception){}
    }

    fun call(phone: String){
        // ACTION_CALL dials directly, so CALL_PHONE is needed. Without it, the permission is
        // requested with code 42 and the method returns, so the user must tap again after granting
        // it.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        {ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE),42);return}
        // A "+" is always put before the number. For example, a phone value of "123" dials
        // "tel:+123".
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+$phone"))
        try {startActivity(intent)}catch (error: Exception){}
    }

}
