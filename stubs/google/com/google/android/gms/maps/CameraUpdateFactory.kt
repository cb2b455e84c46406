// Plain stand-in for Google Maps' CameraUpdateFactory (play-services-maps): builds camera moves to a point.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate = CameraUpdate(CameraPosition(latLng, zoom))
}
