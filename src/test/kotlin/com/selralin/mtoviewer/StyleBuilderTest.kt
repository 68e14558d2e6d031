/*
 * Checks StyleBuilder.build over all eight mixes of tile format (png or pbf), hillshade URL and
 * glyphs URL. Each result is parsed with org.json, so invalid JSON fails the test. It pins the
 * base source type, tile URL and maxzoom. It also checks that hillshade and glyphs appear only
 * when given, and which layer ids raster and vector bases produce.
 */
package com.selralin.mtoviewer

import com.selralin.mtoviewer.map.StyleBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StyleBuilderTest {
    /**
     * Collects the id of each entry in the style's layers array, in order.
     */
    private fun layerIds(style: JSONObject) = style.getJSONArray("layers").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test fun rasterAndVectorStylesWithOptionalHillshadeAndGlyphsAreValidJson() {
        for (format in listOf("png", "pbf")) for (hill in listOf(null, "http://h/{z}/{x}/{y}.png")) for (glyphs in listOf(null, "http://g/{fontstack}/{range}.pbf")) {
            val tiles = "http://t/{z}/{x}/{y}.$format"
            val style = JSONObject(StyleBuilder.build(tiles, format, 14, listOf("water", "rivers"), hill, glyphs))
            val sources = style.getJSONObject("sources")
            val base = sources.getJSONObject("base")
            assertEquals(if (format == "pbf") "vector" else "raster", base.getString("type"))
            assertEquals(listOf(tiles, 14), listOf(base.getJSONArray("tiles")[0], base.getInt("maxzoom")))
            assertEquals(hill, sources.optJSONObject("hillshade")?.getJSONArray("tiles")?.get(0))
            assertEquals(glyphs, style.opt("glyphs"))
            val ids = layerIds(style)
            assertEquals(hill != null, "hillshade-layer" in ids)
            // For pbf with water and rivers, there is a base-water layer plus fill and line layers
            // for rivers. For png there is a single base-layer.
            val baseLayers = if (format == "pbf") listOf("base-water", "base-rivers-fill", "base-rivers-line") else listOf("base-layer")
            assertTrue(ids.toString(), ids.containsAll(baseLayers + listOf("mto-claims-fill", "mto-open-area-fill", "mto-grid-fill")))
        }
        // With no layer names, a pbf style still gets a base-water-fill layer.
        assertTrue("base-water-fill" in layerIds(JSONObject(StyleBuilder.build("http://t", "pbf", 14, emptyList()))))
    }
}
