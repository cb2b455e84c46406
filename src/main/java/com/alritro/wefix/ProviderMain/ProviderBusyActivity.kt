/*
 * Lets a provider mark busy time slots for calendar dates. It loads the slot list and any saved
 * busy dates from the server, shows busy dates as dotted calendar events and lists the slots of a
 * clicked day for toggling. It then posts every date with its selected slot Ids back to the
 * server. busyArray and dateArray are parallel: the event at index i belongs to the BusyDateClass
 * at index i, so every add or removal must touch both. timeArray is the list the recycler shows,
 * refilled in place on each day click, and lastEvent is the day that toggles apply to.
 */
package com.alritro.wefix.ProviderMain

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.applandeo.materialcalendarview.CalendarView
import com.applandeo.materialcalendarview.EventDay
import com.applandeo.materialcalendarview.listeners.OnDayClickListener
import com.alritro.wefix.Adapters.BusyTimeAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.BusyDateClass
import com.alritro.wefix.DataClasses.BusyTimeClass
import com.alritro.wefix.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProviderBusyActivity : AppCompatActivity() {
    lateinit var adapter: BusyTimeAdapter

    /**
     * Server slot list, objects with "Id" and "preferred_time" (the slot title); empty until
     * requestSuccess runs, so a day clicked before then shows no slots.
     */
    var array = JSONArray()
    val busyArray = ArrayList<EventDay>()
    val dateArray = ArrayList<BusyDateClass>()
    /**
     * The adapter was built with this list object, so it is cleared and refilled rather than
     * reassigned.
     */
    var timeArray = ArrayList<BusyTimeClass>()
    /**
     * Set by each day click; the toggle callback only runs on rows that a day click filled, so it
     * is set by then.
     */
    lateinit var lastEvent: EventDay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_provider_busy)

        // For Arabic the back arrow is turned 180 degrees to point the other way.
        if (getString(R.string.language) == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180f
        }

        // setViews must run before request so the adapter exists before any callback can use it.
        setViews()
        setButtons()
        request()
    }

    fun setViews() {
        // Calendar and save stay hidden until requestSuccess reveals them; after a connection
        // error they stay hidden.
        findViewById<CalendarView>(R.id.id_calendar).visibility = View.GONE
        findViewById<TextView>(R.id.id_save).visibility = View.GONE

        findViewById<CalendarView>(R.id.id_calendar).setOnDayClickListener(object : OnDayClickListener { override fun onDayClick(it: EventDay) {
            // The title always uses English weekday and month names, with the pattern full
            // weekday, two-digit day, short month, four-digit year.
            findViewById<TextView>(R.id.id_title).text = "Set busy times on ${SimpleDateFormat("EEEE dd MMM yyyy", Locale.ENGLISH).format(it.calendar.time)}:"

            // Built fresh on every click, so finding it in busyArray relies on how EventDay
            // compares in contains and indexOf.
            lastEvent = EventDay(it.calendar, R.drawable.icon_dot)
            timeArray.clear()

            // A day already marked busy shows copies of its stored slots; copies mean toggles do
            // not reach dateArray until the callback writes them back.
            if (busyArray.contains(lastEvent)) {
                val index = busyArray.indexOf(lastEvent)

                for (i in 0..dateArray[index].array.size - 1) {
                    val btc = dateArray[index].array[i]
                    timeArray.add(BusyTimeClass(btc.id, btc.title, btc.isSelected))
                }
            } else {
                for (i in 0..array.length() - 1) {
                    val time = array.get(i) as JSONObject

                    timeArray.add(BusyTimeClass(time.getString("Id"), time.getString("preferred_time"), false))
                }
            }

            // Re-setting the events refreshes the dots after any change.
            findViewById<CalendarView>(R.id.id_calendar).setEvents(busyArray)
            adapter.notifyDataSetChanged()
        } })

        // it is the row position, which matches the position in the stored date's list because
        // both come from the same slot order.
        adapter = BusyTimeAdapter(timeArray) {
            timeArray[it].isSelected = !timeArray[it].isSelected

            // available is true while at least one slot of the shown day is selected.
            var available = false
            for (i in 0..timeArray.size - 1) {
                if (timeArray[i].isSelected == true) {
                    available = true
                    break
                }
            }

            if (available == true) {
                if (busyArray.contains(lastEvent)) {
                    val index = busyArray.indexOf(lastEvent)
                    // Only the toggled slot is mirrored into the stored copy.
                    dateArray[index].array[it].isSelected = timeArray[it].isSelected
                } else {
                    // First selection on a new day registers the date with a snapshot of every
                    // slot, selected or not.
                    val array = ArrayList<BusyTimeClass>()

                    busyArray.add(lastEvent)
                    dateArray.add(BusyDateClass(lastEvent, array))

                    for (i in 0..timeArray.size - 1) {
                        val btc = timeArray[i]
                        dateArray[dateArray.size - 1].array.add(BusyTimeClass(btc.id, btc.title, btc.isSelected))
                    }
                }
            } else {
                // Reached when the last selected slot is turned off, so the day was registered;
                // removing it from both lists drops its dot and leaves it out of the save.
                val index = busyArray.indexOf(lastEvent)

                busyArray.removeAt(index)
                dateArray.removeAt(index)
            }

            findViewById<CalendarView>(R.id.id_calendar).setEvents(busyArray)
            adapter.notifyDataSetChanged()
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            finish()
        }

        // Hiding save while the request runs blocks repeated submissions; every response path
        // shows it again.
        findViewById<TextView>(R.id.id_save).setOnClickListener {
            findViewById<TextView>(R.id.id_save).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE

            save()
        }
    }

    fun request() {
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // Missing token falls back to an empty string.
        val token = sharedPreferences.getString("Token", "")

        val API = "${Constants.provider}get_busy.php"
        val stringRequest = object : StringRequest(Method.POST, API, Response.Listener { response ->
            try {
                // Only JSON errors are caught here and shown as a toast with the exception text.
                requestSuccess(response)
            } catch (e: JSONException) {
                Toast.makeText(this@ProviderBusyActivity, e.toString(), Toast.LENGTH_LONG).show()
            }
        }, Response.ErrorListener { connectionError() }) {
            // The stored token is sent as the Authorization header.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val language = getString(R.string.language)

                val params: MutableMap<String, String> = HashMap()
                params["language"] = language
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun connectionError() {
        println("Error2")
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun requestSuccess(response: String) {
        val jsonObject = JSONObject(response)
        // An "error" value of "0" means success, with "dates" and "times" inside "message".
        if (jsonObject.getString("error") == "0") {
            val msg = jsonObject.getJSONObject("message")
            val jsonArray = msg.getJSONArray("dates")
            // Replaces the slot list, which this loop and later day clicks both read.
            array = msg.getJSONArray("times")

            for (i in 0..jsonArray.length() - 1) {
                val item = jsonArray.get(i) as JSONObject
                val dateString = item.getString("date")
                val times = item.getJSONArray("preferred_times")

                // Each date string is parsed as yyyy-MM-dd into a Calendar in the device's time
                // zone.
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                val date = format.parse(dateString)

                val calendar = Calendar.getInstance()!!
                calendar.time = date

                val event = EventDay(calendar, R.drawable.icon_dot)

                // Every time slot, marked selected when this date lists it as busy
                val timeArray = ArrayList<BusyTimeClass>()

                // Each slot is selected if its Id appears as a "preferred_time" in this date's
                // list; for slot Ids 1, 2 and 3 with a date listing 2, the result is false, true,
                // false.
                for (t in 0..array.length() - 1) {
                    val itemTime = array.get(t) as JSONObject
                    val slotId = itemTime.getString("Id")

                    var check = false
                    for (c in 0..times.length() - 1) {
                        val itemCheck = times.get(c) as JSONObject
                        val busySlotId = itemCheck.getString("preferred_time")

                        if (busySlotId == slotId) {
                            check = true
                            break
                        }
                    }

                    timeArray.add(BusyTimeClass(itemTime.getString("Id"), itemTime.getString("preferred_time"), check))
                }

                // Appending to both lists together keeps their indices aligned.
                busyArray.add(event)
                dateArray.add(BusyDateClass(event, timeArray))
            }

            findViewById<CalendarView>(R.id.id_calendar).setEvents(busyArray)
        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        // These run on both branches, so the screen opens for editing even after a server error
        // message.
        findViewById<CalendarView>(R.id.id_calendar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }

    fun save() {
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("Token", "")

        val API = "${Constants.provider}update_busy.php"

        // Builds one object per stored date holding its yyyy-MM-dd string and an array of {"Id":
        // ...} for its selected slots only.
        val arr = ArrayList<JSONObject>()
        for (d in 0..dateArray.size - 1) {
            val bdc = dateArray[d]

            val date = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(bdc.date.calendar.time)

            val timeArray = JSONArray()
            for (i in 0..bdc.array.size - 1) {
                val dateTime = bdc.array[i]

                if (dateTime.isSelected == true) {
                    val jsonTime = JSONObject()
                    jsonTime.put("Id", dateTime.id)
                    timeArray.put(jsonTime)
                }
            }

            val jsonDate = JSONObject()
            jsonDate.put("date", date)
            jsonDate.put("preferred_time", timeArray)
            arr.add(jsonDate)
        }

        val stringRequest: StringRequest = object : StringRequest(Method.POST, API, Response.Listener { response ->
            try {
                saveSuccess(response)
            } catch (e: JSONException) {
                // A malformed reply restores the save button so the user can retry.
                Toast.makeText(this@ProviderBusyActivity, e.toString(), Toast.LENGTH_LONG).show()
                findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
            }
        }, Response.ErrorListener { saveError() }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["Authorization"] = token!!
                return params
            }

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String>? {
                val language = getString(R.string.language)

                val params: MutableMap<String, String> = HashMap()
                params["language"] = language
                // The list's toString joins each JSONObject's JSON text inside brackets, so the
                // server receives a JSON array string.
                params["dates"] = arr.toString()
                return params
            }
        }
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    /**
     * Unlike connectionError, this restores the save button so the user can retry.
     */
    fun saveError() {
        println("Error2")
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    @Throws(JSONException::class)
    fun saveSuccess(response: String) {
        val jsonObject = JSONObject(response)
        if (jsonObject.getString("error") == "0") {
            // On success a dialog confirms, and its OK button closes the screen.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Your busy dates have been updated")

            builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
                finish()
            }
            builder.create().show()
        } else {
            val message = jsonObject.getString("message")
            Toast.makeText(this@ProviderBusyActivity, message, Toast.LENGTH_LONG).show()
        }

        // These also run after the success dialog is shown, so save is visible again behind it.
        findViewById<TextView>(R.id.id_save).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
    }
}
