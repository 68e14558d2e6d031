/*
 * Checks the loopback tile server against MBTiles files built on the fly. Tiles are looked up by
 * XYZ paths with the TMS row flipped, and content types follow the extension. Glyphs come only
 * from the app's assets, and metadata is read with fallbacks. Each test creates its own servers on
 * port 0 and stops all of them afterwards.
 */
package com.selralin.mtoviewer

import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import com.selralin.mtoviewer.map.MBTilesServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An .mbtiles at [file]: [meta] rows and tiles keyed (zoom, column, TMS row). */
internal fun writeMbtiles(file: File, meta: Map<String, String>, vararg tiles: Pair<IntArray, ByteArray>) {
    // Deleting first lets a test reuse a file name without the CREATE TABLE statements failing on
    // tables that already exist.
    file.delete()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
        db.execSQL("CREATE TABLE metadata(name TEXT, value TEXT)")
        db.execSQL("CREATE TABLE tiles(zoom_level INT, tile_column INT, tile_row INT, tile_data BLOB)")
        meta.forEach { db.execSQL("INSERT INTO metadata VALUES(?,?)", arrayOf(it.key, it.value)) }
        tiles.forEach { (k, data) -> db.execSQL("INSERT INTO tiles VALUES(?,?,?,?)", arrayOf(k[0], k[1], k[2], data)) }
    }
}

/**
 * Gzip bytes of s, used here for the stored pbf tiles.
 */
internal fun gzip(s: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(s.toByteArray()) } }.toByteArray()

/** (status, content type, body as Latin-1) of a GET. */
internal fun httpGet(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
    .use { Triple(it.code, it.header("Content-Type"), String(it.body!!.bytes(), Charsets.ISO_8859_1)) }

@RunWith(RobolectricTestRunner::class)
class MBTilesServerTest {
    private val servers = mutableListOf<MBTilesServer>()
    private fun file(name: String) = File(app.cacheDir, name)
    /**
     * Port 0 is passed in, and requests go to whatever port listeningPort then reports.
     */
    private fun server(name: String, assets: AssetManager? = null) = MBTilesServer(0, file(name).path, assets).also { servers += it }
    private fun MBTilesServer.get(path: String) = httpGet("http://127.0.0.1:$listeningPort$path")

    @After fun stop() = servers.forEach { it.stop() }

    @Test fun servesTilesByXyzWithTmsRowFlip() {
        // Tiles are stored at TMS rows; XYZ row y at zoom z reads TMS row 2^z − 1 − y, so /1/0/0
        // finds (1, 0, 1) and /2/1/1 finds (2, 1, 2).
        writeMbtiles(file("t"), emptyMap(), intArrayOf(1, 0, 1) to gzip("vec"), intArrayOf(2, 1, 2) to "img".toByteArray())
        val s = server("t").apply { start() }
        assertEquals(Triple(200, "application/x-protobuf", "vec"), s.get("/1/0/0.pbf"))
        assertEquals(Triple(200, "image/png", "img"), s.get("/2/1/1.png"))
        assertEquals(Triple(200, "image/jpeg", "img"), s.get("/2/1/1.jpg"))
        // XYZ row 1 at zoom 1 maps to TMS row 0, where nothing is stored.
        assertEquals(404, s.get("/1/0/1.pbf").first)
    }

    @Test fun servesGlyphsFromAssetsOnly() {
        val s = server("none", app.assets).apply { start() }
        val glyph = app.assets.open("glyphs/Liberation Sans Regular/0-255.pbf").readBytes()
        assertEquals(Triple(200, "application/x-protobuf", String(glyph, Charsets.ISO_8859_1)),
            s.get("/glyphs/Liberation%20Sans%20Regular/0-255.pbf"))
        // The encoded slash decodes to "../x", which must be refused with 403 rather than looked
        // up.
        assertEquals(403, s.get("/glyphs/..%2Fx").first)
        assertEquals(404, s.get("/glyphs/Nope/0-255.pbf").first)
    }

    @Test fun readsMetadataWithDefaults() {
        writeMbtiles(file("v"), mapOf("format" to "pbf", "maxzoom" to "14",
            "json" to """{"vector_layers":[{"id":"water"},{"id":""},{"fields":{}},{"id":"roads"}]}"""))
        writeMbtiles(file("r"), mapOf("format" to "png", "maxzoom" to "x", "json" to "{}"))
        // Expected (format, maxzoom) per file: a non-numeric maxzoom such as "x" falls back to 16,
        // a missing file gives "" and 16, and layer entries whose id is empty or absent are
        // dropped.
        for ((name, meta, ids) in listOf(Triple("v", "pbf" to 14, listOf("water", "roads")),
                Triple("r", "png" to 16, emptyList()), Triple("none", "" to 16, emptyList()))) {
            assertEquals(meta, server(name).readMetadata())
            assertEquals(ids, server(name).readVectorLayerIds())
        }
    }
}
