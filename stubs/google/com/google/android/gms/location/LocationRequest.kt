// Plain stand-in for the fused location provider's LocationRequest (play-services-location): the asked update rate.
package com.google.android.gms.location

class LocationRequest private constructor() {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        @JvmStatic
        fun create() = LocationRequest()
    }
}
