// Plain stand-in for Google Maps' CameraUpdate (play-services-maps): a camera move the stand-in GoogleMap applies.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val position: CameraPosition)
