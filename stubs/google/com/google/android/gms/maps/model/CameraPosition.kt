// Plain stand-in for Google Maps' CameraPosition (play-services-maps): where the stand-in map is looking.
package com.google.android.gms.maps.model

data class CameraPosition(val target: LatLng, val zoom: Float)
