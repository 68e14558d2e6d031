/*
 * Launches MainActivity under Robolectric and checks the start flow through the Compose UI: the
 * location gate, the home screen, the About page, reopening the last region and opening a region's
 * map. answerPermissionRequest plays the system dialog's part. It reads the permission request
 * Robolectric recorded and feeds a grant or denial back to the activity. The map test finds the
 * MapView in the window's view tree and compares its camera with the region's default view.
 */
package com.selralin.mtoviewer

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StartAndHomeTest {
    /**
     * The empty rule launches nothing itself. It attaches to whatever activity ActivityScenario
     * starts, so each test launches its own.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun answerPermissionRequest(granted: Boolean) {
        lateinit var activity: MainActivity
        // onActivity runs the block on the main thread before returning, so activity is set before
        // the click.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        rule.onNodeWithText("Allow location").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // On a grant, the shadow application is also given the permissions, so its permission
        // state matches the result array sent below.
        if (granted) grantLocation()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer, in an array sized to the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        rule.waitForIdle()
        // Fine and coarse location are both requested, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList())
        if (!granted) {
            // After a denial the gate offers settings, and the click must start the app-details
            // settings screen.
            rule.onNodeWithText("Open settings").performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test fun gateAsksForLocationThenShowsHome() {
        answerPermissionRequest(granted = true)
        rule.onNodeWithText("BC MTO Claim Viewer").assertIsDisplayed()
    }

    /**
     * Runs the denial branch; its assertions sit inside the helper.
     */
    @Test fun denialForGoodOffersSettings() = answerPermissionRequest(granted = false)

    @Test fun grantedStartReopensLastDownloadedRegion() {
        grantLocation()
        // Claims are indexed and an mbtiles file is in place. commit() writes last_region before
        // launch, so with location granted the app starts on that region's map, which shows Find
        // claim.
        markDownloaded("BC_OK", featureCollection(claimFeature("1", "A", 49.9, -119.5)))
        app.getSharedPreferences("mto_prefs", 0).edit().putString("last_region", "BC_OK").commit()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Find claim").assertIsDisplayed()
    }

    @Test fun aboutOpensAndBackReturnsHome() {
        grantLocation()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("About").performClick()
        rule.onNodeWithText("This app is not a legal survey", substring = true).assertIsDisplayed()
        // Back may be below the visible area, so performScrollTo brings it into view before the
        // click.
        rule.onNodeWithText("Back").performScrollTo().performClick()
        rule.onNodeWithText("BC MTO Claim Viewer").assertIsDisplayed()
    }

    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun homeListsRegionsAndOpensTheSelectedMap() {
        grantLocation()
        lateinit var activity: MainActivity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Each region id is scrolled to first, so ids below the visible area still count as
        // displayed.
        listOf("BC_LM", "BC_SW", "BC_OK", "BC_TC", "BC_NR", "BC_PR", "BC_VI").forEach {
            rule.onNodeWithText(it).performScrollTo().assertIsDisplayed()
        }
        // Only scrolls, but performScrollTo still fails the test if the Lower Mainland's download
        // button is absent.
        rule.onNodeWithText("Download Metro Vancouver & Lower Mainland").performScrollTo()
        rule.onNodeWithText("Vancouver Island & Haida Gwaii").performScrollTo().performClick()
        rule.onNodeWithText("Download Vancouver Island & Haida Gwaii").performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Open Map").performScrollTo().assertIsDisplayed().performClick()
        rule.waitForIdle()
        // The map must open at BC_VI's default view from RegionConfig, compared as a
        // CameraPosition built from its lat, lon and zoom.
        val view = RegionConfig.REGION_DEFAULT_VIEW.getValue("BC_VI")
        assertEquals(CameraPosition(LatLng(view.lat, view.lon), view.zoom),
            activity.window.decorView.findMapView()!!.map().cameraPosition)
        // Back returns to home with Vancouver Island still selected.
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Download Vancouver Island & Haida Gwaii").performScrollTo().assertIsDisplayed()
    }
}
