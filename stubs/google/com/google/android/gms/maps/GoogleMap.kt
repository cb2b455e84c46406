// Plain stand-in for Google Maps' GoogleMap (play-services-maps): keeps the camera, the markers and the map
// settings in memory; a tap on SupportMapFragment's placeholder reaches the click listener at the camera target.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    private val markerList = mutableListOf<Marker>()
    val markers: List<Marker> get() = markerList.toList()
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    private var clickListener: OnMapClickListener? = null

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(checkNotNull(options.position) { "MarkerOptions has no position" })
        markerList += marker
        return marker
    }

    fun clear() = markerList.clear()

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        clickListener = listener
    }

    internal fun tap() {
        clickListener?.onMapClick(cameraPosition.target)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_HYBRID = 4
    }
}
