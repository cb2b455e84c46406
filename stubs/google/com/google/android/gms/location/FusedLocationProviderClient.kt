// Plain stand-in for the fused location provider client (play-services-location): hands the request on to the
// platform LocationManager (GPS and network providers, plus their last known fix) and reports to a LocationCallback
// until it is removed.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?) {
        val target = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in manager.allProviders }
        val listener = LocationListener { location: Location -> callback.onLocationResult(LocationResult(listOf(location))) }
        listeners[callback] = manager to listener
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, target) }
        val last = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (last != null) Handler(target).post { callback.onLocationResult(LocationResult(listOf(last))) }
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { (manager, listener) -> manager.removeUpdates(listener) }
    }

    private companion object {
        val listeners = HashMap<LocationCallback, Pair<LocationManager, LocationListener>>()
    }
}
