// Plain stand-in for the fused location provider's SettingsClient (play-services-location): the settings check
// fails when the request asks for location and the device's GPS and network providers are both off.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (request.requests.isNotEmpty() && listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .none { manager.isProviderEnabled(it) }) {
            Tasks.forException(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off")))
        } else {
            Tasks.forResult(LocationSettingsResponse())
        }
}
