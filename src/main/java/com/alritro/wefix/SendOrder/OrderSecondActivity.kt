/*
 * Runs a four-page order form for one service. The Next button moves `step` from 0 to 3. Each step
 * checks its inputs, then slides the current page out and the next one in, and back() reverses
 * this. A single PickerFragment is reused for question answers and for time slots by swapping its
 * `select` callback and its `array`. The order data comes from Constants.jsonObject, and the
 * screen writes answers, bitmaps, providers and the selected provider back into Constants. The
 * last step opens OrderConfirmActivity or OrderThirdActivity depending on `manager`.
 */
package com.alritro.wefix.SendOrder

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso
import com.alritro.wefix.Adapters.CalendarAdapter
import com.alritro.wefix.Adapters.QuestionsAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.DataClasses.CalendarClass
import com.alritro.wefix.DataClasses.CalendarDateClass
import com.alritro.wefix.DataClasses.DateClass
import com.alritro.wefix.DataClasses.MonthClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.DataClasses.PreferredProviderClass
import com.alritro.wefix.DataClasses.QuestionClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the map callbacks itself, so the SupportMapFragment delivers onMapReady here and taps
 * on the map arrive in onMapClick.
 */
class OrderSecondActivity : AppCompatActivity(), OnMapReadyCallback, OnMapClickListener {

    /**
     * Assigned only in onMapReady. onMapClick, the location callback and getLocation all use it,
     * which is why the location button checks isInitialized before calling getLocation.
     */
    lateinit var map: GoogleMap

    /**
     * Tells onActivityResult which of the three image slots to fill (0, 1, anything else means
     * slot 3). The slot click handlers set it before setPermission opens the picker dialog.
     */
    var imageIndex: Int = 0
    /**
     * The MediaStore row created by takePhotoFromCamera. The camera writes its photo there, and
     * onActivityResult reads it back from the same Uri, because that result carries no image data.
     */
    var imageURI: Uri? = null
    /**
     * A value of 0.0 means "no position yet". The location callback only applies a fix while both
     * are 0.0, and thirdStep refuses to continue if either one is 0.0.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    /**
     * Holds the active fused-location callback so a new request can remove the old one first, and
     * onDestroy can stop updates.
     */
    var locationCallback: LocationCallback? = null

    /**
     * Request codes for startActivityForResult. onActivityResult tells the gallery result from the
     * camera result by these values.
     */
    val GALLERY_RESULT = 1
    val CAMERA_RESULT = 2
    /**
     * Request code 0 for the location permission request. onRequestPermissionsResult only acts on
     * this code, so the storage and camera request (code 100) triggers nothing there.
     */
    var LOCATION_RESULT = 0
        private set

    /**
     * The order of the three calls matters. setFragments adds the hidden picker before setViews
     * wires adapters that show it, and setViews assigns `dots`, which reloadDots in the button
     * handlers needs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Constants.setLocale(this)

        setContentView(R.layout.activity_order_second)

        // For the Arabic layout the back arrow is turned 180 degrees so it points the other way.
        if (getString(R.string.language) == "ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }

        setFragments()

        setViews()

        setButtons()
    }

    /**
     * Routes the system back gesture through back(). An open picker is closed first, then each
     * back steps one page down, and the activity only finishes from page 0.
     */
    @Deprecated("Deprecated in Java", ReplaceWith("back()"))
    override fun onBackPressed() {
        back()
    }

