/*
 * Closest claim corner found, with distance, bearing and containment.
 */
package com.selralin.mtoviewer.geo

data class NearestCornerResult(
    val corner: LatLon,
    val distanceMeters: Double,
    val bearingDegrees: Double,
    val tenureNumber: String?,
    val insideClaim: Boolean
)
