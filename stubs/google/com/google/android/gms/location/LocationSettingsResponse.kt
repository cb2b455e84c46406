// Plain stand-in for the fused location provider's LocationSettingsResponse (play-services-location).
package com.google.android.gms.location

class LocationSettingsResponse internal constructor()
