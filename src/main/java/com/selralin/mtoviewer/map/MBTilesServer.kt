/*
 * Runs an embedded HTTP server that feeds a map renderer from a local MBTiles SQLite file and from
 * bundled glyph assets. serve() sends /glyphs/{fontstack}/{range} requests to the AssetManager and
 * z/x/y requests to the tiles table, and adds a permissive CORS header to every response. The
 * read-only database is opened lazily on first use and shared by serve() and the two metadata
 * readers. stop() shuts the server down and closes that handle; a later call opens it again.
 */
package com.selralin.mtoviewer.map

import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLDecoder
import java.util.zip.GZIPInputStream
import org.json.JSONObject

private const val MBTAG = ""

class MBTilesServer(
    port: Int,
    private val dbPath: String,
    private val assets: AssetManager? = null,
) : NanoHTTPD(port) {

    /**
     * Volatile so the unsynchronized fast-path read in openDb sees a handle published by another
     * request thread.
     */
    @Volatile private var db: SQLiteDatabase? = null

    private fun openDb(): SQLiteDatabase? {
        db?.let { return it }
        // Checking again inside the lock means concurrent first requests open the file only once.
        // A missing file or a failed open returns null without caching anything, so the next call
        // tries again.
        synchronized(this) {
            db?.let { return it }
            val dbFile = File(dbPath)
            Log.d(MBTAG, "openDb: path=$dbPath exists=${dbFile.exists()} size=${dbFile.length()}")
            if (!dbFile.exists()) {
                Log.e(MBTAG, "openDb: file missing $dbPath")
                return null
            }
            return try {
                SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY).also {
                    db = it
                    Log.d(MBTAG, "openDb: $dbPath opened")
                }
            } catch (e: SQLiteException) {
                Log.e(MBTAG, "openDb: FAILED $dbPath${e.message}")
                null
            }
        }
    }

    /**
     * Reads the `format` (pbf/png/jpg) and `maxzoom` metadata fields.
     * Returns Pair(format, maxzoom); format is "" if the metadata row is
     * missing entirely, and maxzoom defaults to 16 if absent or invalid.
     */
    fun readMetadata(): Pair<String, Int> {
        var format = ""
        var maxzoom = 16
        try {
            val db = openDb() ?: return Pair(format, maxzoom)
            // Rows with other names are ignored, and if a name repeats the last row wins. A
            // maxzoom value that is not an integer resets to 16.
            db.rawQuery("SELECT name, value FROM metadata", null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    when (cursor.getString(0)) {
                        "format" -> format = cursor.getString(1) ?: ""
                        "maxzoom" -> maxzoom = cursor.getString(1)?.toIntOrNull() ?: 16
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(MBTAG, "readMetadata failed, defaulting to pbf/16: ${e.message}")
        }
        return Pair(format, maxzoom)
    }

    /**
     * Returns the non-blank layer ids advertised in the metadata json
     * field's `vector_layers` array. Returns an empty list if the metadata
     * row or the array is missing/malformed.
     */
    fun readVectorLayerIds(): List<String> {
        return try {
            val db = openDb() ?: return emptyList()
            val json = db.rawQuery("SELECT value FROM metadata WHERE name = 'json'", null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                ?: return emptyList()
            // Any parse error, such as non-JSON text or an array element that is not an object, is
            // caught below and yields an empty list rather than a partial one.
            val arr = JSONObject(json).optJSONArray("vector_layers") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val id = arr.getJSONObject(i).optString("id")
                    if (id.isNotBlank()) add(id)
                }
            }
        } catch (e: Exception) {
            Log.w(MBTAG, "readVectorLayerIds failed: ${e.message}")
            emptyList()
        }
    }

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri

        // Serve SDF glyph PBFs from assets: /glyphs/{fontstack}/{range}
        if (uri.startsWith("/glyphs/")) {
            // For /glyphs/A%20B/0-255.pbf, rest splits at its last slash into fontstack "A B" and
            // rangeFile "0-255.pbf"; lastSlash > 0 rejects an empty fontstack.
            val rest = uri.removePrefix("/glyphs/")
            val lastSlash = rest.lastIndexOf('/')
            if (lastSlash > 0 && assets != null) {
                // Decoding happens before the checks below, so an encoded separator such as %2F is
                // still caught.
                val fontstack = URLDecoder.decode(rest.substring(0, lastSlash), "UTF-8")
                val rangeFile = rest.substring(lastSlash + 1)
                // Path traversal guard: reject anything that looks like navigation or
                // contains separators that could escape the glyphs/ assets namespace.
                if (fontstack.contains("..") || fontstack.contains('/') || fontstack.contains('\\') ||
                    rangeFile.contains("..") || rangeFile.contains('/') || rangeFile.contains('\\')) {
                    return forbidden(uri)
                }
                return try {
                    val stream = assets.open("glyphs/$fontstack/$rangeFile")
                    cors(newChunkedResponse(Response.Status.OK, "application/x-protobuf", stream))
                } catch (e: Exception) {
                    Log.w(MBTAG, "GLYPH MISS: $uri${e.message}")
                    notFound("Glyph not found: $uri")
                }
            }
            return notFound("Glyph not found: $uri")
        }

        // Tile URIs look like /z/x/y.ext, so "/3/4/5.pbf" gives z=3, x=4, y=5. A non-numeric part
        // throws, is logged below and ends in a 404.
        val segments = uri.trim('/').split('/')
        if (segments.size >= 3) {
            try {
                val z = segments[0].toInt()
                val x = segments[1].toInt()
                val y = segments[2].substringBeforeLast(".").toInt()
                // MBTiles numbers rows from the bottom, so the XYZ row is flipped: at z=3, y=5
                // becomes 8-1-5=2.
                val tmsY = (1 shl z) - 1 - y

                val db = openDb() ?: return internalError("")
                val rawData: ByteArray? = db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                    arrayOf(z.toString(), x.toString(), tmsY.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getBlob(0) else null
                }

                if (rawData != null) {
                    // Detect gzip by magic bytes (0x1F 0x8B)
                    val isGzipped = rawData.size >= 2 &&
                        rawData[0] == 0x1F.toByte() && rawData[1] == 0x8B.toByte()
                    // The type comes from the requested extension, not from the format metadata;
                    // anything other than .pbf, .jpg or .jpeg is labelled PNG.
                    val contentType = when {
                        uri.endsWith(".pbf") -> "application/x-protobuf"
                        uri.endsWith(".jpg") || uri.endsWith(".jpeg") -> "image/jpeg"
                        else -> "image/png"
                    }
                    // Only vector tiles are inflated, so the client receives raw protobuf. If
                    // inflation fails, the stored bytes are sent unchanged.
                    val data: ByteArray = if (uri.endsWith(".pbf") && isGzipped) {
                        try {
                            GZIPInputStream(ByteArrayInputStream(rawData)).use { it.readBytes() }
                        } catch (e: Exception) {
                            Log.e(MBTAG, "gzip decompress failed: ${e.message}")
                            rawData
                        }
                    } else {
                        rawData
                    }
                    return cors(newChunkedResponse(Response.Status.OK, contentType, ByteArrayInputStream(data)))
                }
                return notFound("Tile not found: $uri")
            } catch (e: Exception) {
                Log.e(MBTAG, "TILE EXCEPTION uri=$uri${e.message}", e)
            }
        }
        return notFound("Not Found: $uri")
    }

    /**
     * Allowing any origin lets a page loaded from a different origin fetch tiles and glyphs from
     * this server.
     */
    private fun cors(r: Response): Response {
        r.addHeader("Access-Control-Allow-Origin", "*")
        return r
    }

    private fun notFound(msg: String): Response =
        cors(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", msg))

    private fun forbidden(uri: String): Response =
        cors(newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden: $uri"))

    private fun internalError(msg: String): Response =
        cors(newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", msg))

    /**
     * The server is stopped before the handle is closed. Close errors are ignored, and the field
     * is cleared so a later openDb call opens a fresh handle.
     */
    override fun stop() {
        super.stop()
        try { db?.close() } catch (_: Exception) {}
        db = null
    }
}
