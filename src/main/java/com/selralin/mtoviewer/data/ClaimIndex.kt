package com.selralin.mtoviewer.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selralin.mtoviewer.geo.LatLon
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLite index keyed by region. tenures are stored per region so we can delete
 * a region wholesale.
 *
 * Schema:
 *   tenure_number TEXT PRIMARY KEY
 *   owner         TEXT
 *   status        TEXT   -- derived from TERMINATION_DATE
 *   expiry        TEXT   -- GOOD_TO_DATE / EXPIRY_DATE
 *   tenure_type   TEXT   -- Mineral / Placer / Unknown
 *   region        TEXT
 *   corners_json  TEXT   -- JSON: [{"lat":..,"lon":..}, ...]
 */
class ClaimIndex(context: Context) :
    SQLiteOpenHelper(context, "claims.db", null, 2) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE claims (
                tenure_number TEXT PRIMARY KEY,
                owner TEXT,
                status TEXT,
                expiry TEXT,
                tenure_type TEXT,
                region TEXT,
                corners_json TEXT
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_claims_region ON claims(region)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any change in schema version discards every indexed region, so regions must be indexed
        // again afterwards.
        db.execSQL("DROP TABLE IF EXISTS claims")
        onCreate(db)
    }

    /** Replace the entire region with the parsed FeatureCollection. Wrapped in a transaction. */
    fun indexRegion(region: String, geojson: String) {
        // Parsing happens before the transaction opens, so malformed JSON throws before the
        // region's existing rows are deleted.
        val fc = JSONObject(geojson)
        val features = fc.getJSONArray("features")
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Any exception thrown later in the loop skips setTransactionSuccessful, which rolls
            // back this delete and keeps the old rows.
            db.delete("claims", "region = ?", arrayOf(region))
            for (i in 0 until features.length()) {
                val feature = features.getJSONObject(i)
                val props = feature.optJSONObject("properties") ?: JSONObject()
                // Falls back to TENURE_NUMBER, then to "unknown-$region-$i". The region and index
                // keep keyless features from colliding, within one call and across regions.
                val tenureNumber = props.optText("TENURE_NUMBER_ID",
                    props.optText("TENURE_NUMBER", "unknown-$region-$i"))
                val owner = props.optText("OWNER_NAME",
                    props.optText("CLIENT_NAME", ""))
                // A non-empty TERMINATION_DATE marks the tenure as terminated.
                val status = when {
                    // isNull rules out an explicit JSON null. Only a non-empty string marks a
                    // tenure as terminated.
                    !props.isNull("TERMINATION_DATE") && props.optString("TERMINATION_DATE", "").isNotEmpty() -> "Terminated"
                    else -> "Active"
                }
                val expiry = props.optText("GOOD_TO_DATE",
                    props.optText("EXPIRY_DATE", ""))
                val tenureType = props.optText("TENURE_TYPE_DESCRIPTION", "").ifBlank {
                    when (props.optString("TENURE_TYPE_CODE", "")) {
                        "M" -> "Mineral"
                        "P" -> "Placer"
                        else -> "Unknown"
                    }
                }
                val geom = feature.optJSONObject("geometry")
                val ring = extractRingCorners(geom)
                val ringJson = JSONArray().apply {
                    ring.forEach { put(JSONObject().put("lat", it.lat).put("lon", it.lon)) }
                }.toString()
                // tenure_number is the primary key across all regions, so a duplicate number
                // replaces the earlier row, even one in another region.
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO claims
                       (tenure_number, owner, status, expiry, tenure_type, region, corners_json)
                       VALUES (?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                    arrayOf(tenureNumber, owner, status, expiry, tenureType, region, ringJson)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** optString that takes an explicit JSON null like a missing key, so the fallback applies. */
    private fun JSONObject.optText(name: String, fallback: String): String =
        if (isNull(name)) fallback else optString(name, fallback)

    /** Extract the outer ring of a Polygon, or the outer ring of every polygon in a MultiPolygon. */
    private fun extractRingCorners(geom: JSONObject?): List<LatLon> {
        if (geom == null) return emptyList()
        val type = geom.optString("type")
        val coords = geom.optJSONArray("coordinates") ?: return emptyList()
        val out = ArrayList<LatLon>()
        when (type) {
            "Polygon" -> {
                // coordinates: [ [ [lon,lat], ... ], ... ]
                val ring = coords.getJSONArray(0)
                for (i in 0 until ring.length()) {
                    val pt = ring.getJSONArray(i)
                    // GeoJSON positions are [lon, lat], so [-123.1, 49.2] becomes LatLon(49.2,
                    // -123.1).
                    out.add(LatLon(pt.getDouble(1), pt.getDouble(0)))
                }
            }
            "MultiPolygon" -> {
                for (p in 0 until coords.length()) {
                    // The outer rings of all polygons are concatenated into one list with no
                    // separator. Geometry types other than Polygon and MultiPolygon yield an empty
                    // list.
                    val ring = coords.getJSONArray(p).getJSONArray(0)
                    for (i in 0 until ring.length()) {
                        val pt = ring.getJSONArray(i)
                        out.add(LatLon(pt.getDouble(1), pt.getDouble(0)))
                    }
                }
            }
        }
        return out
    }

    /** All tenure corners for a region. */
    fun allCorners(region: String): List<Pair<String, List<LatLon>>> {
        val res = ArrayList<Pair<String, List<LatLon>>>()
        readableDatabase.query(
            "claims", arrayOf("tenure_number", "corners_json"),
            "region = ?", arrayOf(region), null, null, null
        ).use { c ->
            while (c.moveToNext()) {
                val tn = c.getString(0)
                // A tenure stored without geometry has "[]" here and yields an empty corner list.
                val ja = JSONArray(c.getString(1))
                val list = (0 until ja.length()).map {
                    val o = ja.getJSONObject(it)
                    LatLon(o.getDouble("lat"), o.getDouble("lon"))
                }
                res.add(tn to list)
            }
        }
        return res
    }

    /**
     * Search tenures in region by substring of tenure_number or owner.
     * Capped at 50 results.
     */
    fun search(region: String, query: String): List<ClaimSummary> {
        val db = readableDatabase
        // An empty query matches every tenure in the region, up to 50. Any % or _ typed by the
        // user also acts as a wildcard.
        val pattern = "%$query%"
        val out = ArrayList<ClaimSummary>()
        db.query(
            "claims",
            arrayOf("tenure_number", "owner", "status", "expiry", "tenure_type"),
            "region = ? AND (tenure_number LIKE ? OR owner LIKE ?)",
            arrayOf(region, pattern, pattern), null, null, "tenure_number", "50"
        ).use { c ->
            while (c.moveToNext()) {
                out.add(ClaimSummary(
                    tenureNumber = c.getString(0),
                    owner = c.getString(1),
                    status = c.getString(2),
                    expiry = c.getString(3),
                    tenureType = c.getString(4),
                ))
            }
        }
        return out
    }

    /** Single tenure summary by exact tenure number, or null if not in this region's index. */
    fun get(region: String, tenureNumber: String): ClaimSummary? {
        readableDatabase.query(
            "claims",
            arrayOf("tenure_number", "owner", "status", "expiry", "tenure_type"),
            "region = ? AND tenure_number = ?",
            arrayOf(region, tenureNumber), null, null, null, "1"
        ).use { c ->
            return if (c.moveToFirst()) {
                ClaimSummary(
                    tenureNumber = c.getString(0),
                    owner = c.getString(1),
                    status = c.getString(2),
                    expiry = c.getString(3),
                    tenureType = c.getString(4),
                )
            } else null
        }
    }

    /** Boundary corners for a single tenure, re-parsed from corners_json. */
    fun cornersFor(region: String, tenureNumber: String): List<LatLon> {
        readableDatabase.query(
            "claims", arrayOf("corners_json"),
            "region = ? AND tenure_number = ?", arrayOf(region, tenureNumber),
            null, null, null, "1"
        ).use { c ->
            if (!c.moveToFirst()) return emptyList()
            val ja = JSONArray(c.getString(0))
            return (0 until ja.length()).map {
                val o = ja.getJSONObject(it)
                LatLon(o.getDouble("lat"), o.getDouble("lon"))
            }
        }
    }

    /**
     * A region indexed from an empty feature list has no rows, so it reports false here.
     */
    fun hasRegion(region: String): Boolean {
        readableDatabase.query(
            "claims", arrayOf("tenure_number"), "region = ?", arrayOf(region),
            null, null, null, "1"
        ).use { return it.count > 0 }
    }
}
