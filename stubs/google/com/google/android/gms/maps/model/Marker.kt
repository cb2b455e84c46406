// Plain stand-in for Google Maps' Marker (play-services-maps): a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model

class Marker internal constructor(val position: LatLng)
