// Stand-in for MapLibre Android's geometry types (org.maplibre.android.geometry).
// Plain values only; the stand-in SDK draws nothing.
package org.maplibre.android.geometry

/**
 * No range checks, unlike MapLibre's LatLng, which rejects invalid latitudes.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latNorth: Double,
    val latSouth: Double,
    val lonEast: Double,
    val lonWest: Double,
)

data class VisibleRegion(val latLngBounds: LatLngBounds)
