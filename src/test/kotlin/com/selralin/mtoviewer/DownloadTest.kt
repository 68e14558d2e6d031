/*
 * Runs the home screen's region download end to end against a MockWebServer. Its dispatcher serves
 * the claims GeoJSON, the region list, and anything else as map tile bytes. claimsCode fails the
 * claims request and mapGate holds tile responses open. The server URL reaches the app through a
 * system property that is set before launch and cleared after. Results are checked through
 * ClaimIndex and RegionDownloader over the same app storage the UI wrote.
 */
package com.selralin.mtoviewer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val OK = "Fraser Valley, Okanagan & Kootenays"

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val server = MockWebServer()
    private var claimsCode = 200
    /**
     * While non-null, every tile request blocks on this latch for up to 10 seconds, keeping the
     * map download in flight until the test counts it down.
     */
    private var mapGate: CountDownLatch? = null
    private val dl by lazy { RegionDownloader(app, ClaimIndex(app)) }

    @Before fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.path!!.endsWith("claims.geojson") -> MockResponse().setResponseCode(claimsCode)
                    .setBody(featureCollection(claimFeature("555", "Acme Gold", 49.9, -119.5)))
                request.path == "/api/mto/regions" -> MockResponse().setBody("""[{"id":"BC_OK","fetched_at":"t2"}]""")
                else -> MockResponse().setBody("tiles").also { mapGate?.await(10, SECONDS) }
            }
        }
        System.setProperty("mtoviewer.server", server.url("").toString().trimEnd('/'))
        grantLocation()
    }

    @After fun stop() {
        System.clearProperty("mtoviewer.server")
        server.shutdown()
    }

    /**
     * Runs idle() inside each poll so pending work settles before counting; matches are
     * substrings, so longer labels containing the text also count.
     */
    private fun waitFor(text: String, count: Int) = rule.waitUntil(10_000) {
        idle()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size == count
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test fun downloadFromHomeIndexesClaimsAndStoresMap() {
        ActivityScenario.launch(MainActivity::class.java)
        tap(OK)
        tap("Download $OK")
        waitFor("Downloaded", 2)
        assertEquals("Acme Gold", ClaimIndex(app).search("BC_OK", "555").single().owner)
        assertEquals("tiles", dl.mbtilesPath("BC_OK").readText())
    }

    @Test fun newerRemoteRegionShowsUpdateAndUpdatingClearsIt() {
        markDownloaded("BC_OK", featureCollection(claimFeature("111", "Old Co", 49.9, -119.5)))
        // The local stamp "t1" differs from the remote region list's "t2", which is what the
        // Update label is expected to reflect.
        File(dl.regionDir("BC_OK"), "synced_at.txt").writeText("t1")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Update", 1)
        tap(OK)
        mapGate = CountDownLatch(1)
        tap("Update $OK")
        tap("Northern BC")
        mapGate!!.countDown()
        waitFor("Update", 0)
        waitFor("Downloaded", 1)
        assertEquals("t2", dl.localFetchedAt("BC_OK"))
        assertEquals(listOf("555"), ClaimIndex(app).search("BC_OK", "").map { it.tenureNumber })
    }

    @Test fun failedDownloadShowsItsError() {
        // A 500 on the claims file must surface as "HTTP 500", and the Download button must still
        // be found afterwards.
        claimsCode = 500
        ActivityScenario.launch(MainActivity::class.java)
        tap("Download Metro Vancouver & Lower Mainland")
        waitFor("HTTP 500", 1)
        rule.onNodeWithText("Download Metro Vancouver & Lower Mainland").performScrollTo()
    }
}
