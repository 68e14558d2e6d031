/*
 * Produces one MapLibre style document by plain string templating, with no JSON library involved.
 * `build` chooses `rasterStyle` or `vectorStyle` by format. Each helper returns a pair: a `"base"`
 * source fragment and a comma-joined run of layer objects. `build` then splices that pair, the
 * optional hillshade and glyph fragments, and fixed overlay sources and layers into one template.
 * Layer array order is draw order, so the base map sits at the bottom and the position marker is
 * topmost. URLs and layer ids are inserted verbatim without escaping, so callers must pass values
 * that are already valid inside a JSON string.
 */
package com.selralin.mtoviewer.map

/**
 * Builds a MapLibre style spec (as a JSON string) out of the active base-map source's tile URL,
 * format, and available layer list.
 *
 * Raster sources get a single tinted raster layer. Vector (`pbf`) sources are styled for the
 * OpenMapTiles layer names (water, waterway, landcover, landuse, park, boundary, building,
 * transportation, mountain_peak); any other advertised layer is drawn as neutral fill and line.
 *
 * An optional hillshade raster overlay and the app's own GeoJSON overlay sources and layers are
 * added on top of the base map.
 */
object StyleBuilder {

    /**
     * Hex colours interpolated into paint properties throughout the style; each is quoted where it
     * is used.
     */
    private const val VAULT_BACKGROUND = "#F4F7F5"
    private const val VAULT_SURFACE_VARIANT = "#DCE4E2"
    private const val VAULT_OUTLINE = "#5B6B70"
    private const val TERRAIN_STONE = "#E6ECE8"
    private const val PARK_TINT = "#CFE6D3"
    private const val ACCENT_TEAL = "#1E6B6C"
    private const val ACCENT_SEAFOAM = "#1D7A69"
    private const val ACCENT_SKY = "#3D7CB8"
    private const val ACCENT_GOLD = "#A97C0A"
    private const val ACCENT_SANDY = "#8A6A22"
    private const val ACCENT_PLACER = "#C2661F"
    private const val ACCENT_OPEN = "#4C8C3C"
    private const val ACCENT_SELECTED = "#D6336C"

    /** Font names used in `text-font`. */
    const val ROAD_LABEL_FONT = "Liberation Sans Regular"
    const val PEAK_LABEL_FONT = "Liberation Sans Bold"

    /**
     * Applied as `raster-opacity` on the hillshade layer, so the base map still shows through the
     * shading.
     */
    private const val HILLSHADE_OPACITY = 0.35
    /**
     * Becomes the hillshade source's `maxzoom`, so MapLibre overzooms zoom-12 hillshade tiles when
     * the map is zoomed in further.
     */
    private const val HILLSHADE_MAX_ZOOM = 12

    // OpenMapTiles transportation classes drawn as trails rather than roads.
    private val TRAIL_CLASSES = listOf("path", "track", "footway", "bridleway", "cycleway", "steps")

