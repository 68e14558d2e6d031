package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult

import org.maplibre.android.maps.MapLibreMap

/** Removes the camera-idle listener that the caller attached to [map]. */
internal class CameraIdleListenerRemover(
    private val map: MapLibreMap,
    private val listener: MapLibreMap.OnCameraIdleListener
) : DisposableEffectResult {
    /**
     * Removal needs the same listener instance that was added, or it stays attached.
     */
    override fun dispose() {
        map.removeOnCameraIdleListener(listener)
    }
}
