// Plain stand-in for Google Maps' OnMapReadyCallback (play-services-maps): receives the stand-in GoogleMap.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