    /**
     * Stops the stored location callback. Without this, the fused provider would keep delivering
     * updates to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
    }

    /**
     * Decodes the picked or captured image, shrinks it so its longest side is 800 px using resize,
     * stores it in the matching Constants.bitmap slot and shows it in that slot's ImageView.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A gallery pick returns the image Uri in `data.data`, so only a non-null intent is needed
        // here. A cancelled pick usually returns null data and is ignored.
        if (requestCode == GALLERY_RESULT) {
            if (data != null) {
                if (imageIndex == 0) {
                    Constants.bitmap1 = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                    Constants.bitmap1 = resize(Constants.bitmap1!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_1).setImageBitmap(Constants.bitmap1)
                }
                else if (imageIndex == 1) {
                    Constants.bitmap2 = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                    Constants.bitmap2 = resize(Constants.bitmap2!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_2).setImageBitmap(Constants.bitmap2)
                }
                else {
                    Constants.bitmap3 = MediaStore.Images.Media.getBitmap(contentResolver, data.data)
                    Constants.bitmap3 = resize(Constants.bitmap3!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_3).setImageBitmap(Constants.bitmap3)
                }
            }
        }
        else if (requestCode == CAMERA_RESULT) {
            if (resultCode == RESULT_OK) {
                if (imageIndex == 0) {
                    Constants.bitmap1 = MediaStore.Images.Media.getBitmap(contentResolver, imageURI)
                    Constants.bitmap1 = resize(Constants.bitmap1!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_1).setImageBitmap(Constants.bitmap1)
                }
                else if (imageIndex == 1) {
                    Constants.bitmap2 = MediaStore.Images.Media.getBitmap(contentResolver, imageURI)
                    Constants.bitmap2 = resize(Constants.bitmap2!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_2).setImageBitmap(Constants.bitmap2)
                }
                else {
                    Constants.bitmap3 = MediaStore.Images.Media.getBitmap(contentResolver, imageURI)
                    Constants.bitmap3 = resize(Constants.bitmap3!!, 800)
                    findViewById<ImageView>(R.id.id_image_view_3).setImageBitmap(Constants.bitmap3)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == LOCATION_RESULT) {
            if (grantResults.isNotEmpty()) {
                // Only the first entry is checked, which is ACCESS_COARSE_LOCATION in the request
                // order. getLocation rechecks the permissions itself.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation()
                }
            }
        }
    }

    /**
     * Switches to the hybrid map and listens for taps. It then reuses a saved position if one
     * exists, otherwise it starts a live lookup with the spinner showing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.setOnMapClickListener(this)

        val sharedPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val lng = sharedPref.getFloat("Longitude", 0f)
        val lat = sharedPref.getFloat("Latitude", 0f)
        // getFloat falls back to 0f when a key is missing, so a zero on either axis counts as no
        // saved position. Example: Latitude saved but Longitude absent means the live lookup runs.
        if (lng != 0f && lat != 0f) {
            longitude = lng.toDouble()
            latitude = lat.toDouble()
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16F))
            val marker = MarkerOptions()
            marker.position(LatLng(latitude, longitude))
            map.addMarker(marker)
        }
        else {
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            getLocation()
        }
    }

    /**
     * A tap replaces the position by hand. clear() drops the old marker, and the spinner is hidden
     * in case a lookup was pending. Once latitude and longitude are non-zero, later location
     * updates no longer move the marker.
     */
    override fun onMapClick(latLng: LatLng) {
        map.clear()
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE

        latitude = latLng.latitude
        longitude = latLng.longitude

        val marker = MarkerOptions()
        marker.position(LatLng(latitude, longitude))
        map.addMarker(marker)
    }

    /**
     * The chosen calendar day in "yyyy/MM/dd" form, as it appears in preferred_date. An empty
     * string means no day is picked, and fourthStep rejects that.
     */
    var date: String = ""
    /**
     * The chosen time slot. It is reset to null whenever a new day is picked, so a slot from
     * another day can never be submitted.
     */
    var time: DateClass? = null
    /**
     * A flag from the intent. "0" makes the user pick a provider. Any other value fills
     * Constants.selectedProvider with a placeholder whose id is "0", so fourthStep's null check
     * passes without a pick.
     */
    lateinit var manager: String
    /**
     * The providers JSON of the currently chosen time slot. The provider button turns this into
     * Constants.providersArray.
     */
    var providersArray: JSONArray = JSONArray()

    /**
     * One picker instance serves every list on this screen. Whoever opens it first sets `select`
     * and refills `array`.
     */
    val fragmentManager = supportFragmentManager
    val pickerFragment = PickerFragment.newInstance()
    /**
     * True while the picker is shown. back() checks it first, so back closes the picker before it
     * changes pages.
     */
    var isOpen: Boolean = false

    /**
     * Starts the async map load and adds the picker once, hidden, inside the order container. The
     * `close` callback hides it again and clears isOpen, matching what back() does.
     */
    fun setFragments() {
        val sMapFragment = supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment
        sMapFragment.getMapAsync(this)

        pickerFragment.close = {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }

        fragmentManager.beginTransaction().apply {
            add(R.id.id_container_order_second, pickerFragment)
            hide(pickerFragment)
            commit()
        }
    }

    lateinit var id: String
    lateinit var title: String

    lateinit var adapter: QuestionsAdapter

    /**
     * Every date the order data offers, each with its preferred_time JSON. setCalendar(Date)
     * matches grid days against this list to decide which cells can be selected.
     */
    val datesArray = ArrayList<CalendarDateClass>()
    /**
     * One entry per month in the order preferred_date lists them. currentMoth indexes into it, and
     * the arrow buttons keep that index between 0 and size-1 by hiding themselves at the ends.
     */
    val monthArray = ArrayList<MonthClass>()
    var currentMoth: Int = 0
    /**
     * Cells of the month grid: seven weekday headers, then blank cells, then one cell per day. It
     * is rebuilt in place so calendarAdapter keeps the same list.
     */
    var calendarArray = ArrayList<CalendarClass>()

