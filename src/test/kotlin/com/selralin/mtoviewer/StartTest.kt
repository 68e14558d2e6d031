/*
 * Runs the start path end to end against a real HTTP server. A python3 process runs
 * stubs/mapserver.py over stubs/sample on a free port, and the app is pointed at it through
 * mtoviewer.server. The test then downloads the Sea-to-Sky region through the UI, opens its map
 * and checks the style and claims the map was given.
 */
package com.selralin.mtoviewer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: MainActivity under Robolectric against the map-server stand-in (stubs/mapserver.py). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Binding port 0 picks a free port, which is closed again for the server process to take.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Started as soon as the test instance is built. inheritIO passes the server's output to the
     * test's console.
     */
    private val server = ProcessBuilder("python3", "stubs/mapserver.py", "--data", "stubs/sample", "--port", "$port")
        .inheritIO().start()

    @After fun stop() {
        server.destroy()
        System.clearProperty("mtoviewer.server")
    }

    @Test fun downloadsTheSampleRegionAndShowsItsClaims() {
        // Waits up to 10 seconds until the port accepts a connection, since the process needs time
        // to start listening.
        rule.waitUntil(10_000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        System.setProperty("mtoviewer.server", "http://127.0.0.1:$port")
        grantLocation()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.onNodeWithText("Sea-to-Sky, Whistler & Sunshine Coast").performScrollTo().performClick()
        rule.onNodeWithText("Download Sea-to-Sky, Whistler & Sunshine Coast").performScrollTo().performClick()
        // Open Map appears once the download finishes. fetchSemanticsNodes checks for it without
        // failing while it is still absent.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Open Map").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Open Map").performScrollTo().performClick()
        rule.waitForIdle()
        val map = activity.window.decorView.findMapView()!!.map()
        // The style must point at the local server, and the mto-claims source must hold tenure
        // 1090001 from the sample data.
        assertTrue(map.style!!.json.contains("127.0.0.1"))
        assertTrue(map.geoJson("mto-claims")!!.contains("1090001"))
    }
}
