/*
 * Pins GeoUtils' geometry rules with hand-checked numbers: great-circle distance and compass
 * bearing, a point-in-ring test that gives a shared edge to exactly one of two touching boxes, and
 * nearestCorner's handling of ties, claims without corners, and the inside flag.
 */
package com.selralin.mtoviewer

import com.selralin.mtoviewer.geo.GeoUtils
import com.selralin.mtoviewer.geo.LatLon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoUtilsTest {
    private val o = LatLon(0.0, 0.0)

    private fun box(lat: Double, lon: Double) =
        listOf(LatLon(lat, lon), LatLon(lat, lon + 1), LatLon(lat + 1, lon + 1), LatLon(lat + 1, lon))

    @Test fun distanceAndBearingWrapToZeroUpTo360() {
        // One degree of latitude on a 6,371 km sphere is π/180 × 6,371,000 ≈ 111,194.93 m.
        assertEquals(111_194.93, GeoUtils.distanceMeters(o, LatLon(1.0, 0.0)), 0.01)
        assertEquals(0.0, GeoUtils.distanceMeters(LatLon(49.9, -119.5), LatLon(49.9, -119.5)), 0.0)
        listOf(LatLon(1.0, 0.0) to 0.0, LatLon(0.0, 1.0) to 90.0, LatLon(-1.0, 0.0) to 180.0, LatLon(0.0, -1.0) to 270.0)
            .forEach { (to, deg) -> assertEquals(deg, GeoUtils.bearingDegrees(o, to), 1e-9) }
    }

    @Test fun pointInRingOwnsSharedEdgeOnceAndEmptyRingHoldsNothing() {
        val west = box(0.0, 0.0)
        val east = box(0.0, 1.0)
        assertTrue(GeoUtils.pointInRing(LatLon(0.5, 0.5), west))
        assertTrue(GeoUtils.pointInRing(LatLon(0.5, 0.5), west + west[0]))
        assertFalse(GeoUtils.pointInRing(LatLon(0.5, 1.5), west))
        val edge = LatLon(0.5, 1.0)
        // A point on the line lon = 1.0 belongs to the east box only, and one on lat = 1.0 to the
        // box above, so a point lies in at most one of two adjoining claims.
        assertEquals(listOf(false, true), listOf(west, east).map { GeoUtils.pointInRing(edge, it) })
        val top = LatLon(1.0, 0.5)
        assertEquals(listOf(false, true), listOf(west, box(1.0, 0.0)).map { GeoUtils.pointInRing(top, it) })
        assertFalse(GeoUtils.pointInRing(o, emptyList()))
    }

    @Test fun nearestCornerKeepsFirstOfTiesAndIsNullWithoutCorners() {
        val e = "E" to listOf(LatLon(0.0, 1.0))
        val w = "W" to listOf(LatLon(0.0, -1.0))
        val none = "N" to emptyList<LatLon>()
        // E and W are both one degree away; the first in list order wins, and the claim without
        // corners is skipped.
        with(GeoUtils.nearestCorner(o, listOf(none, e, w))!!) {
            assertEquals(Triple("E", LatLon(0.0, 1.0), 90.0), Triple(tenureNumber, corner, bearingDegrees))
            assertEquals(111_194.93, distanceMeters, 0.01)
            assertFalse(insideClaim)
        }
        assertEquals("W", GeoUtils.nearestCorner(o, listOf(w, e))!!.tenureNumber)
        val around = "A" to listOf(LatLon(-2.0, -2.0), LatLon(-2.0, 2.0), LatLon(2.0, 2.0), LatLon(2.0, -2.0))
        assertTrue(GeoUtils.nearestCorner(o, listOf(around))!!.insideClaim)
        // Around's corners are about 314 km away, so E, at 111 km, is nearest, and insideClaim
        // describes E's claim rather than the one containing the point.
        assertFalse(GeoUtils.nearestCorner(o, listOf(around, e))!!.insideClaim)
        assertNull(GeoUtils.nearestCorner(o, listOf(none)))
        assertNull(GeoUtils.nearestCorner(o, emptyList()))
    }
}
