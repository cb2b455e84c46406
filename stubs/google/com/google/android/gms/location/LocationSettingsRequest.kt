// Plain stand-in for the fused location provider's LocationSettingsRequest (play-services-location).
package com.google.android.gms.location

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}