    /**
     * [vectorLayerIds] is only consulted for [format] == "pbf"; raster sources ignore it.
     * [hillshadeTileUrlTemplate] adds a hillshade raster overlay and [glyphsUrlTemplate] sets the
     * glyph endpoint for `text-font` names; both are left out when null.
     */
    fun build(
        tileUrlTemplate: String,
        format: String,
        maxZoom: Int,
        vectorLayerIds: List<String>,
        hillshadeTileUrlTemplate: String? = null,
        glyphsUrlTemplate: String? = null,
    ): String {
        // The match is exact and case-sensitive: only "pbf" selects vector styling, and any other
        // value, including "PBF", "png" or an empty string, is treated as raster.
        val baseMap = if (format == "pbf") {
            vectorStyle(tileUrlTemplate, maxZoom, vectorLayerIds)
        } else {
            rasterStyle(tileUrlTemplate, maxZoom)
        }
        // Starts with a comma because the template appends it directly after `$baseSource` with no
        // separator of its own; when empty, the base source stands alone.
        val hillshadeSource = if (hillshadeTileUrlTemplate != null) {
            """
            ,"hillshade": { "type": "raster", "tiles": ["$hillshadeTileUrlTemplate"], "tileSize": 256, "maxzoom": $HILLSHADE_MAX_ZOOM }
        """.trimIndent()
        } else {
            ""
        }
        // Ends with a trailing comma because the template puts the next overlay layer right after
        // `$hillshadeLayer` with no separator; when empty, the comma after `$basemapLayers`
        // already keeps the array valid.
        val hillshadeLayer = if (hillshadeTileUrlTemplate != null) {
            """{
  "id": "hillshade-layer", "type": "raster", "source": "hillshade",
  "paint": { "raster-opacity": $HILLSHADE_OPACITY }
},"""
        } else {
            ""
        }
        // Carries its own trailing comma so it can sit before "sources" in the template, or vanish
        // entirely when null.
        val glyphsLine = if (glyphsUrlTemplate != null) """"glyphs": "$glyphsUrlTemplate",""" else ""
        // The first element of the pair is the source fragment and the second is the layer run,
        // which is the order both helpers return.
        val (baseSource, basemapLayers) = baseMap
        // The app's overlays (Claims/Open Area/Grid/field notes/bearing line/target and here markers)
        // start as empty GeoJSON sources and are drawn above the base map.
        return """
        {
          "version": 8,
          $glyphsLine
          "sources": {
            $baseSource$hillshadeSource,
            "mto-claims": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-claims-selected": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-open-area": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-grid": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "field-notes": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-bearing-line": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-here-accuracy": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-here-marker": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } },
            "mto-target-marker": { "type": "geojson", "data": { "type": "FeatureCollection", "features": [] } }
          },
          "layers": [
            { "id": "background", "type": "background", "paint": { "background-color": "$VAULT_BACKGROUND" } },
            $basemapLayers,
            $hillshadeLayer
            {
              "id": "mto-open-area-fill", "type": "fill", "source": "mto-open-area",
              "filter": ["==", ["get", "tenure_type"], "M"],
              "layout": { "visibility": "none" },
              "paint": { "fill-color": "$ACCENT_OPEN", "fill-opacity": 0.22 }
            },
            {
              "id": "mto-open-area-outline", "type": "line", "source": "mto-open-area",
              "filter": ["==", ["get", "tenure_type"], "M"],
              "layout": { "visibility": "none" },
              "paint": { "line-color": "$ACCENT_OPEN", "line-width": 1.0, "line-opacity": 0.5, "line-dasharray": [4, 3] }
            },
            {
              "id": "mto-open-area-fill-placer", "type": "fill", "source": "mto-open-area",
              "filter": ["==", ["get", "tenure_type"], "P"],
              "layout": { "visibility": "none" },
              "paint": { "fill-color": "$ACCENT_PLACER", "fill-opacity": 0.20 }
            },
            {
              "id": "mto-open-area-outline-placer", "type": "line", "source": "mto-open-area",
              "filter": ["==", ["get", "tenure_type"], "P"],
              "layout": { "visibility": "none" },
              "paint": { "line-color": "$ACCENT_PLACER", "line-width": 1.0, "line-opacity": 0.5, "line-dasharray": [4, 3] }
            },
            {
              "id": "mto-claims-fill", "type": "fill", "source": "mto-claims",
              "paint": {
                "fill-color": ["match", ["get", "TENURE_TYPE_CODE"], "P", "$ACCENT_PLACER", "$ACCENT_TEAL"],
                "fill-opacity": 0.38
              }
            },
            {
              "id": "mto-claims-outline", "type": "line", "source": "mto-claims",
              "paint": {
                "line-color": ["match", ["get", "TENURE_TYPE_CODE"], "P", "$ACCENT_PLACER", "$ACCENT_SEAFOAM"],
                "line-width": 2.2
              }
            },
            {
              "id": "mto-claims-selected-fill", "type": "fill", "source": "mto-claims-selected",
              "paint": { "fill-color": "$ACCENT_SELECTED", "fill-opacity": 0.30 }
            },
            {
              "id": "mto-claims-selected-outline", "type": "line", "source": "mto-claims-selected",
              "paint": { "line-color": "$ACCENT_SELECTED", "line-width": 3.5 }
            },
            {
              "id": "mto-grid-fill", "type": "fill", "source": "mto-grid",
              "layout": { "visibility": "none" },
              "paint": {
                "fill-color": ["match", ["get", "status"], "open", "$ACCENT_OPEN", "rgba(0,0,0,0)"],
                "fill-opacity": ["match", ["get", "status"], "open", 0.35, 0.0]
              }
            },
            {
              "id": "mto-grid-outline", "type": "line", "source": "mto-grid",
              "layout": { "visibility": "none" },
              "paint": { "line-color": "$VAULT_OUTLINE", "line-width": 0.75, "line-opacity": 0.6, "line-dasharray": [1, 1] }
            },
            {
              "id": "mto-grid-labels", "type": "symbol", "source": "mto-grid",
              "layout": {
                "visibility": "none", "text-field": ["get", "cell_key_id"], "text-font": ["$ROAD_LABEL_FONT"],
                "text-size": 9
              },
              "minzoom": 15,
              "paint": { "text-color": "$VAULT_OUTLINE", "text-halo-color": "$VAULT_BACKGROUND", "text-halo-width": 1.0 }
            },
            {
              "id": "field-notes-points", "type": "circle", "source": "field-notes",
              "paint": {
                "circle-radius": 6, "circle-color": "$ACCENT_GOLD",
                "circle-stroke-width": 1.5, "circle-stroke-color": "$VAULT_BACKGROUND"
              }
            },
            {
              "id": "mto-bearing-line-layer", "type": "line", "source": "mto-bearing-line",
              "paint": {
                "line-color": "$ACCENT_TEAL", "line-width": 2.5, "line-opacity": 0.9,
                "line-dasharray": [2, 1.5]
              }
            },
            {
              "id": "mto-target-marker-fill", "type": "fill", "source": "mto-target-marker",
              "paint": { "fill-color": "$ACCENT_SANDY", "fill-opacity": 0.95 }
            },
            {
              "id": "mto-target-marker-outline", "type": "line", "source": "mto-target-marker",
              "paint": { "line-color": "$VAULT_BACKGROUND", "line-width": 1.5 }
            },
            {
              "id": "mto-here-accuracy-fill", "type": "fill", "source": "mto-here-accuracy",
              "paint": { "fill-color": "$ACCENT_TEAL", "fill-opacity": 0.18 }
            },
            {
              "id": "mto-here-accuracy-outline", "type": "line", "source": "mto-here-accuracy",
              "paint": { "line-color": "$ACCENT_TEAL", "line-width": 1.0, "line-opacity": 0.4 }
            },
            {
              "id": "mto-here-marker-dot", "type": "circle", "source": "mto-here-marker",
              "paint": {
                "circle-radius": 7, "circle-color": "$ACCENT_TEAL",
                "circle-stroke-width": 2.5, "circle-stroke-color": "$HERE_DOT_STROKE"
              }
            }
          ]
        }
        """.trimIndent()
    }

