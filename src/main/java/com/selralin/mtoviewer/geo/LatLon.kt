/*
 * Geographic position with optional fix accuracy and speed.
 */
package com.selralin.mtoviewer.geo

data class LatLon(
    val lat: Double,
    val lon: Double,
    val accuracyMeters: Float? = null,
    val speedMps: Float? = null
)
