/*
 * Each subclass is one destination, and the data classes carry that destination's arguments.
 */
package com.selralin.mtoviewer

/** Tiny hand-rolled navigation state. */
sealed class Screen {
    data object PermissionGate : Screen()
    data class Home(val initialRegion: String? = null) : Screen()
    /**
     * Map requires a region, while Home's region may be null.
     */
    data class Map(val region: String) : Screen()
    data object About : Screen()
}
