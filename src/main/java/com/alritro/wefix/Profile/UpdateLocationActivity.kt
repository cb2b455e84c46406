/*
 * Lets the user pick a country, then a city, then an area from a location tree fetched from the
 * server, and posts the chosen area id back. onCreate loads preferences, adds a hidden picker
 * fragment, wires the click listeners and then starts the locations request. One picker instance
 * serves all three levels: each label click refills pickerFragment.array and replaces its select
 * callback, while isOpen tracks whether it is showing. Save sends areaID with the stored token; on
 * success it runs Constants.reload and shows a dialog whose OK button closes the activity.
 */
package com.alritro.wefix.Profile

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.CountryClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UpdateLocationActivity : AppCompatActivity() {

    lateinit var preferences: SharedPreferences
    private val fragmentManager = supportFragmentManager
    /**
     * A single picker is shared by the country, city and area levels, so whichever label was
     * clicked last decides its rows and its select callback.
     */
    val pickerFragment = PickerFragment.newInstance()
    /**
     * True while the picker is shown. Back presses and the picker's close callback use it to hide
     * the picker instead of finishing.
     */
    var isOpen = false
    val countriesArray = ArrayList<CountryClass>()
    /**
     * Holds the cities of the chosen country, and areasArray holds the areas of the chosen city.
     * Both start empty, so the lower pickers have no rows until a parent is chosen.
     */
    var citiesArray = JSONArray()
    var areasArray = JSONArray()
    /**
     * Empty means no area is chosen, and Save refuses to send. It is reset whenever the country or
     * city changes, so an area from an earlier choice cannot be saved.
     */
    var areaID = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null skips restoring saved fragment state, so the picker that setFragments adds
        // is the only one in the container.
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_update_location)
        // In the Arabic layout the back arrow is turned around to point the other way.
        if (getString(R.string.language) == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        setFragments()
        setButtons()
        // Runs after setButtons has hidden Save, so Save stays hidden until a response or an error
        // arrives.
        request()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (isOpen) {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        } else {
            finish()
        }
    }

    fun setFragments() {
        // Lets the fragment close itself, clearing isOpen so the next back press finishes the
        // activity.
        pickerFragment.close = { isOpen = false;fragmentManager.beginTransaction().hide(pickerFragment).commit() }
        // Adds and hides the picker in one transaction, so it exists from the start but stays
        // invisible until a label click shows it.
        fragmentManager.beginTransaction().add(R.id.id_container_second_register, pickerFragment).hide(pickerFragment).commit()
    }

    fun setButtons() {
        // Save stays hidden until the locations request ends. City and area appear only after
        // their parent level is chosen.
        findViewById<TextView>(R.id.id_save).visibility = View.GONE
        findViewById<TextView>(R.id.id_city).visibility = View.GONE
        findViewById<TextView>(R.id.id_area).visibility = View.GONE
        findViewById<ImageView>(R.id.id_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.id_country).setOnClickListener {
            // Choosing a country replaces citiesArray, resets the city label to its prompt, hides
            // the area label and clears areaID. For example, picking row 2 loads
            // countriesArray[2].jsonArray as the city list.
            pickerFragment.select = {
                val cc = countriesArray[it]
                findViewById<TextView>(R.id.id_country).text = cc.title
                findViewById<TextView>(R.id.id_country).setTextColor(getColor(R.color.black))
                findViewById<TextView>(R.id.id_city).text = getString(R.string.select_a_city)
                findViewById<TextView>(R.id.id_city).setTextColor(getColor(R.color.dark_gray))
                findViewById<TextView>(R.id.id_city).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_area).visibility = View.GONE
                citiesArray = cc.jsonArray
                areaID = ""
            }

            // Rows are added in list order, so picker position i matches countriesArray[i], which
            // the select callback above relies on.
            pickerFragment.array.clear()
            for (i in 0..countriesArray.lastIndex) {
                val cc = countriesArray[i]
                pickerFragment.array.add(PickerClass(cc.id,cc.title))
            }

            isOpen = true
            // Tells the adapter that the shared list was refilled before the picker is shown.
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        findViewById<TextView>(R.id.id_city).setOnClickListener {
            pickerFragment.array.clear()
            for (i in 0 until citiesArray.length()) {
                val cc = citiesArray[i] as JSONObject
                val cityId = cc.getString("city_Id")
                val cityName = cc.getString("city_name")
                pickerFragment.array.add(PickerClass(cityId, cityName))
            }
            // The position is used directly as an index into citiesArray, which is valid because
            // the rows were built from it in the same order.
            pickerFragment.select = {
                val cc = citiesArray[it] as JSONObject
                findViewById<TextView>(R.id.id_city).text = cc.getString("city_name")
                findViewById<TextView>(R.id.id_city).setTextColor(getColor(R.color.black))
                findViewById<TextView>(R.id.id_area).text = getString(R.string.select_an_area)
                findViewById<TextView>(R.id.id_area).setTextColor(getColor(R.color.dark_gray))
                findViewById<TextView>(R.id.id_area).visibility = View.VISIBLE
                areasArray = cc.getJSONArray("areas")
                areaID = ""
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        findViewById<TextView>(R.id.id_area).setOnClickListener {
            pickerFragment.select = {
                val cc = pickerFragment.array[it]
                findViewById<TextView>(R.id.id_area).text = cc.title
                findViewById<TextView>(R.id.id_area).setTextColor(getColor(R.color.black))
                areaID = cc.id
            }
            pickerFragment.array.clear()
            for (i in 0 until areasArray.length()) {
                val cc = areasArray[i] as JSONObject
                val areaId = cc.getString("area_Id")
                val areaName = cc.getString("area_name")
                pickerFragment.array.add(PickerClass(areaId, areaName))
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        findViewById<TextView>(R.id.id_save).setOnClickListener {
            if (areaID.isEmpty()) {
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
            } else {
                // Hides Save and shows the progress bar while the request is pending, so the area
                // cannot be sent twice. Every result path shows Save again.
                findViewById<TextView>(R.id.id_save).visibility = View.GONE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
                save()
            }

        }
    }

    fun request() {
        // A POST whose only form field is the UI language. The reply lists every country together
        // with its cities and areas.
        val url = Constants.url + "get_locations.php"
        val stringRequest = object : StringRequest(
            Method.POST, url, Response.Listener<String> { response ->
                try {
                    requestSuccess(response)
                } catch (error: JSONException) {
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
                }
            }, Response.ErrorListener {
                connectionError()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                val language = getString(R.string.language)
                map["language"] = language
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun requestSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // The reply carries "error": "0" with an array of countries in "message"; any other code
        // comes with a text message that is shown as a toast.
        val error = jsonObject.getString("error")
        if (error == "0") {
            val message = jsonObject.getJSONArray("message")
            for (i in 0 until message.length()) {
                val cc = message[i] as JSONObject
                val countryId = cc.getString("country_Id")
                val countryName = cc.getString("country_name")
                val cities = cc.getJSONArray("cities")
                // Each success appends to the list. request() runs only from onCreate, so the list
                // is filled once.
                countriesArray.add(CountryClass(countryId, countryName, cities))
            }

        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // Save is shown again in both branches, even when no countries were loaded.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
    }

    fun save() {
        // A missing token yields the empty default, so the Authorization header is then sent
        // empty.
        val token = preferences.getString("Token", "")
        val url = Constants.url + "update_area.php"
        val stringRequest = object : StringRequest(
            Method.POST, url, Response.Listener<String> { response ->
                try {
                    saveSuccess(response)
                } catch (error: JSONException) {
                    Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
                }

            }, Response.ErrorListener {
                saveError()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                map["Authorization"] = token!!
                return map
            }

            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                val language = getString(R.string.language)
                map["language"] = language
                // Holds a non-empty id, because the Save handler only calls save when an area is
                // chosen.
                map["area_Id"] = areaID
                return map
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun saveError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun saveSuccess(response: String) {
        val jsonObject = JSONObject(response)
        val error = jsonObject.getString("error")
        if (error == "0") {
            // Runs the shared reload callback before showing the dialog. The activity closes only
            // when the user taps OK.
            Constants.reload.invoke()
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.updated_alert))
            builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                finish()
            }
            builder.create().show()

        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        }
        // Save is shown again even after success, behind the dialog, so it is usable again if the
        // dialog is dismissed without tapping OK.
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
    }
}
