// Stand-in for MapLibre Android's MapLibreMap (org.maplibre.android.maps).
// It draws nothing: it keeps the camera and style it is given and calls its listeners
// (posted to the main looper through its MapView).
package org.maplibre.android.maps

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap internal constructor(private val mapView: MapView) {

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val cameraIdleListeners = mutableListOf<OnCameraIdleListener>()
    private val mapClickListeners = mutableListOf<OnMapClickListener>()

    val projection = Projection(mapView, this)

    var style: Style? = null
        private set

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        set(value) {
            field = value
            mapView.deliver { cameraIdleListeners.toList().forEach { it.onCameraIdle() } }
        }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val loaded = builder.build()
        // The style can be read at once, before its callback runs. MapLibre's getStyle gives null
        // until the style has fully loaded.
        style = loaded
        mapView.deliver { callback.onStyleLoaded(loaded) }
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) {
        cameraIdleListeners += listener
    }

    fun removeOnCameraIdleListener(listener: OnCameraIdleListener) {
        cameraIdleListeners -= listener
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners += listener
    }

    fun removeOnMapClickListener(listener: OnMapClickListener) {
        mapClickListeners -= listener
    }

    /** Called by the MapView on a tap: listeners in order until one consumes it. */
    internal fun click(point: LatLng) {
        mapView.deliver { mapClickListeners.toList().any { it.onMapClick(point) } }
    }
}
