package com.selralin.mtoviewer.location

/**
 * Thrown when the [LocationRepository] cannot subscribe to updates because
 * location permission is not granted.
 */
class LocationPermissionMissingException :
    Exception("Location permission is not granted; cannot request GPS updates.")
