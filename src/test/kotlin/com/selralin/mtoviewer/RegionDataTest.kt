/*
 * Drives RegionDownloader and ClaimIndex against an okhttp MockWebServer under Robolectric. Each
 * test may set special, a path prefix with its own responder, which the dispatcher tries before
 * its defaults: the one-claim collection old for any path ending in claims.geojson, and the body
 * "data" for everything else. download() starts a BC_OK download and blocks on a latch until the
 * callback reports success or an error message. requests() then drains the server's recorded
 * requests so a test can check what was asked for. The server's base URL goes into the
 * mtoviewer.server system property before each test and is cleared after it.
 */
package com.selralin.mtoviewer

import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader
import com.selralin.mtoviewer.geo.LatLon
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegionDataTest {
    private val server = MockWebServer()
    /**
     * Lazy, so the index and downloader are only built on first use inside a test, after start()
     * has set the server property.
     */
    private val index by lazy { ClaimIndex(app) }
    private val dl by lazy { RegionDownloader(app, index) }
    /**
     * Path prefix and responder that the dispatcher tries before its defaults. Null means every
     * request gets a default reply.
     */
    private var special: Pair<String, (RecordedRequest) -> MockResponse>? = null
    /**
     * Claims collection served by default for any path ending in claims.geojson. It holds the
     * single tenure 111, which later tests use to tell old data from new.
     */
    private val old = featureCollection(claimFeature("111", "Old", 49.9, -119.5))

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // A matching override returns from dispatch directly, so the default reply below
                // never runs for its prefix.
                special?.takeIf { path.startsWith(it.first) }?.let { return it.second(request) }
                return MockResponse().setBody(if (path.endsWith("claims.geojson")) old else "data")
            }
        }
        System.setProperty("mtoviewer.server", server.url("").toString().trimEnd('/'))
    }

    @After fun stop() {
        System.clearProperty("mtoviewer.server")
        server.shutdown()
    }

    /**
     * Replaces any earlier override. Every path under the prefix then gets this status and body,
     * whatever the request.
     */
    private fun serve(path: String, code: Int, body: String = "") {
        special = path to { _ -> MockResponse().setResponseCode(code).setBody(body) }
    }

    /**
     * The callback may run on another thread. The latch's countDown and await make result visible
     * here. A wait longer than 60 seconds fails the test. The result is "ok" on success and the
     * error message otherwise.
     */
    private fun download(): String {
        val latch = CountDownLatch(1)
        var result = ""
        dl.downloadRegion("BC_OK", object : RegionDownloader.Callback {
            override fun onProgress(message: String, percent: Int) {}
            override fun onSuccess(mbtilesPath: String) { result = "ok"; latch.countDown() }
            override fun onError(message: String) { result = message; latch.countDown() }
        })
        assertTrue(latch.await(60, SECONDS))
        return result
    }

    /**
     * takeRequest with a zero timeout returns null once the queue is empty, which ends the
     * sequence. Taken requests are consumed, including the ones filtered out, so each call sees
     * only the requests made since the previous call.
     */
    private fun requests(prefix: String) = generateSequence { server.takeRequest(0, SECONDS) }
        .filter { it.path!!.startsWith(prefix) }.toList()

    @Test fun leftoverPartIsResumedOn206AndRestartedOn200() {
        val part = File(dl.mbtilesPath("BC_OK").path + ".part")
        // The part file holds the three bytes ABC. On 206 the server honoured the range, so ABC
        // plus DEF gives ABCDEF. On 200 the whole body came back, so the leftover is dropped and
        // the file is just DEF.
        for ((code, expected) in listOf(206 to "ABCDEF", 200 to "DEF")) {
            part.writeText("ABC")
            serve("/api/maps/region/", code, "DEF")
            assertEquals("ok", download())
            // single() also proves there is exactly one region request per download. The offset 3
            // is the length of the part file.
            assertEquals("bytes=3-", requests("/api/maps/region/").single().getHeader("Range"))
            assertEquals(expected, dl.mbtilesPath("BC_OK").readText())
            // Success must move the part file into place rather than leave it behind.
            assertFalse(part.exists())
        }
    }

    @Test fun leftoverPartOfAnOlderSnapshotIsNotResumed() {
        // The local stamp is t1, while the regions list served below reports t2, so the leftover
        // ABC belongs to an older snapshot.
        File(dl.regionDir("BC_OK"), "synced_at.txt").writeText("t1")
        File(dl.mbtilesPath("BC_OK").path + ".part").writeText("ABC")
        special = "/api/" to { r -> when {
            r.path == "/api/mto/regions" -> MockResponse().setBody("""[{"id":"BC_OK","fetched_at":"t2"}]""")
            r.path!!.endsWith("claims.geojson") -> MockResponse().setBody(old)
            r.getHeader("Range") != null -> MockResponse().setResponseCode(206).setBody("DEF")
            else -> MockResponse().setBody("NEW")
        } }
        assertEquals("ok", download())
        // A ranged request would have received 206 with DEF, giving ABCDEF. NEW proves the
        // download asked without Range and started over.
        assertEquals("NEW", dl.mbtilesPath("BC_OK").readText())
    }

    @Test fun failingHillshadeLeavesRegionDownloadedWithoutIt() {
        // A stale hillshade is already in place before the fetch, yet hasHillshade must still be
        // false afterwards.
        dl.hillshadePath("BC_OK").writeText("old")
        serve("/api/maps/hillshade/", 404)
        assertEquals("ok", download())
        // Four requests reach the hillshade prefix even though each one gets a 404, and the
        // download still ends in success.
        assertEquals(4, requests("/api/maps/hillshade/").size)
        assertTrue(dl.isDownloaded("BC_OK"))
        assertFalse(dl.hasHillshade("BC_OK"))
    }

    @Test fun failedClaimsEndInErrorAndKeepTheOldIndex() {
        // Seeds the index with old, so the test can tell whether a failed update replaced it.
        index.indexRegion("BC_OK", old)
        val badPoint = """{"properties":{},"geometry":{"type":"Polygon","coordinates":[[["x",1]]]}}"""
        // There are two ways to fail: a 500, and a 200 whose second feature has a string where a
        // coordinate number belongs.
        for ((code, body) in listOf(500 to "", 200 to featureCollection(claimFeature("222", "New", 49.9, -119.5), badPoint))) {
            serve("/api/mto/region/BC_OK/claims", code, body)
            assertTrue(download().startsWith("Download failed"))
            // Neither the claims cache nor the index may take the new data. An empty search still
            // lists only 111 from old, not 222.
            assertNull(dl.cachedClaimsGeoJson("BC_OK"))
            assertEquals(listOf("111"), index.search("BC_OK", "").map { it.tenureNumber })
        }
    }

    @Test fun updateOnlyForAPresentDifferentRemoteStamp() {
        File(dl.regionDir("BC_OK"), "synced_at.txt").writeText("t1")
        // Serves a one-region list with the given status, id and stamp, and returns what
        // checkForUpdate reported. result!! fails the test if the callback has not run within 10
        // seconds.
        fun check(code: Int, id: String, stamp: String): Boolean {
            serve("/api/mto/regions", code, """[{"id":"$id","fetched_at":"$stamp"}]""")
            val latch = CountDownLatch(1)
            var result: Boolean? = null
            dl.checkForUpdate("BC_OK") { result = it; latch.countDown() }
            latch.await(10, SECONDS)
            return result!!
        }
        // Only t2 for BC_OK differs from the local t1. The same stamp, a list without BC_OK, or a
        // server error must each give false.
        assertTrue(check(200, "BC_OK", "t2"))
        assertFalse(check(200, "BC_OK", "t1"))
        assertFalse(check(200, "BC_SW", "t2"))
        assertFalse(check(500, "BC_OK", "t2"))
    }

    @Test fun indexRegionFallsBackForStatusTypeKeyAndMultiPolygon() {
        // Builds a feature from raw property text and a geometry, which is null by default.
        fun f(props: String, geom: String = "null") = """{"properties":{$props},"geometry":$geom}"""
        val multi = """{"type":"MultiPolygon","coordinates":[[[[1,2],[3,4]]],[[[5,6]],[[7,8]]]]}"""
        index.indexRegion("BC_OK", featureCollection(
            f(""""TENURE_NUMBER_ID":"a","TENURE_NUMBER":"x","TERMINATION_DATE":"2020-01-01","TENURE_TYPE_DESCRIPTION":"Coal","TENURE_TYPE_CODE":"M""""),
            f(""""TENURE_NUMBER":"b","TERMINATION_DATE":"","TENURE_TYPE_CODE":"P""""),
            f(""""TENURE_TYPE_CODE":"X"""", multi),
            f(""""TENURE_NUMBER_ID":"d","TERMINATION_DATE":null,"TENURE_TYPE_CODE":"M""""),
            f(""""TENURE_NUMBER_ID":null,"TENURE_NUMBER":"e","OWNER_NAME":null,"CLIENT_NAME":"Co","TENURE_TYPE_CODE":"P"""")))
        // Traced from the expected list. A set TERMINATION_DATE means Terminated, while an empty
        // or null date means Active. TENURE_TYPE_DESCRIPTION wins when present; otherwise code M
        // gives Mineral, P gives Placer and X gives Unknown. TENURE_NUMBER_ID is preferred over
        // TENURE_NUMBER ("a", not "x"). With neither, the key is built from the region and the
        // feature's position, 2, and that entry is listed last.
        assertEquals(listOf("a Terminated Coal", "b Active Placer", "d Active Mineral", "e Active Placer", "unknown-BC_OK-2 Active Unknown"),
            index.search("BC_OK", "").map { "${it.tenureNumber} ${it.status} ${it.tenureType}" })
        // A null OWNER_NAME falls back to CLIENT_NAME.
        assertEquals("Co", index.get("BC_OK", "e")!!.owner)
        // GeoJSON positions are [lon, lat], so [1,2] becomes LatLon(2.0, 1.0). Corners come from
        // each polygon's outer ring only: [1,2] and [3,4] from the first polygon and [5,6] from
        // the second, while the hole [7,8] is left out.
        assertEquals(listOf(LatLon(2.0, 1.0), LatLon(4.0, 3.0), LatLon(6.0, 5.0)), index.cornersFor("BC_OK", "unknown-BC_OK-2"))
    }
}