    lateinit var calendarAdapter: CalendarAdapter

    var timesArray = ArrayList<DateClass>()

    /**
     * Clears leftover bitmaps from an earlier order. It then hides the optional rows, places the
     * later pages, fills the form from saved preferences and the intent, and builds the question
     * list and calendar from Constants.jsonObject.
     */
    fun setViews() {
        Constants.bitmap1 = null
        Constants.bitmap2 = null
        Constants.bitmap3 = null

        findViewById<ImageView>(R.id.id_image_view_2).visibility = View.GONE
        findViewById<ImageView>(R.id.id_image_view_3).visibility = View.GONE

        findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.GONE

        findViewById<RelativeLayout>(R.id.id_time_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.GONE

        if (getString(R.string.language) == "ar") {
            // Shifts each later page one container width to the side, negative for Arabic and
            // positive otherwise. animate() works in the same units, so a page at offset 1 slides
            // to 0 to come into view.
            findViewById<RelativeLayout>(R.id.id_second_layout).translationX = -findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
            findViewById<RelativeLayout>(R.id.id_third_layout).translationX = -findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
            findViewById<RelativeLayout>(R.id.id_fourth_layout).translationX = -findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
        }
        else {
            findViewById<RelativeLayout>(R.id.id_second_layout).translationX = findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
            findViewById<RelativeLayout>(R.id.id_third_layout).translationX = findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
            findViewById<RelativeLayout>(R.id.id_fourth_layout).translationX = findViewById<RelativeLayout>(R.id.id_container_order_second).width.toFloat()
        }

        // The four page indicators. reloadDots highlights the one whose index equals `step`.
        dots = arrayOf(
            findViewById(R.id.id_first_dot),
            findViewById(R.id.id_second_dot),
            findViewById(R.id.id_third_dot),
            findViewById(R.id.id_fourth_dot)
        )

        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val buildingCode =  preferences.getString("Building", "")
        val unitCode =  preferences.getString("Unit", "")

        // The `!!` makes ID, Title and Manager required extras. Launching this screen without any
        // of them throws here.
        id = intent.getStringExtra("ID")!!
        title = intent.getStringExtra("Title")!!
        manager = intent.getStringExtra("Manager")!!

        findViewById<TextView>(R.id.id_title).text = title
        findViewById<EditText>(R.id.id_building_number).setText(buildingCode)
        findViewById<EditText>(R.id.id_unite_number).setText(unitCode)

        // These getters throw JSONException if a key is missing, so the order object must hold
        // questions, slider and preferred_date before this screen opens.
        val questionsArray = Constants.jsonObject.getJSONArray("questions")
        val slider = Constants.jsonObject.getString("slider")
        val dates = Constants.jsonObject.getJSONArray("preferred_date")
        for (i in 0 until dates.length()) {
            val dateObj = dates[i] as JSONObject
            val date = dateObj.getString("date")
            val array = dateObj.getJSONArray("preferred_time")
            datesArray.add(CalendarDateClass(date, array))
        }

        // The slider path is relative to Constants.url. Picasso resizes it to 600x240 and rounds
        // its corners with radius 10.
        Picasso.get().load(Constants.url + slider).transform(RoundedCornersTransformation(10, 0)).resize(600, 240).into(findViewById<ImageView>(R.id.id_oder_image_view))

        // The shared list is cleared before it is refilled, so coming back to this screen does not
        // append duplicate questions.
        Constants.questionsArray.clear()
        for (i in 0 until questionsArray.length()) {
            val questionsObj = questionsArray[i] as JSONObject
            val questionID = questionsObj.getString("question_Id")
            val question = questionsObj.getString("question")
            val jsonArray = questionsObj.getJSONArray("answers")
            // The only difference between the two branches is "0" versus "" in the third argument.
            // firstStep treats an answerID of "" as unanswered and "0" as the free-text "Other"
            // case. So a question with no answers starts out needing typed text instead of a pick.
            if (jsonArray.length() == 0) {
                Constants.questionsArray.add(QuestionClass(questionID, question, "0", "", "", jsonArray))
            }
            else {
                Constants.questionsArray.add(QuestionClass(questionID, question, "", "", "", jsonArray))
            }
        }

        // The lambda receives the tapped question's position. It points the picker's `select` at
        // that question, so a choice writes its id and title there and clears any typed text. It
        // then loads that question's answers plus "Other" and shows the picker.
        adapter = QuestionsAdapter(Constants.questionsArray, this) { pos ->
            pickerFragment.select = {
                Constants.questionsArray[pos].answerID = pickerFragment.array[it].id
                Constants.questionsArray[pos].answer = pickerFragment.array[it].title
                Constants.questionsArray[pos].text = ""
                adapter.notifyDataSetChanged()
            }
            val jsonArray = Constants.questionsArray[pos].jsonArray
            pickerFragment.array.clear()
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray[i] as JSONObject
                val ansID = jsonObj.getString("answers_Id")
                val answer = jsonObj.getString("answers")
                pickerFragment.array.add(PickerClass(ansID, answer))
            }
            // "Other" always comes last with id "0". Picking it sets answerID "0", which makes
            // firstStep require text for that question.
            val other = getString(R.string.other)
            pickerFragment.array.add(PickerClass("0", other))
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_recycler_view).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.id_recycler_view).adapter = adapter

