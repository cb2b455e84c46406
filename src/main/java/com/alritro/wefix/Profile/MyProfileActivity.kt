/*
 * Shows the signed-in user's profile from the "Preferences" SharedPreferences file, pins their
 * saved coordinates on a Google map, and lets them edit the profile or remove their building code
 * through POST requests. setViews fills the fields, wires the buttons and starts the asynchronous
 * map load, and onMapReady then places the pin. Saving runs request, then requestSuccess or
 * connectionError. Removing runs showRemoveAlert, then remove, then removeSuccess or removeError.
 * Both requests send the stored token as the Authorization header and the layout's language, and
 * both rely on the preferences field that setViews assigns.
 */
package com.alritro.wefix.Profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import kotlinx.android.synthetic.main.activity_profile.*
import org.json.JSONException
import org.json.JSONObject

class MyProfileActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady; because it is lateinit, running the reloadMap lambda before the
     * map is ready throws UninitializedPropertyAccessException.
     */
    lateinit var map:GoogleMap
    lateinit var preferences: SharedPreferences
    /**
     * Stays 0.0 until onMapReady reads the stored value; if the keys are missing, the 0F defaults
     * put the pin at 0,0.
     */
    var latitude = 0.0
    var longitude = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_profile)
        // Arabic is laid out right to left, so the back arrow is turned around to point the other
        // way.
        if(getString(R.string.language) == "ar"){
            id_back.rotation = 180f
        }
        setViews()
    }

    /**
     * Sends the system back action through close, so it clears Constants.done the same way the
     * on-screen back button does.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        // The coordinates are stored as Float and only widened to Double here, so they keep float
        // precision.
        longitude = preferences.getFloat("Longitude",0F).toDouble()
        latitude = preferences.getFloat("Latitude",0F).toDouble()
        val zoom = CameraUpdateFactory.newLatLngZoom(LatLng(latitude,longitude),10F)
        map.moveCamera(zoom)
        val marker = MarkerOptions()
        marker.position(LatLng(latitude,longitude))
        map.addMarker(marker)
    }

    fun setViews(){
        val mapFragment = supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // onMapReady and both requests read this field, so it has to be assigned here before any
        // of them run.
        preferences = getSharedPreferences("Preferences",Context.MODE_PRIVATE)
        val firstName = preferences.getString("FirstName","")
        val phone = preferences.getString("Phone","")
        val email = preferences.getString("Email","")
        val building = preferences.getString("Building","")
        val unit = preferences.getString("Unit","")
        // Read once when the screen is built; the enter-code listener tests this snapshot, not the
        // current stored value, until the activity is created again.
        val buildingCode:String = preferences.getString("BuildingCode","")!!
        id_name_edit_text.setText(firstName)
        id_phone_edit_text.setText(phone)
        id_email_edit_text.setText(email)
        id_building_edit_text.setText(building)
        id_unit_edit_text.setText(unit)
        id_code_text_view.text = buildingCode
        // Clears the map before adding a marker, so only one pin is shown after each reload.
        Constants.reloadMap = { lat,lng ->
            map.clear()
            val zoom = CameraUpdateFactory.newLatLngZoom(LatLng(lat,lng),10F)
            map.moveCamera(zoom)
            val marker = MarkerOptions()
            marker.position(LatLng(lat,lng))
            map.addMarker(marker)
        }
        id_back.setOnClickListener {
            close()
        }
        id_update_region.setOnClickListener {
            startActivity(Intent(this,UpdateLocationActivity::class.java))
        }
        id_update_location.setOnClickListener {
            startActivity(Intent(this,MapActivity::class.java))
        }
        // With no code stored, the user goes straight to entering one; otherwise a list offers
        // item 0 (enter a new code) or item 1 (remove), in the same order as the array.
        id_enter_code.setOnClickListener {
            if(buildingCode.isEmpty()) {
                startActivity(Intent(this, BuildingManagerActivity::class.java))
            }else{
                val optionsBuilder = AlertDialog.Builder(this)
                optionsBuilder.setTitle(getString(R.string.select_option))
                optionsBuilder.setNegativeButton(getString(R.string.cancel), null)
                optionsBuilder.setItems(arrayOf(getString(R.string.enter_code),
                getString(R.string.remove_code))){di,option ->
                    when(option){
                        0-> startActivity(Intent(this, BuildingManagerActivity::class.java))
                        1-> showRemoveAlert()
                    }
                }
                optionsBuilder.show()
            }
        }
        // Email is the only editable field not required here. Hiding Save while the progress bar
        // shows stops a second submit until a response handler puts the button back.
        id_save.setOnClickListener {
            if(id_name_edit_text.text.toString().isNotEmpty() &&
                id_phone_edit_text.text.toString().isNotEmpty() &&
                id_building_edit_text.text.toString().isNotEmpty() &&
                id_unit_edit_text.text.toString().isNotEmpty()){
                id_save.visibility = View.GONE
                id_progress_bar.visibility = View.VISIBLE
                request()
            }else{
                Toast.makeText(this,getString(R.string.empty_alert),Toast.LENGTH_LONG).show()
            }
        }
    }

    fun showRemoveAlert(){
        val promptBuilder = AlertDialog.Builder(this)
        promptBuilder.setTitle(getString(R.string.remove_alert))
        // Only "yes" starts the removal; "no" has a null listener and just closes the dialog.
        promptBuilder.setPositiveButton(getString(R.string.yes)){di,i->
            id_progress_bar.visibility = View.VISIBLE
            remove()
        }
        promptBuilder.setNegativeButton(getString(R.string.no), null)
        val prompt = promptBuilder.create()
        prompt.show()
    }

    /**
     * Clears the shared Constants.done before finishing, on both back paths.
     */
    fun close(){
        Constants.done = null
        finish()
    }

    fun request(){
        // Defaults to an empty string, so a missing token is sent as an empty Authorization header
        // rather than failing at the non-null assertion.
        val token = preferences.getString("Token","")
        val url = Constants.url + "edit_profile.php"
        val response = Response.Listener<String> { response ->
            try {
                requestSuccess(response)
            }catch (e:JSONException){
                Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
                id_progress_bar.visibility = View.GONE
                id_save.visibility = View.VISIBLE
            }
        }
        val errorResponse = Response.ErrorListener {
            connectionError()
        }
        val postRequest = object : StringRequest(Request.Method.POST,url,response,errorResponse){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers["Authorization"] = token!!
                return headers
            }
            // Volley calls this when it builds the request body, so the current text of the fields
            // is what gets sent.
            override fun getParams(): MutableMap<String, String> {
                val parameters = HashMap<String,String>()
                val language = getString(R.string.language)
                parameters["language"] = language
                parameters["first_name"] = id_name_edit_text.text.toString()
                parameters["phone"] = id_phone_edit_text.text.toString()
                parameters["email"] = id_email_edit_text.text.toString()
                parameters["building_number"] = id_building_edit_text.text.toString()
                parameters["unit_number"] = id_unit_edit_text.text.toString()
                return parameters
            }
        }
        Singleton.getInstance(this).addToRequestQueue(postRequest)
    }

    /**
     * Used for transport failures, which happen before any JSON is read; it restores the button in
     * the same way as the JSON error path.
     */
    fun connectionError(){
        println("Error2")
        id_progress_bar.visibility = View.GONE
        id_save.visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response:String){
        val jsonResponse = JSONObject(response)
        val status = jsonResponse.getString("error")
        if(status == "0"){
            val edit = preferences.edit()
            edit.putString("FirstName",id_name_edit_text.text.toString())
            edit.putString("Phone",id_phone_edit_text.text.toString())
            edit.putString("Email",id_email_edit_text.text.toString())
            edit.putString("Building",id_building_edit_text.text.toString())
            edit.putString("Unit",id_unit_edit_text.text.toString())
            edit.apply()
            AlertDialog.Builder(this).apply{
                setTitle(getString(R.string.info_alert))
                setPositiveButton(getString(R.string.ok)){di,i->
                    finish()
                }
                create().show()
            }

        }else{
            val message = jsonResponse.getString("message")
            Toast.makeText(this,message,Toast.LENGTH_LONG).show()
        }
        // Runs after both branches, so the button returns even while the success dialog is still
        // open.
        id_progress_bar.visibility = View.GONE
        id_save.visibility = View.VISIBLE
    }

    fun remove(){
        // Reassigns the same preferences file that setViews opened, so the token is read from the
        // same store.
        preferences = getSharedPreferences("Preferences",Context.MODE_PRIVATE)
        val token = preferences.getString("Token","")
        val url = Constants.url + "remove_building.php"
        val response = Response.Listener<String> { response ->
            try {
                removeSuccess(response)
            }catch (e:JSONException){
                Toast.makeText(this,e.toString(),Toast.LENGTH_LONG).show()
            }
        }
        val errorResponse = Response.ErrorListener {
            removeError()
        }
        val postRequest = object : StringRequest(Request.Method.POST,url,response,errorResponse){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String,String>()
                headers["Authorization"] = token!!
                return headers
            }
            override fun getParams(): MutableMap<String, String> {
                val parameters = HashMap<String,String>()
                val language = getString(R.string.language)
                parameters["language"] = language
                return parameters
            }
        }
        Singleton.getInstance(this).addToRequestQueue(postRequest)
    }

    /**
     * Only the progress bar is hidden, because the removal path never hid the Save button.
     */
    fun removeError(){
        println("Error2")
        id_progress_bar.visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun removeSuccess(response:String){
        val jsonResponse = JSONObject(response)
        val status = jsonResponse.getString("error")
        // On success the local state is set to no building: BuildingManager becomes "0" and
        // BuildingCode is deleted. The next run of setViews then reads an empty code.
        if(status == "0"){
            val edit = preferences.edit()
            edit.putString("BuildingManager","0")
            edit.remove("BuildingCode")
            edit.apply()
            val infoBuilder = AlertDialog.Builder(this)
            infoBuilder.setTitle(getString(R.string.building_removed_alert))
            infoBuilder.setPositiveButton(getString(R.string.ok)){di,i->
                val intent = Intent(this,MainActivity::class.java)
                // CLEAR_TOP finishes every activity above an existing MainActivity in the task,
                // which takes this screen off the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
            infoBuilder.create().show()
        }else{
            val message = jsonResponse.getString("message")
            Toast.makeText(this,message,Toast.LENGTH_LONG).show()
        }
        id_progress_bar.visibility = View.GONE

    }
}
