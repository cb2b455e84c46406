/*
 * Edits an existing order, identified by the ID extra, through a two-step form and sends the
 * result to the edit_order endpoint. The server's preferred_date array in Constants.jsonObject
 * supplies the offered dates, each date's time slots and each slot's providers. Choosing a date
 * fills timesArray and choosing a time fills providersArray, and each earlier choice clears the
 * later ones. The step field (0 or 1) decides what the next and back buttons do, and the two
 * layouts slide sideways, mirrored for Arabic. The map opens at the coordinates passed in the
 * intent and can be moved by a tap or by a fused-location fix before send posts everything with
 * the stored token.
 */
package com.alritro.wefix.SingleOrder

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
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
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.alritro.wefix.Adapters.CalendarAdapter
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.Classes.Singleton
import com.alritro.wefix.DataClasses.CalendarClass
import com.alritro.wefix.DataClasses.CalendarDateClass
import com.alritro.wefix.DataClasses.DateClass
import com.alritro.wefix.DataClasses.MonthClass
import com.alritro.wefix.DataClasses.PickerClass
import com.alritro.wefix.DataClasses.PreferredProviderClass
import com.alritro.wefix.Fragments.PickerFragment
import com.alritro.wefix.Main.MainActivity
import com.alritro.wefix.R
import com.alritro.wefix.SendOrder.PreferredProviderActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both map callbacks itself, so onMapReady and onMapClick receive this activity's map
 * events. The form, the calendar and the location code all share the fields below.
 */
class OrderResendActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {
    lateinit var preferences: SharedPreferences
    val fragmentManager: FragmentManager = supportFragmentManager
    val pickerFragment: PickerFragment = PickerFragment.newInstance()
    /**
     * Every date the server offers, each with its JSON array of time slots. It is filled once in
     * setViews and searched by setCalendar to decide which day cells are selectable.
     */
    val datesArray: ArrayList<CalendarDateClass> = arrayListOf()
    /**
     * One entry per month, in the order its dates first appear in the server array; currentMoth
     * indexes into it.
     */
    val monthArray: ArrayList<MonthClass> = arrayListOf()
    lateinit var calendarAdapter: CalendarAdapter
    /**
     * Cells of the 7-column grid: seven weekday headers, then leading blanks, then one cell per
     * day. It is rebuilt on every setCalendar(Date) call and shared with calendarAdapter.
     */
    var calendarArray: ArrayList<CalendarClass> = arrayListOf()
    /**
     * Time slots of the selected date; picker position i maps to timesArray[i].
     */
    var timesArray: ArrayList<DateClass> = arrayListOf()
    /**
     * Provider JSON of the selected time slot, converted into Constants.providersArray when the
     * provider row is tapped.
     */
    var providersArray = JSONArray()

