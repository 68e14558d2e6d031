// Stand-in for MapLibre Android's Style (org.maplibre.android.maps.Style).
// It renders nothing: it parses the style JSON (org.json) into sources and layers
// and keeps them so tests can read them back.
package org.maplibre.android.maps

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source

class Style private constructor(val json: String) {

    class Builder {
        private var json = "{}"

        fun fromJson(json: String): Builder = apply { this.json = json }

        internal fun build(): Style = Style(json)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val sources = LinkedHashMap<String, Source>()

    val layers: List<Layer>

    init {
        val root = JSONObject(json)
        val sourcesJson = root.optJSONObject("sources")
        sourcesJson?.keys()?.forEach { id ->
            val source = sourcesJson.getJSONObject(id)
            sources[id] = if (source.optString("type") == "geojson") {
                GeoJsonSource(id).apply {
                    if (!source.isNull("data")) setGeoJson(source.get("data").toString())
                }
            } else {
                // Other source types become a plain Source, where MapLibre creates the matching
                // subclass.
                Source(id)
            }
        }
        val layersJson = root.optJSONArray("layers") ?: JSONArray()
        layers = (0 until layersJson.length()).map { i ->
            val layer = layersJson.getJSONObject(i)
            val visibility = layer.optJSONObject("layout")?.optString("visibility", Property.VISIBLE)
                ?: Property.VISIBLE
            // Only the id and layout visibility are kept; type, source and paint are dropped,
            // unlike MapLibre's typed layers.
            Layer(layer.getString("id")).apply { setProperties(PropertyFactory.visibility(visibility)) }
        }
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
}
