/*
 * Spherical-earth helpers for LatLon positions: great-circle distance, initial bearing,
 * point-in-polygon tests and rings approximating shapes around a point. nearestCorner combines
 * them, scanning every corner of every claim and, for the closest, recording distance, bearing and
 * whether the position lies inside that claim. The ring builders convert metres to degrees with a
 * flat local scale.
 */
package com.selralin.mtoviewer.geo

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    /**
     * Mean Earth radius, which distanceMeters scales by linearly.
     */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /**
     * Haversine formula, where h is the squared half-chord; 0.001° of latitude gives about 111.2
     * m.
     */
    fun distanceMeters(a: LatLon, b: LatLon): Double {
        val latDelta = Math.toRadians(b.lat - a.lat)
        val lonDelta = Math.toRadians(b.lon - a.lon)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(latDelta / 2).pow(2) +
            cos(lat1) * cos(lat2) * sin(lonDelta / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    fun bearingDegrees(a: LatLon, b: LatLon): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        val deg = Math.toDegrees(atan2(y, x))
        // atan2 yields -180 to 180; adding 360 then taking the modulo maps -90 to 270.
        return (deg + 360.0) % 360.0
    }

    /**
     * Even-odd ray casting with lat as y and lon as x; an empty ring returns false.
     */
    fun pointInRing(point: LatLon, ring: List<LatLon>): Boolean {
        var inside = false
        // j trails i, so the first pass tests the closing edge from the last point to the first.
        var j = ring.size - 1
        for (i in ring.indices) {
            val pi = ring[i]
            val pj = ring[j]
            // The straddle test short-circuits first, so the division never sees equal latitudes.
            val intersect =
                (pi.lat > point.lat) != (pj.lat > point.lat) &&
                    point.lon < (pj.lon - pi.lon) * (point.lat - pi.lat) / (pj.lat - pi.lat) + pi.lon
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    fun nearestCorner(
        position: LatLon,
        claims: List<Pair<String?, List<LatLon>>>
    ): NearestCornerResult? {
        var best: NearestCornerResult? = null
        for ((tenure, corners) in claims) {
            for (corner in corners) {
                val d = distanceMeters(position, corner)
                // Strict less-than keeps the earliest corner on ties; insideClaim treats that
                // claim's corner list as its ring.
                if (best == null || d < best.distanceMeters) {
                    best = NearestCornerResult(
                        corner = corner,
                        distanceMeters = d,
                        bearingDegrees = bearingDegrees(position, corner),
                        tenureNumber = tenure,
                        insideClaim = pointInRing(position, corners)
                    )
                }
            }
        }
        // Null when no claim has any corners.
        return best
    }

    /** Closed diamond-shaped ring of points around a location. */
    fun diamondRing(point: LatLon, radiusMeters: Double = 6.0): List<LatLon> {
        val latScale = 111_320.0
        // Longitude degrees shrink with cos(lat), clamped at 0.01; at 60° a 6 m radius gives about
        // 0.000108°.
        val lonScale = latScale * cos(Math.toRadians(point.lat)).coerceAtLeast(0.01)
        val dLat = radiusMeters / latScale
        val dLon = radiusMeters / lonScale
        // North, east, south, west, then north again to close the ring.
        return listOf(
            LatLon(point.lat + dLat, point.lon),
            LatLon(point.lat, point.lon + dLon),
            LatLon(point.lat - dLat, point.lon),
            LatLon(point.lat, point.lon - dLon),
            LatLon(point.lat + dLat, point.lon)
        )
    }

    fun centroid(points: List<LatLon>): LatLon? {
        if (points.isEmpty()) return null
        val lat = points.sumOf { it.lat } / points.size
        val lon = points.sumOf { it.lon } / points.size
        return LatLon(lat, lon)
    }

    /** Closed circular ring of points around a location. */
    fun circleRing(point: LatLon, radiusMeters: Double, segments: Int = 32): List<LatLon> {
        val latScale = 111_320.0
        val lonScale = latScale * cos(Math.toRadians(point.lat)).coerceAtLeast(0.01)
        val dLat = radiusMeters / latScale
        val dLon = radiusMeters / lonScale
        // The inclusive range gives segments+1 points, the last repeating the first, starting due
        // east.
        return (0..segments).map { i ->
            val angle = 2.0 * PI * i / segments
            LatLon(
                point.lat + dLat * sin(angle),
                point.lon + dLon * cos(angle)
            )
        }
    }
}
