/*
 * Completes a two-step sign-up: name, phone, email, password and area arrive as intent extras, and
 * this screen adds building and unit numbers. An empty "UserID" extra sends the data to
 * sign_up.php. A non-empty one shows a phone field with a dial-code picker and posts to
 * google_sign_up.php instead. Both replies go through signupSuccess, which on error "0" saves the
 * token and profile with Type "User" and opens MainActivity. The picker fragment is added hidden
 * once and then shown or hidden, and isOpen tracks its state so back closes it before leaving.
 */
package com.alritro.wefix.Launch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import org.json.JSONException
import org.json.JSONObject

class SecondRegisterActivity : AppCompatActivity() {

    val fragmentManager2 = supportFragmentManager
    /**
     * True only while the picker is shown; set on open, cleared by the picker's close callback and
     * by back.
     */
    var isOpen = false
    lateinit var firstName : String
    var userID = ""
    lateinit var phone : String
    var email = ""
    lateinit var password : String
    val pickerFragment = PickerFragment.newInstance()
    var areaID = ""
    /**
     * Dial code put in front of the typed number on the UserID path; the default matches the Oman
     * row in the picker list.
     */
    var countryCode = "+968"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)

        Constants.setLocale(this)


        setContentView(R.layout.activity_second_register)

        if (getString(R.string.language) == "ar"){

            findViewById<ImageView>(R.id.id_back).rotation = 180f

        }


        // Each extra is required: a missing one makes the !! throw here, though an empty string,
        // such as an empty UserID, is accepted.
        userID = intent.getStringExtra("UserID")!!
        firstName = intent.getStringExtra("FirstName")!!
        phone = intent.getStringExtra("Phone")!!
        email = intent.getStringExtra("Email")!!
        password = intent.getStringExtra("Password")!!
        areaID = intent.getStringExtra("AreaID")!!

        // Without a UserID the phone comes from the Phone extra, so its field is hidden; with one,
        // a phone number must be entered here.
        if (userID.isEmpty()){

            findViewById<RelativeLayout>(R.id.id_phone_layout).visibility = View.GONE
        }
        else{
            findViewById<RelativeLayout>(R.id.id_phone_layout).visibility = View.VISIBLE
        }
        setFragments()

        setButtons()

    }

    /**
     * If the picker is open, back only hides it and stays on this screen; otherwise the activity
     * finishes.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        if (isOpen){

            isOpen = false
            fragmentManager2.beginTransaction()
                .hide(pickerFragment)
                .commit()
        }
        else{
            finish()
        }

    }


    fun setFragments(){

        // Called by the picker to dismiss itself; it mirrors the back-press branch so isOpen stays
        // in step with visibility.
        pickerFragment.close = {

            isOpen = false
            fragmentManager2.beginTransaction()
                .hide(pickerFragment)
                .commit()

        }

        // Adding and hiding in one transaction makes the picker exist in the container but stay
        // invisible until the dial-code field is tapped.
        fragmentManager2.beginTransaction()
            .add(R.id.id_container_first_register, pickerFragment)
            .hide(pickerFragment)
            .commit()

    }

    fun setButtons(){

        // These names are only displayed; the server receives areaID, not these labels.
        val country = intent.getStringExtra("Country")!!
        val city = intent.getStringExtra("City")!!
        val area = intent.getStringExtra("Area")!!

        findViewById<TextView>(R.id.id_country).text = country
        findViewById<TextView>(R.id.id_city).text = city
        findViewById<TextView>(R.id.id_area).text = area


        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }


        findViewById<TextView>(R.id.id_country_code).setOnClickListener{


            // The callback is set again on every open. It receives the row index and keeps
            // id, the dial code.
            pickerFragment.select = {

                countryCode = pickerFragment.array[it].id
                findViewById<TextView>(R.id.id_country_code).text = countryCode

            }

            // Clearing first keeps repeated opens from stacking duplicate rows; the adapter is
            // notified after the refill below.
            pickerFragment.array.clear()
            pickerFragment.array.add(PickerClass("+973", "Bahrain"))
            pickerFragment.array.add(PickerClass("+965", "Kuwait"))
            pickerFragment.array.add(PickerClass("+961", "Lebanon"))
            pickerFragment.array.add(PickerClass("+968", "Oman"))
            pickerFragment.array.add(PickerClass("+974", "Qatar"))
            pickerFragment.array.add(PickerClass("+966", "Saudi Arabia"))
            pickerFragment.array.add(PickerClass("+971", "United Arab Emirates"))

            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager2.beginTransaction()
                .show(pickerFragment)
                .commit()

        }
        findViewById<TextView>(R.id.id_sign_up).setOnClickListener {

            // The empty-UserID path needs building, unit and areaID; the other path also needs a
            // phone number of at least 8 characters.
            if (userID.isEmpty()){
                if (findViewById<EditText>(R.id.id_building_number).text.toString().isNotEmpty() && findViewById<EditText>(R.id.id_unite_number).text.toString().isNotEmpty() && areaID.isNotEmpty()){


                    // Hiding the button blocks repeat taps while the request runs; every reply
                    // path below shows it again.
                    findViewById<TextView>(R.id.id_sign_up).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE

                    signup()

                }
                else{
                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                }
            }
            else{
                if (findViewById<EditText>(R.id.id_phone_number).text.toString().isNotEmpty() && findViewById<EditText>(R.id.id_building_number).text.toString().isNotEmpty() && findViewById<EditText>(R.id.id_unite_number).text.toString().isNotEmpty() && areaID.isNotEmpty()){


                    // The length is checked on the typed digits before the dial code is added, so
                    // "1234567" is refused and "12345678" passes.
                    if (findViewById<EditText>(R.id.id_phone_number).text.toString().length < 8){
                        Toast.makeText(this, getString(R.string.phone_alert), Toast.LENGTH_LONG).show()
                    }
                    else {


                        findViewById<TextView>(R.id.id_sign_up).visibility = View.GONE
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE

                        // Overwrites the phone taken from the intent; with the default code,
                        // "12345678" becomes "+96812345678".
                        phone = countryCode + findViewById<EditText>(R.id.id_phone_number).text

                        googleSignup()
                    }
                }
                else{
                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                }
            }




        }




    }

    /**
     * Posts the normal sign-up form; this request sends first_name and password, while
     * googleSignup sends user_Id, name and email and no password.
     */
    fun signup(){
        val url = Constants.url + "sign_up.php"

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response: String ->
                try {
                    signupSuccess(response)

                } catch (e: JSONException) {

                    // A reply that is not the expected JSON lands here: the exception text is
                    // shown and the button comes back.
                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE

                }
            },
            Response.ErrorListener {

                // Network or HTTP failures show a generic alert through signupError.
                signupError()

            }) {

            // Volley calls this when it builds the form body, so the building and unit fields are
            // read when the request is sent, not when the button was tapped.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val language = getString(R.string.language)
                params["language"] = language
                params["first_name"] = firstName
                params["phone"] = phone
                params["password"] = password
                params["area_Id"] = areaID
                params["building_number"] = findViewById<EditText>(R.id.id_building_number).text.toString()
                params["unit_number"] = findViewById<EditText>(R.id.id_unite_number).text.toString()

                return params
            }
        }


        // The shared queue from Singleton takes the request; the reply arrives through the
        // listeners above.
        Singleton.getInstance(this).addToRequestQueue(stringRequest)




    }

    /**
     * Same flow as signup, but against google_sign_up.php, used when a UserID came in; phone here
     * already carries the dial code.
     */
    fun googleSignup(){
        val url = Constants.url + "google_sign_up.php"

        val stringRequest: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response: String ->
                try {
                    signupSuccess(response)

                } catch (e: JSONException) {

                    Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE

                }
            },
            Response.ErrorListener {

                signupError()

            }) {

            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val language = getString(R.string.language)
                params["language"] = language
                params["user_Id"] = userID
                params["phone"] = phone
                params["name"] = firstName
                params["email"] = email
                params["area_Id"] = areaID
                params["building_number"] = findViewById<EditText>(R.id.id_building_number).text.toString()
                params["unit_number"] = findViewById<EditText>(R.id.id_unite_number).text.toString()

                return params
            }
        }


        Singleton.getInstance(this).addToRequestQueue(stringRequest)




    }

    /**
     * Restores the button and shows an alert; nothing is saved.
     */
    fun signupError(){

        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()

    }

    /**
     * Throws JSONException when the reply is not JSON or lacks "error", or on success lacks
     * "token"; both callers catch it.
     */
    @Throws(JSONException::class)
    fun signupSuccess(response: String){


        val obj = JSONObject(response)

        val error = obj.getString("error")

        // The error flag is compared as the string "0"; any other value shows the server's
        // "message" text.
        if (error == "0") {

            val token = obj.getString("token")


            val preferences = getSharedPreferences("Preferences", MODE_PRIVATE)

            val editor = preferences.edit()
            // Type "User" makes LaunchActivity open MainActivity on later starts once LanguageSet
            // is true; the password is not stored.
            editor.putString("Type", "User")
            editor.putString("Token", token)
            editor.putString("FirstName", firstName)
            editor.putString("Phone", phone)
            editor.putString("Email", email)
            editor.putString("Building", findViewById<EditText>(R.id.id_building_number).text.toString())
            editor.putString("Unit", findViewById<EditText>(R.id.id_unite_number).text.toString())
            editor.apply()

            startActivity(Intent(this, MainActivity::class.java))

        } else {

            val message = obj.getString("message")

            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        }


        // Runs on both branches, so the button returns even after MainActivity has been started.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_sign_up).visibility = View.VISIBLE

    }

}
