package com.selralin.mtoviewer.voice

import com.selralin.mtoviewer.geo.LatLon
import com.selralin.mtoviewer.geo.NearestCornerResult
import kotlin.math.roundToInt

/**
 * Voice guidance phrases derived from live GPS fixes.
 *
 * Pure logic with no Android dependencies.
 */
class VoiceGuidanceEngine(
    private val walkSpeedMps: Float = 0.6f,     // enter "walking" when speed stays >= this
    private val stopSpeedMps: Float = 0.3f,     // leave "walking" when speed stays <= this
    private val debounceCount: Int = 2,         // consecutive qualifying samples before a state flip
    private val arriveMeters: Double = 10.0,    // "at corner" enter threshold (this close...)
    private val arriveExitMeters: Double = 15.0, // ...clears only once you're farther than this (hysteresis)
    private val distanceCalloutIntervalMs: Long = 20_000L,
) {
    private var isWalking = false
    private var consecutiveAboveWalk = 0
    private var consecutiveBelowStop = 0
    private var hasArrived = false
    private var lastDistanceCalloutAtMs = 0L

    /** Feed the latest fix + the nearest claim corner (null = no claim near). Returns phrases to speak now. */
    fun update(position: LatLon, nearest: NearestCornerResult?, nowMs: Long): List<String> {
        val out = mutableListOf<String>()

        // --- Walking / stopped, with debounce ---
        val speed = position.speedMps
        // A fix without speed leaves the walking state and both counters untouched.
        if (speed != null) {
            // Speeds between stopSpeedMps and walkSpeedMps change neither counter. With the
            // defaults, the band from 0.3 to 0.6 m/s keeps the current state.
            if (speed >= walkSpeedMps) {
                consecutiveAboveWalk++
                consecutiveBelowStop = 0
            } else if (speed <= stopSpeedMps) {
                consecutiveBelowStop++
                consecutiveAboveWalk = 0
            }
            // With debounceCount 2, two fixes at 0.6 m/s or more announce "Walking". At most one
            // of the two phrases is added per fix.
            if (!isWalking && consecutiveAboveWalk >= debounceCount) {
                isWalking = true
                out.add("Walking")
            } else if (isWalking && consecutiveBelowStop >= debounceCount) {
                isWalking = false
                out.add("Stopped")
            }
        }

        // --- Arrived (fires once, re-arms when you step away) + throttled distance callouts ---
        if (nearest != null) {
            // Between 10 and 15 m neither branch runs, so GPS jitter near 10 m cannot repeat the
            // arrival phrase.
            if (!hasArrived && nearest.distanceMeters <= arriveMeters) {
                hasArrived = true
                val tenure = nearest.tenureNumber?.let { ", tenure $it" } ?: ""
                out.add("Arrived at claim corner$tenure")
                // Restarting the callout clock here means the first distance callout after
                // stepping away comes a full interval after arrival.
                lastDistanceCalloutAtMs = nowMs
            } else if (hasArrived && nearest.distanceMeters > arriveExitMeters) {
                hasArrived = false
            }

            // The clock starts at 0, so the first walking fix speaks at once if nowMs is at least
            // the interval.
            if (isWalking && !hasArrived &&
                (nowMs - lastDistanceCalloutAtMs) >= distanceCalloutIntervalMs
            ) {
                lastDistanceCalloutAtMs = nowMs
                out.add("${distancePhrase(nearest.distanceMeters)}, bearing ${nearest.bearingDegrees.roundToInt()} degrees")
            }
        }

        return out
    }

    private fun distancePhrase(meters: Double): String = when {
        // 1234 m reads "1.2 kilometers", with the default locale's decimal separator. 999.6 m
        // reads "1000 meters" because the switch tests the unrounded value.
        meters >= 1000 -> "%.1f kilometers".format(meters / 1000)
        else -> "${meters.roundToInt()} meters"
    }
}
