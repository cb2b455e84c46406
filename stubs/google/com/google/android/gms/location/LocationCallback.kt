// Plain stand-in for the fused location provider's LocationCallback (play-services-location): receives updates.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
