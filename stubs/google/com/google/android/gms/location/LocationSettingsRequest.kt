// Plain stand-in for the fused location provider's LocationSettingsRequest (play-services-location).
package com.google.android.gms.location

class LocationSettingsRequest private constructor() {
    class Builder {
        fun build() = LocationSettingsRequest()
    }
}