    /**
     * Used only as the stroke colour of the position-marker dot.
     */
    private const val HERE_DOT_STROKE = "#12242B"

    /**
     * Returns a single `"base"` raster source with 256-pixel tiles and one layer drawn from it, as
     * a (source, layers) pair with no surrounding commas.
     */
    private fun rasterStyle(tileUrlTemplate: String, maxZoom: Int): Pair<String, String> {
        val sources = """
            "base": { "type": "raster", "tiles": ["$tileUrlTemplate"], "tileSize": 256, "maxzoom": $maxZoom }
        """.trimIndent()
        // Slightly desaturates the tiles, nudges the contrast up and rotates hues by 165 degrees
        // to tint the raster.
        val layers = """{
  "id": "base-layer", "type": "raster", "source": "base",
  "paint": {
    "raster-saturation": -0.15,
    "raster-brightness-min": 0.0,
    "raster-brightness-max": 1.0,
    "raster-contrast": 0.05,
    "raster-hue-rotate": 165
  }
}"""
        return sources to layers
    }

    /**
     * Builds one `"base"` vector source and a layer list whose order is the draw order. The
     * handled OpenMapTiles ids come first in a fixed sequence, then each remaining advertised id.
     */
    private fun vectorStyle(tileUrlTemplate: String, maxZoom: Int, layerIds: List<String>): Pair<String, String> {
        val sources = """
            "base": { "type": "vector", "tiles": ["$tileUrlTemplate"], "maxzoom": $maxZoom }
        """.trimIndent()
        // Every id in this set adds a layer only through its own branch below. The loop after them
        // skips these ids so none of them are styled twice.
        val handled = setOf(
            "water", "waterway", "landcover", "landuse", "park", "boundary", "building",
            "transportation", "mountain_peak",
        )
        // The ifs below run in draw order: landcover, landuse, park, water, waterway, building,
        // boundary, roads, trails, road labels, peaks. Reordering them changes what covers what.
        val layers = mutableListOf<String>()
        if ("landcover" in layerIds) layers += fillLayer("base-landcover", "landcover", TERRAIN_STONE, 0.6)
        if ("landuse" in layerIds) layers += fillLayer("base-landuse", "landuse", TERRAIN_STONE, 0.45)
        if ("park" in layerIds) layers += fillLayer("base-park", "park", PARK_TINT, 0.6)
        if ("water" in layerIds) layers += fillLayer("base-water", "water", ACCENT_SKY, 0.35)
        if ("waterway" in layerIds) layers += lineLayer("base-waterway", "waterway", ACCENT_SKY, 1.0, 0.7)
        if ("building" in layerIds) layers += fillLayer("base-building", "building", VAULT_SURFACE_VARIANT, 0.7)
        // Draws administrative boundaries as thin dashed lines using the outline colour.
        if ("boundary" in layerIds) {
            layers += """{ "id": "base-boundary", "type": "line", "source": "base", "source-layer": "boundary",
  "paint": { "line-color": "$VAULT_OUTLINE", "line-width": 0.75, "line-dasharray": [3, 2] } }"""
        }
        if ("transportation" in layerIds) {
            // Matches a feature if either its class or its subclass is in TRAIL_CLASSES. For
            // example, class "path" matches, class "minor" with subclass "footway" matches, and
            // class "primary" with no trail subclass does not.
            val trailFilter = """["any",
                ["in", ["get", "class"], ["literal", ${TRAIL_CLASSES.quotedList()}]],
                ["in", ["get", "subclass"], ["literal", ${TRAIL_CLASSES.quotedList()}]]
            ]""".trimIndent()
            // Wraps the same filter in "!" so that every transportation feature lands in exactly
            // one of base-roads or base-trails. Trails are added after roads, so they draw on top.
            layers += """
                { "id": "base-roads", "type": "line", "source": "base", "source-layer": "transportation",
                  "filter": ["!", $trailFilter],
                  "paint": { "line-color": "$VAULT_OUTLINE", "line-width": 1.0, "line-opacity": 0.85 } }
            """.trimIndent()
            layers += """
                { "id": "base-trails", "type": "line", "source": "base", "source-layer": "transportation",
                  "filter": $trailFilter,
                  "paint": {
                    "line-color": "$ACCENT_SANDY", "line-width": 1.5, "line-opacity": 0.95,
                    "line-dasharray": [1.5, 1.5]
                  } }
            """.trimIndent()
            // Places road names along their lines, only from zoom 13 up, with a halo in the
            // background colour for legibility.
            layers += """{ "id": "base-road-labels", "type": "symbol", "source": "base", "source-layer": "transportation",
  "minzoom": 13,
  "layout": {
    "text-field": ["get", "name"], "text-font": ["$ROAD_LABEL_FONT"],
    "symbol-placement": "line", "text-size": 11, "text-max-angle": 30,
    "text-letter-spacing": 0.02
  },
  "paint": {
    "text-color": "#1A2A30", "text-halo-color": "$VAULT_BACKGROUND", "text-halo-width": 1.2
  } }"""
        }
        // Draws each peak as a small circle. The label below it appears from zoom 10 and is
        // anchored at its top, offset 0.6 ems downward, so it sits under the dot.
        if ("mountain_peak" in layerIds) {
            layers += """{ "id": "base-peaks", "type": "circle", "source": "base", "source-layer": "mountain_peak",
  "paint": {
    "circle-radius": 3, "circle-color": "$ACCENT_SANDY",
    "circle-stroke-width": 1, "circle-stroke-color": "$VAULT_BACKGROUND"
  } }"""
            layers += """{ "id": "base-peak-labels", "type": "symbol", "source": "base", "source-layer": "mountain_peak",
  "minzoom": 10,
  "layout": {
    "text-field": ["get", "name"], "text-font": ["$PEAK_LABEL_FONT"],
    "text-size": 11, "text-anchor": "top", "text-offset": [0, 0.6]
  },
  "paint": {
    "text-color": "$ACCENT_SANDY", "text-halo-color": "$VAULT_BACKGROUND", "text-halo-width": 1.2
  } }"""
        }
        // Each unhandled id gets both a fill layer and a line layer, because the geometry type is
        // unknown. For example, "poi" yields base-poi-fill and base-poi-line.
        for (sourceLayer in layerIds.filterNot { it in handled }) {
            layers += fillLayer("base-$sourceLayer-fill", sourceLayer, VAULT_SURFACE_VARIANT, 0.5)
            layers += lineLayer("base-$sourceLayer-line", sourceLayer, VAULT_OUTLINE, 0.75, 1.0)
        }
        // This list can only be empty when layerIds is empty, since every id either matches a
        // branch above or falls into the loop.
        if (layers.isEmpty()) {
            // No layer ids known: render the common top-level layers generically as neutral
            // geometry so the map isn't blank.
            for (fallback in listOf("landuse", "water", "transportation", "building", "boundary", "place")) {
                layers += fillLayer("base-$fallback-fill", fallback, VAULT_SURFACE_VARIANT, 0.5)
                layers += lineLayer("base-$fallback-line", fallback, VAULT_OUTLINE, 0.75, 1.0)
            }
        }
        // Joined without a trailing comma, because `build` places its own comma after
        // `$basemapLayers`.
        return sources to layers.joinToString(",\n")
    }

    /**
     * Always binds to the `"base"` source. The Double is rendered by Kotlin's toString, so 0.6
     * becomes `0.6` in the JSON.
     */
    private fun fillLayer(id: String, sourceLayer: String, color: String, opacity: Double): String =
        """
        { "id": "$id", "type": "fill", "source": "base", "source-layer": "$sourceLayer",
          "paint": { "fill-color": "$color", "fill-opacity": $opacity } }
    """.trimIndent()

    /**
     * Same shape as fillLayer, with line width and opacity as Doubles; for example, width 0.75 and
     * opacity 1.0 render as `0.75` and `1.0`.
     */
    private fun lineLayer(id: String, sourceLayer: String, color: String, width: Double, opacity: Double): String =
        """
        { "id": "$id", "type": "line", "source": "base", "source-layer": "$sourceLayer",
          "paint": { "line-color": "$color", "line-width": $width, "line-opacity": $opacity } }
    """.trimIndent()

    /**
     * Turns listOf("path", "track") into `["path","track"]` for use inside a `literal` expression;
     * the elements are quoted but not escaped.
     */
    private fun List<String>.quotedList(): String = joinToString(",", "[", "]") { "\"$it\"" }
}
