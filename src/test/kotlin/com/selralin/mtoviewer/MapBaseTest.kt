/*
 * Checks how the map screen builds its base map. A downloaded region's MBTiles are served on a
 * loopback port and wired into the style alongside its claims and open-area overlays, and that
 * server goes away once the screen is left. Without a download, the base is online raster tiles
 * from the configured backend. Overlay chips flip layer visibility, and the grid is fetched for
 * the visible bounds.
 */
package com.selralin.mtoviewer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapBaseTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()
    /**
     * Lazy, so the mock server starts only when a test first asks for its URL, with the trailing
     * slash removed.
     */
    private val serverUrl by lazy { server.url("/").toString().trimEnd('/') }

    @After fun tearDown() {
        System.clearProperty("mtoviewer.server")
        server.shutdown()
    }

    /**
     * viaHome taps Open Map on the home screen; otherwise the launch is expected to land on the
     * map itself, as it does with last_region set.
     */
    private fun openMap(viaHome: Boolean): MapLibreMap {
        System.setProperty("mtoviewer.server", serverUrl)
        grantLocation()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        if (viaHome) rule.onNodeWithText("Open Map").performScrollTo().performClick()
        rule.waitForIdle()
        return activity.window.decorView.findMapView()!!.map()
    }

    private fun MapLibreMap.source(id: String) = JSONObject(style!!.json).getJSONObject("sources").getJSONObject(id)

    /** The loopback tile URL of source [id] (checked), with {z}/{x}/{y} filled in. */
    private fun MapLibreMap.loopbackTile(id: String, ext: String, zxy: String): String {
        val url = source(id).getJSONArray("tiles").getString(0)
        assertTrue(url, Regex("""http://127\.0\.0\.1:\d+/\{z}/\{x}/\{y}\.$ext""").matches(url))
        return url.replace("{z}/{x}/{y}", zxy)
    }

    @Test fun downloadedVectorRegionIsServedOnLoopbackWithItsOverlays() {
        val claims = featureCollection(claimFeature("1", "A", 49.9, -119.5))
        val open = featureCollection(claimFeature("9", "", 49.8, -119.4))
        val d = markDownloaded("BC_OK", claims)
        writeMbtiles(d.mbtilesPath("BC_OK"), mapOf("format" to "pbf", "maxzoom" to "13",
            "json" to """{"vector_layers":[{"id":"water"}]}"""), intArrayOf(3, 2, 4) to gzip("tile"))
        writeMbtiles(d.hillshadePath("BC_OK"), mapOf("format" to "png"), intArrayOf(0, 0, 0) to "hs".toByteArray())
        File(d.regionDir("BC_OK"), "open_area.geojson").writeText(open)
        app.getSharedPreferences("mto_prefs", 0).edit().putString("last_region", "BC_OK").commit()
        val map = openMap(viaHome = false)
        val base = map.source("base")
        assertEquals(listOf("vector", 13), listOf(base.getString("type"), base.getInt("maxzoom")))
        // The metadata's single vector layer, water, yields a style layer named base-water.
        assertTrue(map.style!!.getLayer("base-water") != null)
        val urls = listOf(map.loopbackTile("base", "pbf", "3/2/3"), map.loopbackTile("hillshade", "png", "0/0/0"),
            JSONObject(map.style!!.json).getString("glyphs").replace("{fontstack}", "Liberation Sans Regular").replace("{range}", "0-255"))
        // Both tiles come back with their stored bytes, the gzipped one as plain "tile", and the
        // glyph URL answers 200.
        assertEquals(listOf("tile", "hs", 200), urls.map { httpGet(it) }.let { listOf(it[0].third, it[1].third, it[2].first) })
        assertEquals(listOf(claims, open), listOf(map.geoJson("mto-claims"), map.geoJson("mto-open-area")))
        val view = RegionConfig.REGION_DEFAULT_VIEW.getValue("BC_OK")
        // The camera starts at the region's REGION_DEFAULT_VIEW entry.
        assertEquals(CameraPosition(LatLng(view.lat, view.lon), view.zoom), map.cameraPosition)
        rule.onNodeWithText("Back").performClick()
        rule.waitForIdle()
        // Leaving the map stops the loopback server, so every one of these URLs now fails to
        // connect.
        urls.forEach { assertThrows(IOException::class.java) { httpGet(it) } }
    }

    @Test fun regionNotDownloadedUsesOnlineRasterTiles() {
        val base = openMap(viaHome = true).source("base")
        assertEquals("raster", base.getString("type"))
        assertEquals("$serverUrl/api/maps/osm/{z}/{x}/{y}.png", base.getJSONArray("tiles")[0])
    }

    @Test fun chipsToggleOverlaysAndShownGridFollowsTheCamera() {
        val grid = featureCollection(claimFeature("G", "", 49.0, -123.0))
        // This single queued response is what the grid request receives.
        server.enqueue(MockResponse().setBody(grid))
        val map = openMap(viaHome = true)
        fun shown() = map.style!!.layers.filter { it.id.startsWith("mto-open-area-") || it.id.startsWith("mto-grid-") }
            .map { it.visibility.value }.toSet()
        fun toggle() = listOf("Open area", "Grid").forEach { rule.onNodeWithText(it).performClick() }.also { rule.waitForIdle() }
        // Both overlays start hidden, and the chips show or hide all of their layers together.
        assertEquals(setOf("none"), shown())
        toggle()
        assertEquals(setOf("visible"), shown())
        map.cameraPosition = CameraPosition(LatLng(49.0, -123.0), 12.0)
        rule.waitUntil(5000) { idle(); map.geoJson("mto-grid") == grid }
        val b = map.projection.visibleRegion.latLngBounds
        assertTrue(b.toString(), b.lonWest < -123.0 && b.lonEast > -123.0 && b.latSouth < 49.0 && b.latNorth > 49.0)
        // The bbox query runs west, south, east, north, taken from the visible region when the
        // request is made.
        assertEquals("/api/mto/grid?bbox=${b.lonWest},${b.latSouth},${b.lonEast},${b.latNorth}", server.takeRequest().path)
        toggle()
        assertEquals(setOf("none"), shown())
    }
}
