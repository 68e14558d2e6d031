// Stand-in for the MapLibre Android SDK entry point (org.maplibre.android.MapLibre).
// The real SDK needs native OpenGL; this one draws nothing and only keeps what it is given.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        /**
         * The context is ignored here, while MapLibre's getInstance initializes the SDK with it.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): MapLibre = instance
    }
}
