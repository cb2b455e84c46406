// Plain stand-in for the fused location provider's LocationResult (play-services-location): the fixes of one update.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val locations: List<Location>)
