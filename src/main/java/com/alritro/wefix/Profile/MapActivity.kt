/*
 * Lets the user pick a position on a Google map and saves it. onCreate opens the preferences and
 * requests the map. onMapReady either restores a saved Latitude/Longitude with a marker or calls
 * getLocation, which checks location permission and settings and subscribes to fused location
 * updates. The latitude and longitude fields are shared by map taps, the location callback and the
 * save button, and (0.0, 0.0) means nothing has been chosen, so only the first fix after a reset
 * moves the marker. Save passes the pair to Constants.reloadMap, stores it as floats and finishes;
 * onDestroy unsubscribes the callback.
 */
package com.alritro.wefix.Profile

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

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
import com.alritro.wefix.Classes.Constants
import com.alritro.wefix.R

class MapActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {
    /**
     * Request code for the permission dialog, matched in onRequestPermissionsResult.
     */
    val LOCATION_RESULT = 0
    /**
     * Zero in both coordinates means no position has been chosen; the location callback writes
     * only while this holds.
     */
    var latitude = 0.0
    var longitude = 0.0
    lateinit var map: GoogleMap
    lateinit var preferences: SharedPreferences
    /**
     * The single active subscription, kept so it can be removed before subscribing again and in
     * onDestroy.
     */
    var callback: LocationCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Constants.setLocale(this)
        setContentView(R.layout.activity_map)
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        if (getString(R.string.language) == "ar") {findViewById<ImageView>(R.id.id_back).rotation= 180.0F}
        setFragments()
        setButtons()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_RESULT) {
            // Only the first result is checked, which belongs to the coarse permission since it is
            // requested first. A denial does nothing further.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation()
            }
        }
    }

    fun setFragments() {
        // The cast requires R.id.id_map in the layout to be a SupportMapFragment; the map itself
        // arrives later in onMapReady.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.id_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    fun setButtons() {
        findViewById<ImageView>(R.id.id_back).setOnClickListener{finish()}
        findViewById<ImageView>(R.id.id_location).setOnClickListener{
            // map is set only in onMapReady, so taps before then are ignored instead of throwing.
            if (!::map.isInitialized) return@setOnClickListener
            // Resetting to 0,0 lets the next location fix replace the current choice.
            latitude = 0.0
            longitude = 0.0
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            getLocation()
        }
        findViewById<TextView>(R.id.id_save).setOnClickListener{
            // Saves even when nothing was chosen, in which case 0.0,0.0 is passed on and stored.
            Constants.reloadMap.invoke(latitude, longitude)
            val editPreferences = preferences.edit()
            // Stored as Float, so precision drops; onMapReady reads the values back with 0.0F as
            // the missing value.
            editPreferences.putFloat("Longitude", longitude.toFloat())
            editPreferences.putFloat("Latitude", latitude.toFloat())
            editPreferences.apply()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the latest callback so no fixes arrive after the activity is gone.
        callback?.let { LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(it) }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map.setOnMapClickListener(this)
        val longitudePreference = preferences.getFloat("Longitude", 0.0F)
        val latitudePreference = preferences.getFloat("Latitude", 0.0F)
        // Both values must be non-zero, so a saved point with exactly 0 latitude or longitude
        // counts as unsaved and the device location is fetched instead.
        if (longitudePreference != 0.0F && latitudePreference != 0.0F) {
            longitude = longitudePreference.toDouble()
            latitude = latitudePreference.toDouble()
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0F))
            val myLocationMarker = MarkerOptions()
            myLocationMarker.position(LatLng(latitude, longitude))
            map.addMarker(myLocationMarker)
        } else {
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.VISIBLE
            getLocation()
        }
    }

    override fun onMapClick(p0: LatLng) {
        // A tap replaces the previous marker and blocks any pending fix, since the callback writes
        // only while both coordinates are zero.
        map.clear()
        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        latitude = p0.latitude
        longitude = p0.longitude
        val myLocationMarker = MarkerOptions()
        myLocationMarker.position(LatLng(latitude, longitude))
        map.addMarker(myLocationMarker)
    }

    fun getLocation() {
        val fusedClient = LocationServices.getFusedLocationProviderClient(this)
        // Coarse or fine permission must be granted, or the permissions are requested instead.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates come every 10 s, at most every 5 s, at high accuracy; the settings check
            // must succeed before subscribing.
            val locationRequest = LocationRequest.create()
            locationRequest.interval = 10000
            locationRequest.fastestInterval = 5000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val client = LocationServices.getSettingsClient(this)
            val taskClient = client.checkLocationSettings(builder.build())
            // Only the first fix is used while no position has been chosen yet
            val locationCallBack = object : LocationCallback() {
                override fun onLocationResult(p0: LocationResult) {
                    // Later fixes keep arriving but are ignored once a coordinate is set; the
                    // subscription lasts until it is replaced or onDestroy runs.
                    val myLocation = p0.locations.first()
                    if (latitude == 0.0 && longitude == 0.0) {
                        map.clear()
                        latitude = myLocation.latitude
                        longitude = myLocation.longitude
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 16.0F))
                        val myLocationMarker = MarkerOptions()
                        myLocationMarker.position(LatLng(latitude, longitude))
                        map.addMarker(myLocationMarker)
                        findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                    }
                }
            }
            // Turns on the map's my-location layer, which is done only inside the
            // permission-granted branch.
            map.isMyLocationEnabled = true
            taskClient.addOnSuccessListener {
                // Drops any earlier subscription, so repeated taps on the location button leave
                // one callback active.
                callback?.let { fusedClient.removeLocationUpdates(it) }
                callback = locationCallBack
                fusedClient.requestLocationUpdates(locationRequest, locationCallBack, null)
            }
            // If the settings check fails, for example because location is switched off, the
            // spinner is hidden, a toast is shown and no updates are requested.
            taskClient.addOnFailureListener {
                findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
                Toast.makeText(this, getString(R.string.error_alert), Toast.LENGTH_LONG).show()
            }
        } else { requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), LOCATION_RESULT
        )
            // The spinner is hidden while the permission dialog is shown; a grant calls
            // getLocation again without showing it.
            findViewById<ProgressBar>(R.id.id_progress_bar).visibility = View.GONE
        }
    }
}
