// Stand-in for MapLibre Android's Projection (org.maplibre.android.maps).
// Spherical Web Mercator maths only (512 * 2^zoom px world, camera target at the
// view centre); the stand-in SDK draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Projection internal constructor(private val mapView: MapView, private val map: MapLibreMap) {

    /**
     * Only the camera target and zoom are used: bearing and tilt are ignored, whereas MapLibre's
     * Projection takes both into account.
     */
    fun fromScreenLocation(point: PointF): LatLng {
        val (centreX, centreY) = worldCentre()
        val size = worldSize()
        val x = centreX + point.x - mapView.width / 2.0
        val y = centreY + point.y - mapView.height / 2.0
        val longitude = x / size * 360.0 - 180.0
        val latitude = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y / size))) - PI / 2)
        return LatLng(latitude, longitude)
    }

    fun toScreenLocation(latLng: LatLng): PointF {
        val (centreX, centreY) = worldCentre()
        val (x, y) = toWorld(latLng)
        return PointF(
            (x - centreX + mapView.width / 2.0).toFloat(),
            (y - centreY + mapView.height / 2.0).toFloat(),
        )
    }

    val visibleRegion: VisibleRegion
        get() {
            val topLeft = fromScreenLocation(PointF(0f, 0f))
            val bottomRight = fromScreenLocation(PointF(mapView.width.toFloat(), mapView.height.toFloat()))
            return VisibleRegion(
                LatLngBounds(
                    latNorth = topLeft.latitude,
                    latSouth = bottomRight.latitude,
                    lonEast = bottomRight.longitude,
                    lonWest = topLeft.longitude,
                )
            )
        }

    private fun worldSize(): Double = 512.0 * 2.0.pow(map.cameraPosition.zoom)

    private fun worldCentre(): Pair<Double, Double> =
        toWorld(map.cameraPosition.target ?: LatLng(0.0, 0.0))

    private fun toWorld(latLng: LatLng): Pair<Double, Double> {
        val size = worldSize()
        val latitude = Math.toRadians(latLng.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        val x = (latLng.longitude + 180.0) / 360.0 * size
        val y = (1 - ln(tan(PI / 4 + latitude / 2)) / PI) / 2 * size
        return x to y
    }

    private companion object {
        const val MAX_LATITUDE = 85.05112877980659
    }
}
