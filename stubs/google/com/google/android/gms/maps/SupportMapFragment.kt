// Plain stand-in for Google Maps' SupportMapFragment (play-services-maps): shows a solid placeholder view in place
// of the map and hands out one in-memory GoogleMap; a click on the placeholder is a tap on the map.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap()
    private val waiting = mutableListOf<OnMapReadyCallback>()
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context).apply {
            setBackgroundColor(Color.rgb(170, 211, 223))
            setOnClickListener { map.tap() }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (waiting.isNotEmpty()) handler.post(::deliver)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting += callback
        handler.post(::deliver)
    }

    private fun deliver() {
        if (view == null) return
        val ready = waiting.toList()
        waiting.clear()
        ready.forEach { it.onMapReady(map) }
    }
}
