package com.selralin.mtoviewer

/**
 * Static server URLs and region-specific defaults.
 *
 * All URL helpers accept an optional [base] override so callers can point at a
 * LAN address for local development.
 */
object RegionConfig {
    /**
     * No trailing slash, because every helper appends "/api/...". The system property
     * `mtoviewer.server` overrides it when set (tests, the map-server stand-in).
     */
    val SERVER_URL: String get() = System.getProperty("mtoviewer.server") ?: "https://mapserver.example"
    /**
     * Plain HTTP, used only when passed as base.
     */
    const val LAN_SERVER_URL = "http://192.168.1.100:3001"   // LAN address of the development server

    // Centre latitude, longitude, and initial zoom per region
    data class DefaultView(val lat: Double, val lon: Double, val zoom: Double)

    /**
     * Latitude and longitude in degrees plus the initial map zoom. An id missing here yields null.
     */
    val REGION_DEFAULT_VIEW: Map<String, DefaultView> = mapOf(
        "BC_LM" to DefaultView(49.2827, -123.1207, 9.0),   // Metro Vancouver
        "BC_SW" to DefaultView(49.8500, -123.0500, 8.5),   // Sea to Sky
        "BC_OK" to DefaultView(49.8880, -119.4960, 7.5),   // Okanagan
        "BC_TC" to DefaultView(51.0000, -121.5000, 6.5),   // Thompson-Cariboo
        "BC_NR" to DefaultView(54.5000, -126.5000, 6.0),   // North
        "BC_PR" to DefaultView(56.2500, -120.8500, 7.0),   // Peace River
        "BC_VI" to DefaultView(49.6500, -125.4000, 7.0),   // Vancouver Island
    )

    // ── URL helpers ───────────────────────────────────────────────────────────

    fun mapsRegionsUrl(base: String = SERVER_URL)        = "$base/api/maps/regions"
    /**
     * regionId is inserted without URL encoding.
     */
    fun mapsRegionDownloadUrl(regionId: String, base: String = SERVER_URL) =
        "$base/api/maps/region/$regionId"
    /**
     * {z}/{x}/{y} stay literal so the map library fills them per tile.
     */
    fun onlineRasterTileUrl(base: String = SERVER_URL)   =
        "$base/api/maps/osm/{z}/{x}/{y}.png"

    fun mtoRegionsUrl(base: String = SERVER_URL)          = "$base/api/mto/regions"
    fun mtoClaimsUrl(regionId: String, base: String = SERVER_URL) =
        "$base/api/mto/region/$regionId/claims.geojson"
    fun mtoOpenAreaUrl(regionId: String, base: String = SERVER_URL) =
        "$base/api/mto/region/$regionId/open_area.geojson"

    /**
     * bbox is appended unencoded, so the caller supplies it already formatted.
     */
    fun mtoGridUrl(bbox: String, base: String = SERVER_URL) =
        "$base/api/mto/grid?bbox=$bbox"
    fun hillshadeDownloadUrl(regionId: String, base: String = SERVER_URL) =
        "$base/api/maps/hillshade/$regionId"
}