    lateinit var map: GoogleMap
    /**
     * 0.0 in both coordinates means no location. secondStep refuses to send then, and the location
     * callback only fills them in while both are zero.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    lateinit var id: String
    lateinit var title: String
    /**
     * An empty string means no date is chosen; it is compared with cell dates so the chosen day is
     * marked in the grid.
     */
    var date: String = ""
    var time: DateClass? = null
    var provider: PreferredProviderClass? = null
    /**
     * 0 while the first layout (address, date, time, provider) is shown, 1 on the location layout;
     * it is also the index of the highlighted dot.
     */
    var step = 0
    val LOCATION_RESULT = 0
    /**
     * Index into monthArray of the month on screen; the arrow buttons hide themselves at either
     * end, which keeps it within 0..monthArray.count()-1.
     */
    var currentMoth = 0
    lateinit var dots: Array<View>
    /**
     * True while the picker fragment is shown, so back closes it before doing anything else.
     */
    var isOpen: Boolean = false
    /**
     * The last callback passed to requestLocationUpdates, kept so it can be removed before a new
     * one starts and again in onDestroy.
     */
    var locationCallback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        Constants.setLocale(this)
        setContentView(R.layout.activity_order_resend)
        if (getString(R.string.language)=="ar") {
            findViewById<ImageView>(R.id.id_back).rotation = 180F
        }
        setFragments()
        setViews()
        setButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the fused updates started by getLocation, so the callback no longer draws on this
        // activity's map.
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, but getLocation itself requires coarse or fine
        // permission before it requests updates.
        if(requestCode == LOCATION_RESULT){
            if(grantResults.isNotEmpty()){
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    getLocation()
                }
            }
        }
    }

    @Deprecated("Deprecated in Java", ReplaceWith("back()"))
    override fun onBackPressed() {
        // Routed through back, so the hardware key closes the picker or returns to step 0 before
        // it leaves the screen.
        back()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.setOnMapClickListener(this)
        // Opens centred on the intent's coordinates at zoom 16 with a marker there, so the order's
        // stored location shows before any change.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude,longitude), 16f))
        //Marker
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(latitude,longitude))
        map.addMarker(markerOptions)
    }

    override fun onMapClick(latLng: LatLng) {
        // A tap replaces the marker and coordinates. Because they are then no longer 0,0, a fix
        // still pending from the location button is ignored, so the spinner is hidden here.
        map.clear()
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        latitude = latLng.latitude
        longitude = latLng.longitude
        //Marker
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(latitude,longitude))
        map.addMarker(markerOptions)
    }

    //Inits
    fun setFragments(){
        (supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment).getMapAsync(this)
        // The picker calls close when it dismisses itself; the flag is cleared so back does not
        // try to hide it a second time.
        pickerFragment.close = {
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        // Added once and kept hidden. Later it is only shown and hidden, so the same array and
        // select callback serve every time pick.
        fragmentManager.beginTransaction().add(R.id.id_container_order_resend,pickerFragment).hide(pickerFragment).commit()
    }

    fun setViews(){
        // Initial state is the first month, so there is no previous arrow, and the time and
        // provider rows stay hidden until a date and then a time are chosen.
        findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_time_layout).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.GONE
        if (getString(R.string.language)=="ar"){
            // The location layout starts one container width off-screen, to the left in Arabic and
            // to the right otherwise; firstStep slides it in.
            findViewById<RelativeLayout>(R.id.id_second_layout).translationX = -findViewById<RelativeLayout>(R.id.id_container_order_resend).width.toFloat()
        } else {
            findViewById<RelativeLayout>(R.id.id_second_layout).translationX = findViewById<RelativeLayout>(R.id.id_container_order_resend).width.toFloat()
        }
        dots = arrayOf(findViewById(R.id.id_first_dot),findViewById(R.id.id_second_dot))
        // Building and unit are prefilled from the stored preferences.
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val building = preferences.getString("Building","")
        val unit = preferences.getString("Unit","")
        id = intent.getStringExtra("ID")!!
        title = intent.getStringExtra("Title")!!
        longitude = intent.getStringExtra("Longitude")!!.toDouble()
        latitude = intent.getStringExtra("Latitude")!!.toDouble()
        findViewById<TextView>(R.id.id_title).text = title
        findViewById<EditText>(R.id.id_building_number).setText(building)
        findViewById<EditText>(R.id.id_unite_number).setText(unit)
        // Each entry holds a date string and its preferred_time array; the same array also drives
        // setCalendar(JSONArray) below.
        val array = Constants.jsonObject.getJSONArray("preferred_date")
        for (i in 0 until array.length()){
            val obj = array.get(i) as JSONObject
            val dateString = obj.getString("date")
            val timeArray = obj.getJSONArray("preferred_time")
            datesArray.add(CalendarDateClass(dateString,timeArray))
        }
        //calendar
        calendarAdapter = CalendarAdapter(calendarArray,this) {
            val c = calendarArray[it]
            if (!c.selectable) return@CalendarAdapter
            date = c.date
            setCalendar(monthArray[currentMoth].date)
            timesArray.clear()
            c.array.apply {
                for (i in 0 until this.length()){
                    val obj = this.get(i) as JSONObject
                    val id = obj.getString("Id")
                    val name = obj.getString("preferred_time")
                    val providers = obj.getJSONArray("providers")
                    timesArray.add(DateClass(id,name,providers))
                }
            }
            findViewById<RelativeLayout>(R.id.id_time_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.id_time).text = getString(R.string.select_a_time)
            findViewById<TextView>(R.id.id_time).setTextColor(getColor(R.color.dark_gray))
            findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.GONE
            time = null
            provider = null
        }
        // Seven columns, one per weekday, matching the seven header cells that each
        // setCalendar(Date) call adds first.
        val gridLayoutManager = GridLayoutManager(this,7,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.id_calendar_recycler_view).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.id_calendar_recycler_view).adapter = calendarAdapter
        // Builds monthArray and draws the first month; calendarAdapter must exist first because
        // setCalendar(Date) notifies it.
        setCalendar(array)
    }

    fun setButtons(){
        findViewById<ImageView>(R.id.id_back).setOnClickListener{
            back()
        }
        findViewById<ImageView>(R.id.id_location).setOnClickListener{
            // Without a ready map, the callback in getLocation would have nothing to draw on.
            if (!::map.isInitialized) return@setOnClickListener
            // Zeroing the coordinates lets the next fix pass the callback's 0,0 check. Until that
            // fix arrives, secondStep rejects the step.
            latitude = 0.0
            longitude = 0.0
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            getLocation()
        }
        findViewById<ImageView>(R.id.id_calendar_previous).setOnClickListener{
            // The arrows hide at the ends, so the index stays in range: with three months, next
            // hides at index 2 and previous at index 0.
            currentMoth--
            if (currentMoth==0){
                findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.id_calendar_next).visibility = View.VISIBLE
            val month = monthArray[currentMoth]
            val date = month.date
            findViewById<TextView>(R.id.id_month_text_view).text = month.title
            setCalendar(date)
        }
        findViewById<ImageView>(R.id.id_calendar_next).setOnClickListener{
            currentMoth++
            if (currentMoth==monthArray.count()-1){
                findViewById<ImageView>(R.id.id_calendar_next).visibility = View.GONE
            }
            findViewById<ImageView>(R.id.id_calendar_previous).visibility = View.VISIBLE
            val month = monthArray[currentMoth]
            val date = month.date
            findViewById<TextView>(R.id.id_month_text_view).text = month.title
            setCalendar(date)
        }
        findViewById<TextView>(R.id.id_time).setOnClickListener{
            // Set again on every tap so the picker reports into this screen's timesArray. Choosing
            // a slot stores it, loads its providers and clears any earlier provider.
            pickerFragment.select = {
                val dc = timesArray[it]
                findViewById<TextView>(R.id.id_time).text = dc.title
                findViewById<TextView>(R.id.id_time).setTextColor(getColor(R.color.black))
                time = dc
                providersArray = dc.array
                findViewById<RelativeLayout>(R.id.id_provider_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.id_provider).text = getString(R.string.select_a_provider)
                findViewById<TextView>(R.id.id_provider).setTextColor(getColor(R.color.dark_gray))
                provider = null
            }
            // The picker list is refilled from timesArray each time, so picker position i always
            // matches timesArray[i].
            pickerFragment.array.clear()
            for (i in 0 until timesArray.count()){
                val dc = timesArray[i]
                pickerFragment.array.add(PickerClass(dc.id,dc.title))
            }
            isOpen = true
            pickerFragment.adapter.notifyDataSetChanged()
            fragmentManager.beginTransaction().show(pickerFragment).commit()
        }
        findViewById<TextView>(R.id.id_provider).setOnClickListener{
            // Constants.select and Constants.providersArray are shared globals. The callback
            // indexes into the list rebuilt below, and it is the only place on this screen where
            // provider gets set.
            Constants.select = {
                val provider = Constants.providersArray[it]
                findViewById<TextView>(R.id.id_provider).text = provider.provider
                findViewById<TextView>(R.id.id_provider).setTextColor(getColor(R.color.black))
                this.provider = provider
            }
            Constants.providersArray.clear()
            // Each provider object must carry all six keys; a missing one makes getString throw a
            // JSONException, which is not caught here.
            for (i in 0 until providersArray.length()){
                val obj = providersArray[i] as JSONObject
                val id = obj.getString("Id")
                val companyName = obj.getString("company_name")
                val experience = obj.getString("experience_provider")
                val name = obj.getString("name")
                val rate = obj.getString("rate")
                val img = obj.getString("logo")
                Constants.providersArray.add(PreferredProviderClass(id,name,companyName,experience,rate,img))
            }
            startActivity(Intent(this, PreferredProviderActivity::class.java))
        }
        findViewById<TextView>(R.id.id_next).setOnClickListener{
            // Step 0 validates the form and slides to the location step; step 1 validates the
            // location and sends. The dots are updated to the resulting step afterwards.
            if (step==0){
                firstStep()
            }
            else if (step==1){
                secondStep()
            }
            reloadDots()
        }
    }

    //Calendar Functions
    fun setCalendar(dates: JSONArray){
        var tmpMonth = ""
        // Reads dates in array order and records a new month whenever the month name differs from
        // the previous date's, so a month is merged only where its dates are adjacent. The first
        // month found is also titled and drawn. An empty array records nothing and leaves the grid
        // empty.
        for (i in 0 until dates.length()){
            val obj = dates[i] as JSONObject
            val dateString = obj.getString("date")
            // Dates must have the yyyy/MM/dd shape; otherwise parse throws a ParseException, and
            // the !! guards against a null result.
            val dateFormatter = SimpleDateFormat("yyyy/MM/dd",Locale.ENGLISH)
            val monthFormat = SimpleDateFormat("MMMM",Locale.ENGLISH)
            val d = dateFormatter.parse(dateString)!!
            val monthString = monthFormat.format(d)
            if(monthString!=tmpMonth){
                // The stored Date is the first offered day of that month; setCalendar(Date) uses
                // only its year and month.
                monthArray.add(MonthClass(monthString,d))
                if (tmpMonth.isEmpty()){
                    findViewById<TextView>(R.id.id_month_text_view).text = monthString
                    setCalendar(d)
                }
                tmpMonth = monthString
            }
        }
        // With one month or none, there is nowhere to move forward to.
        if (monthArray.count()<2){
            findViewById<ImageView>(R.id.id_calendar_next).visibility = View.GONE
        }
    }

    fun setCalendar(month: Date){
        // Rebuilds the whole grid for the month of the given date, so the previous month's cells
        // never linger.
        calendarArray.clear()
        for (name in arrayOf("S","M","T","W","Th","F","S")){
            calendarArray.add(CalendarClass("Week",name,"", JSONArray(),false,false))
        }
        // For example, if the day before the 1st is a Wednesday (4), the 1st is a Thursday and
        // four blanks fill Sunday to Wednesday.
        val startOfMonth = getStartOfWeek(month)
        val numberOfDays = getNumberOfDays(month)
        // getStartOfWeek returns a DAY_OF_WEEK value, so it is 1..7; 7 means the 1st is a Sunday.
        val start = if (startOfMonth==7){ 0 } else { startOfMonth }
        for (i in 1..start){
            calendarArray.add(CalendarClass("Empty","","", JSONArray(),false,false))
        }
        // Builds each day's key in the same yyyy/MM/dd shape as the server dates, zero-padding
        // days below 10: day 5 ends in /05 and day 12 in /12.
        val format = SimpleDateFormat("yyyy/MM/",Locale.ENGLISH)
        for (i in 1..numberOfDays){
            val date = if (i>9){
                "${format.format(month)}$i"
            }
            else {
                "${format.format(month)}0$i"
            }
            // Only days present in datesArray are selectable, and the one equal to the stored date
            // is flagged as selected.
            if (datesArray.any { it.date == date }){
                val dateClass = datesArray.first{it.date==date}
                calendarArray.add(CalendarClass("Month",i.toString(), dateClass.date, dateClass.array,true, (dateClass.date==this.date) ))
            }
            else {
                calendarArray.add(CalendarClass("Month",i.toString(),"", JSONArray(),false, false))
            }
        }
        calendarAdapter.notifyDataSetChanged()
    }

    fun getNumberOfDays(date: Date): Int{
        val calendar = Calendar.getInstance()
        calendar.time = date
        // getActualMaximum gives 28 to 31, depending on the month and, for February, the year.
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun getStartOfWeek(date: Date): Int{
        val calendar = Calendar.getInstance()
        calendar.time = date
        // Day 0 rolls the lenient Calendar back to the last day of the previous month. The
        // returned DAY_OF_WEEK (Sunday 1 to Saturday 7) is therefore the weekday just before the
        // 1st, which equals the number of leading blank cells.
        calendar.set(Calendar.DAY_OF_MONTH,0)
        return calendar.get(Calendar.DAY_OF_WEEK)
    }


    //order functions
    fun firstStep(){
        val building = findViewById<EditText>(R.id.id_building_number).text.toString()
        val unit = findViewById<EditText>(R.id.id_unite_number).text.toString()
        // All five inputs are required. time and provider become non-null only through the picker
        // and provider callbacks, and a new date or time resets them.
        if (building.isNotEmpty() && unit.isNotEmpty() && date.isNotEmpty() && time!=null && provider!=null){
            step = 1
            // The button now reads send, and both layouts slide by one container width, mirrored
            // for Arabic.
            findViewById<TextView>(R.id.id_next).text = getString(R.string.send)
            findViewById<RelativeLayout>(R.id.id_second_layout).visibility = View.VISIBLE
            if (getString(R.string.language)=="ar"){
                animate(0f,1f,findViewById(R.id.id_first_layout))
                animate(-1f,0f,findViewById(R.id.id_second_layout))
            } else {
                animate(0f,-1f,findViewById(R.id.id_first_layout))
                animate(1f,0f,findViewById(R.id.id_second_layout))
            }
        }
        else {
            Toast.makeText(this, getString(R.string.empty_alert), Toast.LENGTH_LONG).show()
        }
    }

    fun secondStep(){
        // Exactly 0.0 in either coordinate counts as no location, including right after the
        // location button zeroes them.
        if (longitude!=0.0 && latitude!=0.0){
            // The button is swapped for a spinner while the request runs; sendSuccess, the parse
            // catch and sendError swap it back.
            findViewById<TextView>(R.id.id_next).visibility = View.GONE
            findViewById<ProgressBar>(R.id.id_next_progress_bar).visibility = View.VISIBLE
            send()
        }
        else {
            Toast.makeText(this, getString(R.string.location_alert), Toast.LENGTH_LONG).show()
        }
    }

    fun back(){
        // Back unwinds in order: close the picker first, then return from step 1 to step 0 with
        // the reverse slide, and finish the activity only from step 0.
        if (isOpen){
            isOpen = false
            fragmentManager.beginTransaction().hide(pickerFragment).commit()
        }
        else if (step==1){
            step = 0
            findViewById<TextView>(R.id.id_next).text = getString(R.string.next)
            if (getString(R.string.language)=="ar"){
                animate(1f,0f,findViewById(R.id.id_first_layout))
                animate(0f,-1f,findViewById(R.id.id_second_layout))
            } else {
                animate(-1f,0f,findViewById(R.id.id_first_layout))
                animate(0f,1f,findViewById(R.id.id_second_layout))
            }
        }
        else {
            finish()
        }
        reloadDots()
    }

    //Location
    @SuppressLint("MissingPermission")
    fun getLocation(){
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Either coarse or fine permission is enough. Without either, the request at the end
        // reports to onRequestPermissionsResult, which calls this method again once permission is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates arrive every 10 s, or every 5 s at the fastest, until the next request or
            // onDestroy removes them. The callback only acts while the coordinates are 0,0.
            val locationRequest = LocationRequest.create().apply {
                interval = 10000
                fastestInterval = 5000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
            val locationCallback = object : LocationCallback(){
                override fun onLocationResult(p0: LocationResult) {
                    // Only the first location in each delivered batch is used.
                    val location = p0.locations.first()
                    if (latitude==0.0 && longitude==0.0){
                        map.clear()
                        latitude = location.latitude
                        longitude = location.longitude
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude,longitude), 16f))
                        //Marker
                        val markerOptions = MarkerOptions()
                        markerOptions.position(LatLng(latitude,longitude))
                        map.addMarker(markerOptions)
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    }
                }
            }
            // Turns on the map's own my-location layer, which is allowed here because a location
            // permission was confirmed above.
            map.isMyLocationEnabled = true
            // Updates start only if the location settings check succeeds.
            task.addOnSuccessListener {
                // Only one callback stays registered: the previous one is removed before the new
                // one is stored and started.
                this.locationCallback?.let { previous -> fusedLocationClient.removeLocationUpdates(previous) }
                this.locationCallback = locationCallback
                fusedLocationClient.requestLocationUpdates(locationRequest,locationCallback,null)
            }
            task.addOnFailureListener {
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
            }
            return
        }
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION),LOCATION_RESULT)
    }

    /**
     * Slides a layout by fractions of the container width over 400 ms; 0 to -1 moves it one full
     * width to the left. The width is read again on every frame.
     */
    fun animate(from: Float, to: Float, layout: RelativeLayout){
        ValueAnimator.ofFloat(from,to).apply {
            addUpdateListener {
                layout.translationX = it.animatedValue as Float*findViewById<RelativeLayout>(R.id.id_container_order_resend).width
            }
            interpolator = LinearInterpolator()
            duration = 400
        }.start()
    }

    fun reloadDots(){
        // The dot whose index equals step is highlighted and the other is grey.
        for (i in 0 until dots.count()){
            val dot = dots[i]
            if (i==step){
                dot.setBackgroundResource(R.drawable.view_drawable_dot)
            }
            else {
                dot.setBackgroundResource(R.drawable.view_drawable_dot_gray)
            }
        }
    }

    //Upload Order
    fun send(){
        // The stored token goes into the Authorization header; the "" default makes it empty
        // rather than null when nothing is stored.
        val token = preferences.getString("Token","")
        val url = Constants.url+"edit_order.php"
        val stringRequest = object : StringRequest(Method.POST,url,
            {
                try {
                    // A response that is not JSON, or lacks the error key, throws a JSONException;
                    // the catch shows it and restores the send button.
                    sendSuccess(it)
                } catch (e: JSONException){
                    Toast.makeText(this,e.toString(), Toast.LENGTH_LONG).show()
                    findViewById<ProgressBar>(R.id.id_next_progress_bar).visibility = View.GONE
                    findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
                }
            },
            {
                sendError()
            }){
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Authorization"] = token!!
                return headers
            }
            // Sent as form fields. time and provider are non-null here because secondStep is
            // reached only after firstStep has checked them.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["language"] = getString(R.string.language)
                params["order_Id"] = id
                params["google_latitude"] = latitude.toString()
                params["google_longitude"] = longitude.toString()
                params["building_number"] = findViewById<EditText>(R.id.id_building_number).text.toString()
                params["unit_number"] = findViewById<EditText>(R.id.id_unite_number).text.toString()
                params["preferred_date"] = date
                params["preferred_time"] = time!!.id
                params["provider_Id"] = provider!!.id
                return params
            }
        }
        // Queued on the shared Volley queue, which delivers both listeners on the main thread, so
        // they can touch views directly.
        Singleton.getInstance(this).addToRequestQueue(stringRequest)
    }

    fun sendError(){
        // Handles network or HTTP failure: it restores the send button and shows a generic error,
        // so the user can press send again.
        println("Error2")
        findViewById<ProgressBar>(R.id.id_next_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
        Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
    }

    fun sendSuccess(response: String){
        val obj = JSONObject(response)
        val error = obj.getString("error")
        // An error value of "0" means success, and a dialog confirms it; its OK button opens
        // MainActivity with CLEAR_TOP and the Order flag. Any other value shows the server's
        // message, which must be present or getString throws.
        if (error=="0"){
            val alert = AlertDialog.Builder(this)
            alert.setTitle(getString(R.string.edit_alert))
            alert.setPositiveButton(getString(R.string.ok)){ dialog, _ ->
                val intent = Intent(this,MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("Order",true)
                startActivity(intent)
            }
            alert.create().show()
        }
        else {
            val message = obj.getString("message")
            Toast.makeText(this,message, Toast.LENGTH_LONG).show()
        }
        // This runs on both outcomes. A JSONException from parsing skips it, and the listener's
        // catch does the same after its toast.
        findViewById<ProgressBar>(R.id.id_next_progress_bar).visibility = View.GONE
        findViewById<TextView>(R.id.id_next).visibility = View.VISIBLE
    }
}
