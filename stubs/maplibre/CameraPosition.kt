// Stand-in for MapLibre Android's CameraPosition (org.maplibre.android.camera).
// Holds a target and zoom only; the stand-in SDK draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Only target and zoom; MapLibre's also carries bearing and tilt.
 */
data class CameraPosition(val target: LatLng?, val zoom: Double) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng?): Builder = apply { this.target = target }

        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }

        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}
