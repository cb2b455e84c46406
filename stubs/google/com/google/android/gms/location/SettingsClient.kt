// Plain stand-in for the fused location provider's SettingsClient (play-services-location): the settings check
// always succeeds.
package com.google.android.gms.location

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor() {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        Tasks.forResult(LocationSettingsResponse())
}