        // Only cells matched to an offered date react. The new `date` is set before setCalendar
        // redraws the month, so the highlight moves to the new cell. The time slots are then
        // rebuilt from that day, and any earlier time and provider are discarded.
        calendarAdapter = CalendarAdapter(calendarArray, this) { pos ->
            val cc = calendarArray[pos]
            if (cc.selectable) {
                timesArray.clear()
                date = cc.date
                setCalendar(monthArray[currentMoth].date)
                for (i in 0 until cc.array.length()) {
                    val timeObj = cc.array[i] as JSONObject
                    val timeID = timeObj.getString("Id")
                    val timeStr = timeObj.getString("preferred_time")
                    val providersArray = timeObj.getJSONArray("providers")
                    timesArray.add(DateClass(timeID, timeStr, providersArray))
                }
                findViewById<RelativeLayout>(R.id.id_time_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_time).text = getString(R.string.select_a_time)
                findViewById<TextView>(R.id.id_time).setTextColor(getColor(R.color.dark_gray))
                findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.GONE
                // A new day invalidates the earlier provider choice. With manager "0" it becomes
                // null so a provider must be picked again. Otherwise the placeholder keeps
                // fourthStep satisfied.
                if (this.manager == "0") {
                    Constants.selectedProvider = null
                }
                else {
                    Constants.selectedProvider = PreferredProviderClass("0", "", "", "", "", "")
                }
                time = null
            }
        }
        // Seven columns, one per weekday. This matches the seven header cells and keeps each day
        // under its weekday.
        val layoutManager = GridLayoutManager(this, 7, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.id_calendar_recycler_view).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.id_calendar_recycler_view).adapter = calendarAdapter
        // Builds monthArray from the offered dates and draws the first month.
        setCalendar(dates)
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener {
            back()
        }
        // Reveals image slots 2 and 3, which setViews hid.
        findViewById<TextView>(R.id.id_add_more_images).setOnClickListener {
            findViewById<ImageView>(R.id.id_image_view_2).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.id_image_view_3).visibility = View.VISIBLE
        }
        // Each slot records its index before opening the picker dialog, so onActivityResult knows
        // where the image goes.
        findViewById<ImageView>(R.id.id_image_view_1).setOnClickListener {
            imageIndex = 0
            setPermission()
        }
        findViewById<ImageView>(R.id.id_image_view_2).setOnClickListener {
            imageIndex = 1
            setPermission()
        }
        findViewById<ImageView>(R.id.id_image_view_3).setOnClickListener {
            imageIndex = 2
            setPermission()
        }
        // Ignored until the map is ready, because the location callback draws on it. Resetting
        // both coordinates to 0.0 lets the next fix pass the callback's both-zero check and
        // replace the current marker.
        findViewById<ImageView>(R.id.id_location).setOnClickListener {
            if (!::map.isInitialized) return@setOnClickListener
            latitude = 0.0
            longitude = 0.0
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            getLocation()
        }
        // Steps one month back. It hides its own arrow on reaching index 0 and always shows the
        // next arrow, since a later month now exists.
        findViewById<ImageView>(R.id.id_calendar_previous).setOnClickListener {
            currentMoth--
            if (currentMoth == 0) {
                findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.id_calendar_next).visibility = View.VISIBLE
            val mc = monthArray[currentMoth]
            val date = mc.date
            findViewById<TextView>(R.id.id_month_text_view).text = mc.title
            setCalendar(date)
        }
        // Steps one month forward and hides the arrow at the last index. Example: with two months,
        // going from 0 to 1 (size-1) hides next and shows previous.
        findViewById<ImageView>(R.id.id_calendar_next).setOnClickListener {
            currentMoth++
            if (currentMoth == monthArray.size - 1) {
                findViewById<ImageView>(R.id.id_calendar_next).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.VISIBLE
            val mc = monthArray[currentMoth]
            val date = mc.date
            findViewById<TextView>(R.id.id_month_text_view).text = mc.title
            setCalendar(date)
        }
        // Reuses the picker for the chosen day's time slots. A choice stores the slot and its
        // providers, shows the provider row when manager is "0", and resets the provider selection
        // so a provider from another slot cannot carry over.
        findViewById<TextView>(R.id.id_time).setOnClickListener {
            pickerFragment.select = {
                val dc = timesArray[it]
                findViewById<TextView>(R.id.id_time).text = dc.title
                findViewById<TextView>(R.id.id_time).setTextColor(getColor(R.color.black))
                time = dc
                providersArray = dc.array

                if (manager == "0") {
                    findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.id_provider).text = getString(R.string.select_a_provider)
                    findViewById<TextView>(R.id.id_provider).setTextColor(getColor(R.color.dark_gray))
                }

                if (manager == "0") {
                    Constants.selectedProvider = null
                }
                else {
                    Constants.selectedProvider = PreferredProviderClass("0", "", "", "", "", "")
                }
            }
            pickerFragment.array.clear()
            for (c in timesArray) {
                pickerFragment.array.add(PickerClass(c.id, c.title))
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        // Sets Constants.select before opening PreferredProviderActivity. Calling it with an index
        // into Constants.providersArray shows that provider's name and stores it as the selection.
        // The list is rebuilt from the current slot's providers JSON, so it is empty if no time
        // has been chosen.
        findViewById<TextView>(R.id.id_provider).setOnClickListener {
            Constants.select = {
                val ppc = Constants.providersArray[it]
                findViewById<TextView>(R.id.id_provider).text = ppc.provider
                findViewById<TextView>(R.id.id_provider).setTextColor(getColor(R.color.black))
                Constants.selectedProvider = ppc
            }
            Constants.providersArray.clear()
            for (i in 0 until providersArray.length()) {
                val jsonObj = providersArray[i] as JSONObject
                val id = jsonObj.getString("Id")
                val companyName = jsonObj.getString("company_name")
                val expProvider = jsonObj.getString("experience_provider")
                val name = jsonObj.getString("name")
                val rate = jsonObj.getString("rate")
                val logo = jsonObj.getString("logo")
                Constants.providersArray.add(PreferredProviderClass(id, name, companyName, expProvider, rate, logo))
            }
            startActivity(Intent(this, PreferredProviderActivity::class.java))
        }
        // Dispatches to the current page's step. A step that fails validation leaves `step`
        // unchanged, so reloadDots then keeps the same dot lit.
        findViewById<TextView>(R.id.id_next).setOnClickListener {
            when (step) {
                0 -> {
                    firstStep()
                }
                1 -> {
                    secondStep()
                }
                2 -> {
                    thirdStep()
                }
                3 -> {
                    fourthStep()
                }
            }
            reloadDots()
        }
    }

    /**
     * Walks the dates in list order, parsing "yyyy/MM/dd" and naming each month in English. A
     * month is added whenever its name differs from the previous entry's. Example: entries in two
     * consecutive months give two MonthClass items, and only the first one is drawn and titled.
     * monthArray is appended to and never cleared here.
     */
    @Throws(ParseException::class, JSONException::class)
    fun setCalendar(dates: JSONArray) {
        val cf = SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH)
        val df = SimpleDateFormat("MMMM", Locale.ENGLISH)
        var newMoth = ""
        for (i in 0 until dates.length()) {
            val dateObj = dates[i] as JSONObject
            val dateStr = dateObj.getString("date")
            val date = cf.parse(dateStr)!!
            val month = df.format(date)
            if (month != newMoth) {
                monthArray.add(MonthClass(month, date))
                if (newMoth.isEmpty()) {
                    findViewById<TextView>(R.id.id_month_text_view).text = month
                    setCalendar(date)
                }
                newMoth = month
            }
        }
        // With only one month there is nothing to page to, so the next arrow is hidden from the
        // start.
        if (monthArray.size < 2) {
            findViewById<ImageView>(R.id.id_calendar_next).visibility = View.GONE
        }
    }

    /**
     * Rebuilds the grid for the month containing `month`. Every day's key is built as "yyyy/MM/"
     * plus a two-digit day, for example day 5 gives ".../05" and day 12 gives ".../12". A day
     * matching an entry in datesArray becomes selectable, and it is flagged selected when it
     * equals `date`.
     */
    fun setCalendar(month: Date) {
        calendarArray.clear()
        val weeks = arrayOf("S", "M", "T", "W", "Th", "F", "S")
        for (name in weeks) {
            calendarArray.add(CalendarClass("Week", name, "", JSONArray(), false, false))
        }

        val startWeek = getStartOfWeek(month)

        val days = getNumberOfDays(month)

        // A value of 7 means the 1st falls on a Sunday, so no blank cells are needed.
        val start = if (startWeek == 7) { 0 } else { startWeek }

        // Blank cells before the first day of the month
        for (i in 1..start) {
            calendarArray.add(CalendarClass("Empty", "", "", JSONArray(), false, false))
        }

        for (i in 1..days) {
            val cf = SimpleDateFormat("yyyy/MM/", Locale.ENGLISH)
            var day = cf.format(month)
            if (i > 9) {
                day += i
            }
            else {
                day += "0" + i
            }
            // Stays false when no offered date matches this day, and the day is then added as a
            // plain cell that cannot be selected.
            var flag: Boolean = false
            for (pc in datesArray) {
                if (pc.date == day) {
                    calendarArray.add(CalendarClass("Month", i.toString(), pc.date, pc.array, true, pc.date == date))
                    flag = true
                    break
                }
            }
            if (!flag) {
                calendarArray.add(CalendarClass("Month", i.toString(), "", JSONArray(), false, false))
            }
        }

        // The adapter holds calendarArray itself, so refreshing it is enough to show the rebuilt
        // grid.
        calendarAdapter.notifyDataSetChanged()
    }

    /**
     * getActualMaximum accounts for month length and leap years. Example: February gives 29 in a
     * leap year and 28 otherwise.
     */
    fun getNumberOfDays(date: Date): Int {
        val c = Calendar.getInstance()
        c.time = date
        return c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /**
     * Returns Calendar.DAY_OF_WEEK (1 = Sunday through 7 = Saturday) of the day before the 1st.
     * That is also how many blank cells come before the 1st in a Sunday-first row, but for 7 (the
     * 1st is a Sunday) setCalendar adds none. Example: the
     * previous month ends on a Wednesday (4), so the 1st is a Thursday and four blanks fill the S,
     * M, T and W columns.
     */
    fun getStartOfWeek(date: Date): Int {
        val c = Calendar.getInstance()
        c.time = date
        // Day 0 rolls back to the last day of the previous month
        c.set(Calendar.DAY_OF_MONTH, 0)
        return c.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * Stops at the first question that has no answerID, or has answerID "0" with empty text, and
     * shows a toast. Only when every question passes does it move to page 1 and slide the pages:
     * in English the current page goes 0→-1 and the next 1→0, and Arabic mirrors this.
     */
    fun firstStep() {
        for (qc in Constants.questionsArray) {
            if (qc.answerID.isEmpty()) {
                Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                return
            }
            else if (qc.answerID == "0") {
                if (qc.text.isEmpty()) {
                    Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
                    return
                }
            }
        }

        step = 1

        findViewById<RelativeLayout>(R.id.id_second_layout).visibility = View.VISIBLE
        if (getString(R.string.language) == "ar") {
            animate(0f, 1f, findViewById(R.id.id_first_layout))
            animate(-1f, 0f, findViewById(R.id.id_second_layout))
        }
        else {
            animate(0f, -1f, findViewById(R.id.id_first_layout))
            animate(1f, 0f, findViewById(R.id.id_second_layout))
        }
    }

    /**
     * Checks nothing on this page. It starts a location lookup so a position can be ready by the
     * time thirdStep checks latitude and longitude.
     */
    fun secondStep() {

        getLocation()

        step = 2

        findViewById<RelativeLayout>(R.id.id_third_layout).visibility = View.VISIBLE
        if (getString(R.string.language) == "ar") {
            animate(0f, 1f, findViewById(R.id.id_second_layout))
            animate(-1f, 0f, findViewById(R.id.id_third_layout))
        }
        else {
            animate(0f, -1f, findViewById(R.id.id_second_layout))
            animate(1f, 0f, findViewById(R.id.id_third_layout))
        }
    }

    fun thirdStep() {
        // Both coordinates must be non-zero. A position exactly on the equator or the prime
        // meridian is treated the same as having no position.
        if (longitude == 0.0 || latitude == 0.0) {
            Toast.makeText(this, getString(R.string.location_alert), Toast.LENGTH_LONG).show()
        }
        else {
            step = 3

            findViewById<RelativeLayout>(R.id.id_fourth_layout).visibility = View.VISIBLE
            if (getString(R.string.language) == "ar") {
                animate(0f, 1f, findViewById(R.id.id_third_layout))
                animate(-1f, 0f, findViewById(R.id.id_fourth_layout))
            }
            else {
                animate(0f, -1f, findViewById(R.id.id_third_layout))
                animate(1f, 0f, findViewById(R.id.id_fourth_layout))
            }
        }
    }

    /**
     * Requires building, unit, a day, a time and a provider. With manager "1" it goes to
     * OrderConfirmActivity with fixed payment id "2" and empty name and phone. Any other manager
     * value goes to OrderThirdActivity without payment extras. This activity stays open, so back
     * returns to page 3.
     */
    fun fourthStep() {
        if (findViewById<EditText>(R.id.id_building_number).text.toString().isEmpty() ||
            findViewById<EditText>(R.id.id_unite_number).text.toString().isEmpty() ||
            date.isEmpty() || time == null || Constants.selectedProvider == null) {
            Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
        }
        else {
            if (manager == "1") {
                val intent = Intent(this, OrderConfirmActivity::class.java).apply {
                    putExtra("ID", id)
                    putExtra("Title", title)
                    putExtra("Description", findViewById<EditText>(R.id.id_message).text.toString())
                    putExtra("Latitude", latitude.toString())
                    putExtra("Longitude", longitude.toString())
                    putExtra("Building", findViewById<EditText>(R.id.id_building_number).text.toString())
                    putExtra("Unit", findViewById<EditText>(R.id.id_unite_number).text.toString())
                    putExtra("Date", date)
                    putExtra("TimeID", time!!.id)
                    putExtra("Time", time!!.title)
                    putExtra("Promo", findViewById<EditText>(R.id.id_promo_code).text.toString())
                    putExtra("PaymentID", "2")
                    putExtra("Payment", getString(R.string.payment3))
                    putExtra("Name", "")
                    putExtra("Phone", "")
                }
                startActivity(intent)
            }
            else {
                val intent = Intent(this, OrderThirdActivity::class.java).apply {
                    putExtra("ID", id)
                    putExtra("Title", title)
                    putExtra("Description", findViewById<EditText>(R.id.id_message).text.toString())
                    putExtra("Latitude", latitude.toString())
                    putExtra("Longitude", longitude.toString())
                    putExtra("Building", findViewById<EditText>(R.id.id_building_number).text.toString())
                    putExtra("Unit", findViewById<EditText>(R.id.id_unite_number).text.toString())
                    putExtra("Date", date)
                    putExtra("TimeID", time!!.id)
                    putExtra("Time", time!!.title)
                    putExtra("Promo", findViewById<EditText>(R.id.id_promo_code).text.toString())
                }
                startActivity(intent)
          }
        }
    }

    /**
     * Closes an open picker first. Otherwise it moves one page down with the reverse slide (in
     * English the earlier page -1→0 and the current 0→1, mirrored for Arabic), and from page 0 it
     * finishes the activity. The dots are updated in every case.
     */
    fun back() {
        if (isOpen) {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        else {
            if (step == 1) {
                step = 0
                if (getString(R.string.language) == "ar") {
                    animate(1f, 0f, findViewById(R.id.id_first_layout))
                    animate(0f, -1f, findViewById(R.id.id_second_layout))
                }
                else {
                    animate(-1f, 0f, findViewById(R.id.id_first_layout))
                    animate(0f, 1f, findViewById(R.id.id_second_layout))
                }
            }
            else if (step == 2) {
                step = 1
                if (getString(R.string.language) == "ar") {
                    animate(1f, 0f, findViewById(R.id.id_second_layout))
                    animate(0f, -1f, findViewById(R.id.id_third_layout))
                }
                else {
                    animate(-1f, 0f, findViewById(R.id.id_second_layout))
                    animate(0f, 1f, findViewById(R.id.id_third_layout))
                }
            }
            else if (step == 3) {
                step = 2
                if (getString(R.string.language) == "ar") {
                    animate(1f, 0f, findViewById(R.id.id_third_layout))
                    animate(0f, -1f, findViewById(R.id.id_fourth_layout))
                }
                else {
                    animate(-1f, 0f, findViewById(R.id.id_third_layout))
                    animate(0f, 1f, findViewById(R.id.id_fourth_layout))
                }
            }
            else {
                finish()
            }
        }
        reloadDots()
    }

    /**
     * Requests storage and camera access if any of the three is missing, then shows the source
     * dialog in the same call without waiting for the answer.
     */
    fun setPermission() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA), 100)
        }
        showPictureDialog()
    }

    /**
     * Item 0 opens the gallery and item 1 the camera. Cancel has no listener, so it only closes
     * the dialog.
     */
    fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle(this.getString(R.string.select_option))
        pictureDialog.setNegativeButton(getString(R.string.cancel), null)
        val pictureDialogItems = arrayOf(this.getString(R.string.gallery), this.getString(R.string.camera))
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallary()
                1 -> takePhotoFromCamera()
            }
        }
        pictureDialog.show()
    }

    fun choosePhotoFromGallary() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY_RESULT)
    }

    /**
     * Inserts an empty MediaStore row and hands its Uri to the camera as EXTRA_OUTPUT, so the
     * full-size photo lands there. The `!!` throws if the insert returns null.
     */
    fun takePhotoFromCamera() {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.TITLE, "New Image")
            put(MediaStore.Images.Media.DESCRIPTION, "From the Camera")
        }
        imageURI = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageURI)
        }
        startActivityForResult(intent, CAMERA_RESULT)
    }

    /**
     * Images with both sides below `scale` are returned unchanged and never enlarged. Otherwise
     * the longest side becomes `scale` and the other keeps the aspect ratio through integer
     * division. Example: 4000x3000 at 800 gives 800x600. An 800x500 image is not below 800, so it
     * is copied at the same size.
     */
    fun resize(bitmap: Bitmap, scale: Int): Bitmap {
        val max = Math.max(bitmap.width, bitmap.height)
        if (bitmap.width < scale && bitmap.height < scale) {
            return bitmap
        }
        val newWidth = bitmap.width * scale / max
        val newHeight = bitmap.height * scale / max
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }

    @SuppressLint("MissingPermission")
    fun getLocation() {
        val client = LocationServices.getFusedLocationProviderClient(this)

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val mLocationRequest = LocationRequest.create()
            mLocationRequest.interval = 10000
            mLocationRequest.fastestInterval = 5000
            mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
            val settingsClient = LocationServices.getSettingsClient(this)

            val task = settingsClient.checkLocationSettings(builder.build())

            val mLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    val locations = locationResult.locations
                    val location = locations.first()
                    // Only the first fix after the coordinates are zeroed is applied. Later
                    // updates leave a tapped or saved position untouched until the location button
                    // resets the coordinates.
                    if (latitude == 0.0 && longitude == 0.0) {
                        map.clear()

                        latitude = location.latitude
                        longitude = location.longitude

                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16F))
                        val marker = MarkerOptions()
                        marker.position(LatLng(latitude, longitude))
                        map.addMarker(marker)

                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    }
                }
            }
            map.isMyLocationEnabled = true
            task.addOnSuccessListener {
                // Removes any earlier callback before registering the new one, so repeated calls
                // from secondStep or the location button keep one active subscription.
                locationCallback?.let { previous -> client.removeLocationUpdates(previous) }
                locationCallback = mLocationCallback
                client.requestLocationUpdates(mLocationRequest, mLocationCallback, null)
            }
            task.addOnFailureListener {
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
            }
        } else {
            // Without either permission, a request goes out under LOCATION_RESULT. The spinner is
            // hidden because no fix is pending. onRequestPermissionsResult calls getLocation again
            // once the first result is granted.
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_RESULT)

            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        }
    }

    /**
     * `start` and `end` are fractions of the container width, and the width is read on every
     * frame. Example: end -1 with a 1080 px container finishes at translationX -1080. The slide is
     * linear and lasts 400 ms.
     */
    fun animate(start: Float, end: Float, layout: RelativeLayout) {
        val anim = ValueAnimator.ofFloat(start, end)
        anim.addUpdateListener { valueAnimator ->
            val slideOffset = valueAnimator.animatedValue as Float
            layout.translationX = slideOffset * findViewById<RelativeLayout>(R.id.id_container_order_second).width
        }
        anim.interpolator = LinearInterpolator()
        anim.duration = 400
        anim.start()
    }

    /**
     * Index of the visible page, 0 to 3. It is also the index of the highlighted dot.
     */
    var step: Int = 0
    lateinit var dots: Array<View>

    /**
     * Lights the dot at `step` and greys out all the others.
     */
    fun reloadDots() {
        for (i in dots.indices) {
            val v = dots[i]
            if (i == step) {
                v.setBackgroundResource(R.drawable.view_drawable_dot)
            }
            else {
                v.setBackgroundResource(R.drawable.view_drawable_dot_gray)
            }
        }
    }
}
