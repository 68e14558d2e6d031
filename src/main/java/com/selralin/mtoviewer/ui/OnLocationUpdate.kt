package com.selralin.mtoviewer.ui

import android.util.Log
import androidx.compose.runtime.MutableState

import com.selralin.mtoviewer.data.FieldNote
import com.selralin.mtoviewer.geo.GeoUtils
import com.selralin.mtoviewer.geo.LatLon
import com.selralin.mtoviewer.geo.NearestCornerResult
import com.selralin.mtoviewer.voice.VoiceGuidanceEngine
import com.selralin.mtoviewer.voice.VoiceGuide

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Handle a new GPS fix from the location Flow: clear the location error, store the position,
 * recompute the nearest corner of the selected claims, auto-center on the first fix, and emit
 * voice announcements if voice is enabled. A failed distance computation is surfaced as the
 * location error; failures of auto-center and voice guidance are only logged.
 */
internal fun onLocationUpdate(
    position: LatLon,
    voiceEngine: VoiceGuidanceEngine,
    locationError: MutableState<String?>,
    currentPosition: MutableState<LatLon?>,
    selectedClaimsCorners: MutableState<List<Pair<String, List<LatLon>>>>,
    nearest: MutableState<NearestCornerResult?>,
    hasAutoCentered: MutableState<Boolean>,
    mapRef: MutableState<MapLibreMap?>,
    voiceEnabled: MutableState<Boolean>,
    navTargetNote: MutableState<FieldNote?>,
    voiceGuide: VoiceGuide
) {
    // Clearing first means an error set below reflects only this fix.
    locationError.value = null
    currentPosition.value = position
    try {
        // With no selected claims, a stale nearest result is cleared; if the computation throws,
        // the previous value is kept.
        nearest.value = if (selectedClaimsCorners.value.isNotEmpty()) {
            GeoUtils.nearestCorner(position, selectedClaimsCorners.value)
        } else {
            null
        }
    } catch (e: Exception) {
        locationError.value =
            "Could not compute distance to a selected claim: ${e.message ?: e::class.simpleName}"
    }

    // The flag is set before the attempt, so a failed center is never retried on later fixes.
    if (!hasAutoCentered.value) {
        hasAutoCentered.value = true
        try {
            // A null map leaves the camera unmoved, yet the fix still counts as centered.
            mapRef.value?.cameraPosition = CameraPosition.Builder()
                .target(LatLng(position.lat, position.lon))
                .zoom(15.0)
                .build()
        } catch (e: Exception) {
            // Non-fatal; a failed auto-center is only logged.
            Log.w("MapScreen", "Auto-center on first fix failed: ${e.message}")
        }
    }

    if (voiceEnabled.value) {
        try {
            // A navigation note takes priority; without one, the nearest claim corner is the target.
            val target = navTargetNote.value?.let { noteAsTarget(position, it) }
                ?: nearest.value
            // The engine gets wall-clock time, and every phrase it returns is spoken in order.
            voiceEngine.update(position, target, System.currentTimeMillis()).forEach {
                voiceGuide.speak(it)
            }
        } catch (e: Exception) {
            // Non-fatal.
            Log.w("MapScreen", "Voice guidance update failed: ${e.message}")
        }
    }
}

/** The note as a guidance target: distance and bearing from [position] to it, and its tenure number. */
internal fun noteAsTarget(position: LatLon, note: FieldNote): NearestCornerResult =
    NearestCornerResult(
        corner = note.position,
        distanceMeters = GeoUtils.distanceMeters(position, note.position),
        bearingDegrees = GeoUtils.bearingDegrees(position, note.position),
        tenureNumber = note.tenureNumber,
        insideClaim = false,
    )
