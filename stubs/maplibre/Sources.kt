// Stand-in for MapLibre Android's sources (org.maplibre.android.style.sources).
// Keeps the data it is given; the stand-in SDK draws nothing.
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {

    /** Stand-in only: the last GeoJSON given to this source, for tests to read. */
    var geoJsonData: String? = null
        private set

    /**
     * Only stores the string; nothing is rendered.
     */
    fun setGeoJson(json: String) {
        geoJsonData = json
    }
}
