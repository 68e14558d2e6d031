package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult

import org.maplibre.android.maps.MapLibreMap

/** Removes the map-click listener that the caller attached to [map]. */
internal class MapClickListenerRemover(
    private val map: MapLibreMap,
    private val listener: MapLibreMap.OnMapClickListener
) : DisposableEffectResult {
    /**
     * Removal needs the same listener instance that was added, or it stays attached.
     */
    override fun dispose() {
        map.removeOnMapClickListener(listener)
    }
}
