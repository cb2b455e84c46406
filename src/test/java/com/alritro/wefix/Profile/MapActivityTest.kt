/*
 * Drives MapActivity under Robolectric with a shadowed LocationManager. The first test checks that
 * a simulated fix becomes the only marker, that repeated taps on the location button add no update
 * listeners, and that destroying the screen leaves none registered. The second checks that with
 * location switched off, the screen shows the error toast and hides its progress bar.
 */
package com.alritro.wefix.Profile

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.View

import com.alritro.wefix.AppTest
import com.alritro.wefix.Launch.toastShows
import com.alritro.wefix.R
import com.google.android.gms.maps.model.LatLng

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MapActivityTest : AppTest() {

    /**
     * A getter, so each use fetches the shadow of the current context's LocationManager instead of
     * keeping one.
     */
    private val locations get() = shadowOf(context.getSystemService(LocationManager::class.java))

    @Test
    fun approximateLocationIsUsedAndUpdatesEndWithTheScreen() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val screen = Robolectric.buildActivity(MapActivity::class.java).create()
        // The location button is tapped after create but before start and resume, so the request
        // has to survive the later lifecycle steps. Only coarse permission is granted, so the fix
        // is simulated from the network provider.
        screen.get().click(R.id.id_location)
        screen.start().postCreate(null).resume().visible()
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 23.59; longitude = 58.41 })
        waitFor { screen.get().map.markers.map { it.position } == listOf(LatLng(23.59, 58.41)) }
        // This is the listener count after the first fix. The two taps that follow must leave it
        // unchanged.
        val listening = locations.locationUpdateListeners.size
        screen.get().click(R.id.id_location)
        screen.get().click(R.id.id_location)
        assertEquals(listening, locations.locationUpdateListeners.size)
        screen.pause().stop().destroy()
        assertEquals(0, locations.locationUpdateListeners.size)
    }

    @Test
    fun locationOffStopsTheSpinner() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        locations.setLocationEnabled(false)
        val screen = launch(MapActivity::class.java)
        toastShows(screen.getString(R.string.error_alert))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.id_progress_bar).visibility)
    }
}
