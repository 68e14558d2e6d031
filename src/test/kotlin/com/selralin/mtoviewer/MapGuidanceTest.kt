/*
 * Drives location guidance on a downloaded region's map that holds two square claims. GPS fixes
 * come from the shadow LocationManager with 20 m accuracy. Results are read from the GeoJSON
 * sources the screen draws (position marker, accuracy ring, selected claim, bearing line and
 * target marker) and from on-screen texts. Claims are chosen by search or by tapping the map. One
 * test revokes location between resume and showing, to reach the settings message.
 */
package com.selralin.mtoviewer

import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.selralin.mtoviewer.geo.GeoUtils
import com.selralin.mtoviewer.geo.LatLon
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapGuidanceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var mapView: MapView
    private lateinit var map: MapLibreMap
    /**
     * Fix counter: fix k carries time k·5000 ms and elapsedRealtimeNanos k·5 s, so each fix is
     * newer than the last.
     */
    private var fixes = 0L

    private fun openMap(revokeBeforeShown: Boolean = false) {
        grantLocation()
        markDownloaded("BC_OK", featureCollection(claimFeature("1234567", "Alpha Gold", 49.9, -119.5),
            claimFeature("7654321", "Beta Silver", 49.95, -119.6, "P")))
        app.getSharedPreferences("mto_prefs", 0).edit().putString("last_region", "BC_OK").commit()
        val c = Robolectric.buildActivity(MainActivity::class.java).create().start().resume()
        // Revoked after onResume's check, before the window shows and the map screen's flow starts.
        if (revokeBeforeShown) shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        mapView = c.visible().get().window.decorView.findMapView()!!
        map = mapView.map()
        rule.waitForIdle()
    }

    private fun fix(p: LatLon) {
        fixes++
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = p.lat; longitude = p.lon; accuracy = 20f; time = fixes * 5000; elapsedRealtimeNanos = fixes * 5_000_000_000
        })
        rule.waitForIdle()
    }

    /**
     * Flattens each feature's geometry into its type and a list of points; walk recurses through
     * nested arrays until it reaches a [lon, lat] pair, which it turns into a LatLon with latitude
     * first.
     */
    private fun shapes(source: String): List<Pair<String, List<LatLon>>> {
        val f = JSONObject(map.geoJson(source)!!).getJSONArray("features")
        return (0 until f.length()).map { f.getJSONObject(it).getJSONObject("geometry") }.map { g ->
            val out = mutableListOf<LatLon>()
            fun walk(a: JSONArray) {
                if (a.get(0) is Number) out += LatLon(a.getDouble(1), a.getDouble(0))
                else for (i in 0 until a.length()) walk(a.getJSONArray(i))
            }
            walk(g.getJSONArray("coordinates"))
            g.getString("type") to out
        }
    }

    private fun assertRing(source: String, centre: LatLon, radius: Double) {
        val (type, ring) = shapes(source).single()
        // The ring must be closed: a Polygon whose last point repeats its first.
        assertEquals("Polygon" to ring.first(), type to ring.last())
        // Each vertex may miss the radius by 1%; for example, 0.2 m for the 20 m accuracy ring.
        ring.forEach { assertEquals(radius, GeoUtils.distanceMeters(centre, it), radius / 100) }
    }

    /**
     * Closed rectangle of ±0.0025° latitude by ±0.004° longitude, the outline the claims are
     * expected to have.
     */
    private fun square(lat: Double, lon: Double) = listOf(LatLon(lat - 0.0025, lon - 0.004),
        LatLon(lat - 0.0025, lon + 0.004), LatLon(lat + 0.0025, lon + 0.004), LatLon(lat + 0.0025, lon - 0.004),
        LatLon(lat - 0.0025, lon - 0.004))

    private fun text(t: String) = rule.onNodeWithText(t, substring = true)

    private fun click(t: String) {
        text(t).performClick()
        rule.waitForIdle()
    }

    /**
     * Replaces the whole text of the single editable field, so each search starts from a fresh
     * query.
     */
    private fun search(query: String) = rule.onNode(hasSetTextAction()).performTextReplacement(query)

    private fun tap(p: LatLon) {
        val s = map.projection.toScreenLocation(LatLng(p.lat, p.lon))
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEach { mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, s.x, s.y, 0)) }
        idle()
        rule.waitForIdle()
    }

    private fun assertCamera(p: LatLon) =
        assertEquals(LatLng(p.lat, p.lon) to 15.0, map.cameraPosition.target to map.cameraPosition.zoom)

    @Test fun fixDrawsPositionAndCentresOnlyOnTheFirst() {
        openMap()
        val first = LatLon(49.91, -119.52)
        fix(first)
        assertEquals(listOf("Point" to listOf(first)), shapes("mto-here-marker"))
        assertRing("mto-here-accuracy", first, 20.0)
        // The first fix centres the camera on it at zoom 15; the second moves only the marker.
        assertCamera(first)
        val next = LatLon(49.92, -119.53)
        fix(next)
        assertEquals(listOf("Point" to listOf(next)), shapes("mto-here-marker"))
        assertCamera(first)
        // With no claim chosen, there is no nearest-corner readout.
        text("Nearest corner").assertDoesNotExist()
    }

    @Test fun searchFindsByTenureAndOwnerAndChoosingSelectsAndCentres() {
        openMap()
        click("Find claim")
        // A partial tenure number matches, and "beta" finds the owner regardless of case.
        search("1234")
        text("Alpha Gold").assertIsDisplayed()
        text("Mineral · Active · good to 2027-06-30").assertIsDisplayed()
        search("beta")
        text("7654321").assertIsDisplayed()
        text("1234567").assertDoesNotExist()
        search("zzz")
        text("No claims matched \"zzz\"").assertIsDisplayed()
        search("Alpha")
        click("1234567")
        assertEquals(listOf("Polygon" to square(49.9, -119.5)), shapes("mto-claims-selected"))
        // Choosing a result centres the map on the claim's centroid and closes the search sheet.
        assertCamera(GeoUtils.centroid(square(49.9, -119.5))!!)
        text("Find a claim").assertDoesNotExist()
    }

    @Test fun chosenClaimGuidesToItsNearestCorner() {
        openMap()
        click("Find claim")
        search("1234567")
        click("Alpha Gold")
        // South-east corner of the square; east lies 0.0014° further east, about 0.0014 × 111,195
        // × cos 49.9° ≈ 100 m, so the corner is due west, at bearing 270°.
        val corner = LatLon(49.9 - 0.0025, -119.5 + 0.004)
        val east = LatLon(corner.lat, corner.lon + 0.0014)
        fix(east)
        text("Nearest corner: 100 m, bearing 270° · outside the claim").assertIsDisplayed()
        assertEquals(listOf("LineString" to listOf(east, corner)), shapes("mto-bearing-line"))
        // The target marker is a 6 m ring around the corner.
        assertRing("mto-target-marker", corner, 6.0)
        // This point is 0.001° north (≈111 m) and 0.001° west (≈72 m) of the corner, inside the
        // square: √(111² + 72²) ≈ 132 m, and the corner lies at 180° − atan(72/111) ≈ 147°.
        fix(LatLon(corner.lat + 0.001, corner.lon - 0.001))
        text("Nearest corner: 132 m, bearing 147° · inside the claim").assertIsDisplayed()
    }

    @Test fun tapInsideClaimOpensItsInfoAndToggleSelectsIt() {
        openMap()
        // This point lies in neither square, so no info sheet opens.
        tap(LatLon(49.93, -119.55))
        text("Tenure").assertDoesNotExist()
        tap(LatLon(49.9, -119.5))
        text("Tenure 1234567").assertIsDisplayed()
        text("Owner: Alpha Gold").assertIsDisplayed()
        text("Mineral").assertIsDisplayed()
        // Selected toggles: the first press outlines the claim, and the second empties the
        // selection source.
        click("Selected")
        assertEquals(listOf("Polygon" to square(49.9, -119.5)), shapes("mto-claims-selected"))
        click("Selected")
        assertEquals(emptyList<Any>(), shapes("mto-claims-selected"))
    }

    @Test fun permissionGoneWhenTheLocationFlowStartsShowsSettingsMessage() {
        openMap(revokeBeforeShown = true)
        text("Location permission was revoked. Grant it again in system Settings").assertIsDisplayed()
    }
}
