/*
 * Writes a user-facing message for a GPS failure into the shared location-error state, with
 * separate text for a revoked location permission.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.runtime.MutableState
import com.selralin.mtoviewer.location.LocationPermissionMissingException

internal fun handleGpsError(
    e: Throwable,
    locationError: MutableState<String?>
) {
    // If the exception has no message, its class name is shown instead.
    locationError.value = if (e is LocationPermissionMissingException) {
        "Location permission was revoked. Grant it again in " +
            "system Settings to keep using this screen."
    } else {
        "GPS error: ${e.message ?: e::class.simpleName}"
    }
}
