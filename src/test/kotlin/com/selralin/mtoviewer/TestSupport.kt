/*
 * Shared helpers for the Robolectric tests. They cover the application context, granting location,
 * building claim GeoJSON, making a region count as downloaded and reaching the map behind a
 * MapView. map() idles the main looper so a posted getMapAsync callback has run before it returns.
 */
package com.selralin.mtoviewer

import android.Manifest
import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

val app: Application get() = ApplicationProvider.getApplicationContext()

fun grantLocation() = shadowOf(app).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** A claim square of about 550 m around (lat, lon), as the map server sends it. */
fun claimFeature(tenure: String, owner: String, lat: Double, lon: Double, code: String = "M") = """
    {"type":"Feature","properties":{"TENURE_NUMBER_ID":"$tenure","OWNER_NAME":"$owner","TENURE_TYPE_CODE":"$code",
     "GOOD_TO_DATE":"2027-06-30","TERMINATION_DATE":null},
     "geometry":{"type":"Polygon","coordinates":[[[${lon - 0.004},${lat - 0.0025}],[${lon + 0.004},${lat - 0.0025}],
       [${lon + 0.004},${lat + 0.0025}],[${lon - 0.004},${lat + 0.0025}],[${lon - 0.004},${lat - 0.0025}]]]}}"""

/**
 * Joins the given features with commas into a FeatureCollection. No features gives an empty array.
 */
fun featureCollection(vararg features: String) = """{"type":"FeatureCollection","features":[${features.joinToString(",")}]}"""

/** Makes [region] count as downloaded (claims indexed and cached, an .mbtiles file in place). */
fun markDownloaded(region: String, claimsJson: String, mbtiles: ByteArray = ByteArray(0)): RegionDownloader {
    val index = ClaimIndex(app)
    val downloader = RegionDownloader(app, index)
    index.indexRegion(region, claimsJson)
    // Writes into the downloader's own region paths. The mbtiles file is empty unless bytes are
    // given.
    java.io.File(downloader.regionDir(region), "claims.geojson").writeText(claimsJson)
    downloader.mbtilesPath(region).writeBytes(mbtiles)
    return downloader
}

/**
 * Runs the tasks queued on the main looper.
 */
fun idle() = ShadowLooper.idleMainLooper()

/**
 * Searches the view tree depth first and returns the first MapView it meets, or null.
 */
fun View.findMapView(): MapView? = when (this) {
    is MapView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findMapView() }
    else -> null
}

fun MapView.map(): MapLibreMap {
    var map: MapLibreMap? = null
    // The callback is posted rather than run at once, so map stays null until idle() drains the
    // looper. !! fails if it still has not run.
    getMapAsync { map = it }
    idle()
    return map!!
}

/**
 * !! fails when no style is set or no source has that id.
 */
fun MapLibreMap.geoJson(source: String): String? = style!!.getSourceAs<GeoJsonSource>(source)!!.geoJsonData
