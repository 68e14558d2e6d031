/*
 * Turns fused-provider location callbacks into a cold Flow of LatLon. Each collection checks the
 * fine-location permission, registers a high-accuracy request whose callback pushes fixes into the
 * flow's channel, and then suspends until the collector cancels, when the callback is
 * unregistered. If the permission is missing, found either before or during registration, the flow
 * ends with LocationPermissionMissingException instead of emitting.
 */
package com.selralin.mtoviewer.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.selralin.mtoviewer.geo.LatLon
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Streams GPS fixes from the device's `FusedLocationProviderClient`,
 * mapped into the pure [com.selralin.mtoviewer.geo.LatLon] type.
 *
 * Unhooking happens automatically when the Flow's collector scope is
 * cancelled.
 */
class LocationRepository(
    private val context: Context,
) {

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Emits live location updates at [intervalMs] cadence. Closes the flow with
     * [LocationPermissionMissingException] when the permission is absent.
     */
    fun locationUpdates(intervalMs: Long = 2_000): Flow<LatLon> = callbackFlow {
        // Closing with a cause makes the collector's collect call throw this exception. Returning
        // without awaitClose is allowed because the channel is already closed.
        if (!hasLocationPermission()) {
            close(LocationPermissionMissingException())
            return@callbackFlow
        }
        val client = LocationServices.getFusedLocationProviderClient(context)
        // The fastest accepted rate is half the requested interval, so 2000 ms gives updates no
        // more often than every 1000 ms.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            intervalMs,
        ).setMinUpdateIntervalMillis(intervalMs / 2).build()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // trySend does not suspend, so it can be called from the main-thread callback; if
                // the channel buffer is full, that fix is dropped.
                trySend(
                    LatLon(
                        lat = loc.latitude,
                        lon = loc.longitude,
                        accuracyMeters = if (loc.hasAccuracy()) loc.accuracy else null,
                        speedMps = if (loc.hasSpeed()) loc.speed else null,
                    )
                )
            }
        }

        try {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
        } catch (_: SecurityException) {
            close(LocationPermissionMissingException())
            return@callbackFlow
        }

        awaitClose { client.removeLocationUpdates(callback) }
    }
}
