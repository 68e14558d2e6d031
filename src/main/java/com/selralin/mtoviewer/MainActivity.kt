/*
 * Chooses which of four screens the app shows and keeps that choice in step with the fine location
 * permission. The permission flag is re-read in onCreate and onResume and set by the launcher
 * callback. The composition then forces the gate while the permission is missing and leaves it for
 * Home or the last map once it is granted. When Home reports a region ready, that region is saved
 * to shared preferences and reopened later only if the downloader still reports it downloaded.
 * About stays reachable without permission.
 */
package com.selralin.mtoviewer

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader
import com.selralin.mtoviewer.ui.AboutScreen
import com.selralin.mtoviewer.ui.HomeScreen
import com.selralin.mtoviewer.ui.MapScreen
import com.selralin.mtoviewer.ui.PermissionGateScreen
import com.selralin.mtoviewer.ui.theme.MtoViewerTheme

private const val PREFS_NAME = "mto_prefs"
private const val KEY_LAST_REGION = "last_region"

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so a change from onResume or the permission callback recomposes the screen
     * choice below. Every write recomposes, even an unchanged denial, so the gate re-reads
     * wasPermissionRequestedAndDenied() after each answer.
     */
    private var hasLocationPermission by mutableStateOf(false, neverEqualPolicy())
    /**
     * Set only by the gate's request button and not saved across recreation, so before any request
     * this session the gate does not report a permanent denial.
     */
    private var permissionRequestedOnce = false

    private val requestLocationPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        hasLocationPermission = results[Manifest.permission.ACCESS_FINE_LOCATION] == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hasLocationPermission = checkLocationPermission()

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val index = ClaimIndex(applicationContext)
        val downloader = RegionDownloader(applicationContext, index)

        setContent {
            MtoViewerTheme {
                // Runs once when first composed; later screen changes come from the adjustment
                // below and the screen callbacks.
                var screen by remember {
                    mutableStateOf(
                        if (hasLocationPermission) resolveHomeOrLastRegion(prefs, downloader)
                        else Screen.PermissionGate
                    )
                }

                // For example, if permission is revoked in settings while a map is open, onResume
                // sets the flag false and this yields the gate; About is exempt so it can be read
                // before granting.
                val adjustedScreen = if (!hasLocationPermission && screen !is Screen.About) {
                    Screen.PermissionGate
                } else if (hasLocationPermission && screen is Screen.PermissionGate) {
                    resolveHomeOrLastRegion(prefs, downloader)
                } else screen
                // Writes the adjusted screen back so later recompositions start from it, and skips
                // the write when nothing changed.
                if (adjustedScreen != screen) screen = adjustedScreen

                when (val s = screen) {
                    is Screen.PermissionGate -> PermissionGateScreen(
                        onRequest = { permissionRequestedOnce = true; requestLocationPermissions.launch(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )) },
                        permanentlyDenied = wasPermissionRequestedAndDenied(),
                        onOpenSettings = { openAppSettings() }
                    )
                    is Screen.Home -> HomeScreen(
                        onRegionReady = { regionId ->
                            prefs.edit().putString(KEY_LAST_REGION, regionId).apply()
                            screen = Screen.Map(regionId)
                        },
                        onAboutClick = { screen = Screen.About },
                        initialRegion = s.initialRegion
                    )
                    is Screen.Map -> MapScreen(
                        regionId = s.region,
                        onBackToHome = { screen = Screen.Home(s.region) }
                    )
                    is Screen.About -> AboutScreen(
                        onBack = {
                            screen = if (hasLocationPermission) Screen.Home()
                                     else Screen.PermissionGate
                        }
                    )
                }
            }
        }
    }

    private fun resolveHomeOrLastRegion(
        prefs: SharedPreferences,
        downloader: RegionDownloader,
    ): Screen {
        val last = prefs.getString(KEY_LAST_REGION, null)
        // For example, a saved "BC_OK" that the downloader reports as not downloaded leads to Home
        // with no initial region rather than an empty map.
        return if (last != null && downloader.isDownloaded(last)) Screen.Map(last)
               else Screen.Home()
    }

    override fun onResume() {
        super.onResume()
        // Picks up a grant or revoke made in system settings while the activity was in the
        // background, such as after openAppSettings.
        hasLocationPermission = checkLocationPermission()
    }

    private fun checkLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun wasPermissionRequestedAndDenied(): Boolean {
        // The rationale check alone is false before any request, so permissionRequestedOnce keeps
        // a first visit from being treated as permanently denied.
        return !hasLocationPermission &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                permissionRequestedOnce
    }

    private fun openAppSettings() {
        // Opens this package's system details page, where the user can grant the permission by
        // hand.
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                   Uri.fromParts("package", packageName, null))
        )
    }
}
