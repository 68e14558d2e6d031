package com.selralin.mtoviewer.data

import android.content.Context
import android.util.Log
import com.selralin.mtoviewer.RegionConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Downloads everything needed to use a region offline on the device:
 *  - the MTO claim data → ClaimIndex
 *  - optional open-area data
 *  - the offline map (.mbtiles) and an optional hillshade overlay
 *
 * Everything ends up in app-private storage: regions/{region}/
 */
class RegionDownloader(private val context: Context, private val claimIndex: ClaimIndex) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Every path lookup creates the directory as a side effect, so callers can write into it
     * straight away.
     */
    fun regionDir(region: String): File =
        File(context.filesDir, "regions/$region").also { it.mkdirs() }

    fun mbtilesPath(region: String): File =
        File(regionDir(region), "$region.mbtiles")

    fun hillshadePath(region: String): File =
        File(regionDir(region), "$region-hillshade.mbtiles")

    fun notesAudioDir(region: String): File =
        File(regionDir(region), "notes").also { it.mkdirs() }

    private fun syncedAtPath(region: String): File =
        File(regionDir(region), "synced_at.txt")

    /**
     * Both checks are needed. Claims are indexed before the map download, so a failed map leaves
     * the index populated but no .mbtiles.
     */
    fun isDownloaded(region: String): Boolean =
        mbtilesPath(region).exists() && claimIndex.hasRegion(region)

    fun hasHillshade(region: String): Boolean =
        hillshadePath(region).exists()

    /**
     * Downloads a region for offline use.
     *
     * @param region the region name
     * @param callback reports progress and final result on a background thread.
     *                 **All callback invocations happen off the main thread — callers
     *                 must marshal results back to the main thread before touching
     *                 UI state.** Same contract as downloadFile's onProgress.
     */
    fun downloadRegion(region: String, callback: Callback) {
        Thread {
            try {
                // 1. Claim data: indexed into ClaimIndex and cached as GeoJSON.
                callback.onProgress("Fetching claim data…", 5)
                val claimsJson = fetchText(RegionConfig.mtoClaimsUrl(region))
                // The claims are indexed before the cache file is written, so a parse or index
                // failure leaves no claims.geojson behind.
                claimIndex.indexRegion(region, claimsJson)
                File(regionDir(region), "claims.geojson").writeText(claimsJson)

                // 1b. Optional open-area data.
                //     Best-effort only — a missing/failed open-area fetch shouldn't block the map
                //     itself from downloading.
                try {
                    val openAreaJson = fetchText(RegionConfig.mtoOpenAreaUrl(region))
                    File(regionDir(region), "open_area.geojson").writeText(openAreaJson)
                } catch (e: Exception) {
                    Log.w("RegionDownloader", "Open-area data unavailable for $region, continuing without it: ${e.message}")
                }

                // 1c. Record the remote snapshot timestamp as this device's baseline so
                //     checkForUpdate() has something to compare against later.
                try {
                    // This is recorded before the map download, so the baseline stays even if a
                    // later step fails.
                    fetchRemoteFetchedAt(region)?.let {
                        // .part files left by an interrupted run of another snapshot are not
                        // resumed: their bytes belong to the older files.
                        if (it != localFetchedAt(region)) listOf(mbtilesPath(region), hillshadePath(region))
                            .forEach { f -> partFileOf(f).delete() }
                        syncedAtPath(region).writeText(it)
                    }
                } catch (e: Exception) {
                    Log.w("RegionDownloader", "Couldn't record sync timestamp for $region: ${e.message}")
                }

                // 2. Offline map tiles (.mbtiles)
                callback.onProgress("Downloading base map (this can take a while)…", 20)
                downloadFile(RegionConfig.mapsRegionDownloadUrl(region), mbtilesPath(region)) { pct ->
                    callback.onProgress("Downloading base map…", 20 + (pct * 0.7).toInt())
                }

                // 3. Hillshade terrain shading overlay — best-effort: on any I/O failure, remove
                //    whatever is at the hillshade path and continue without it rather than
                //    failing the whole download.
                callback.onProgress("Downloading terrain shading…", 90)
                try {
                    downloadFile(RegionConfig.hillshadeDownloadUrl(region), hillshadePath(region)) { pct ->
                        callback.onProgress("Downloading terrain shading…", 90 + (pct * 0.1).toInt())
                    }
                } catch (e: IOException) {
                    // downloadFile has already removed the .part file. This removes a hillshade
                    // file left by an earlier successful download.
                    hillshadePath(region).delete()
                    callback.onProgress(
                        "Terrain shading unavailable for this region (${e.message ?: "server error"}) — continuing without it.",
                        99
                    )
                }

                callback.onSuccess(mbtilesPath(region).absolutePath)
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                callback.onError("Download failed: ${e.message ?: e::class.simpleName}")
            }
        }.start()
    }

    fun cachedClaimsGeoJson(region: String): String? {
        val f = File(regionDir(region), "claims.geojson")
        return if (f.exists()) f.readText() else null
    }

    fun cachedOpenAreaGeoJson(region: String): String? {
        val f = File(regionDir(region), "open_area.geojson")
        return if (f.exists()) f.readText() else null
    }

    fun localFetchedAt(region: String): String? =
        syncedAtPath(region).takeIf { it.exists() }?.readText()?.ifBlank { null }

    /**
     * Best-effort check (runs off the main thread) of this region's remote `fetched_at`
     * timestamp. Reports `onResult(true)` only when the remote timestamp is present and differs
     * from what this device recorded locally at download time — any fetch/parse error silently
     * degrades to onResult(false) ("no update available").
     */
    fun checkForUpdate(region: String, onResult: (Boolean) -> Unit) {
        Thread {
            try {
                val remote = fetchRemoteFetchedAt(region)
                val local = localFetchedAt(region)
                // With no local baseline (null) and a remote value present, this reports an
                // update.
                onResult(remote != null && remote != local)
            } catch (e: Exception) {
                // A failed check is logged and treated as "no update available".
                Log.w("RegionDownloader", "checkForUpdate($region) failed, assuming no update: ${e.message}")
                onResult(false)
            }
        }.start()
    }

    /** Looks up this region's fetched_at in the regions list; null if the region is missing or the value is blank. */
    private fun fetchRemoteFetchedAt(region: String): String? {
        val json = fetchText(RegionConfig.mtoRegionsUrl())
        val features = JSONArray(json)
        for (i in 0 until features.length()) {
            val props = features.getJSONObject(i)
            // Entries are matched on their top-level "id" field. The first match wins.
            if (props.optString("id") == region) {
                return props.optString("fetched_at", "").ifBlank { null }
            }
        }
        return null
    }

    private fun fetchText(url: String): String {
        val request = Request.Builder().url(url).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for $url")
            }
            // The whole body is read into memory as a String. `use` closes the response on every
            // path, including the throws.
            return response.body?.string() ?: throw IOException("Empty response from $url")
        }
    }

    /**
     * Downloads url → dest atomically: writes to "$dest.part" first and only renames to
     * dest on full success, so a half-downloaded file never gets mistaken for a usable map
     * by isDownloaded()/the map viewer.
     *
     * Supports byte-level resume: if a "$dest.part" is already on disk, its size is sent to the
     * server as a `Range: bytes=N-` header — when the server honors it (HTTP 206) we append at the
     * current offset; otherwise we start fresh. Every attempt counts against [maxAttempts] with a
     * simple linear backoff.
     */
    private fun downloadFile(url: String, dest: File, maxAttempts: Int = 4, onProgress: (Int) -> Unit) {
        val partFile = partFileOf(dest)
        var lastError: IOException? = null
        for (attempt in 1..maxAttempts) {
            try {
                downloadFileAttempt(url, partFile, onProgress)
                // Success — promote the part file. rename() is atomic on the same
                // filesystem; fall back to copy+delete if it fails (e.g. cross-device).
                if (!partFile.renameTo(dest)) {
                    partFile.copyTo(dest, overwrite = true)
                    partFile.delete()
                }
                return
            } catch (e: IOException) {
                lastError = e
                if (attempt < maxAttempts) {
                    Log.w(
                        "RegionDownloader",
                        "Download attempt $attempt/$maxAttempts for $url failed (${e.message}), retrying..."
                    )
                    // Linear backoff. With the default 4 attempts the waits are 2 s, 4 s and 6 s.
                    // There is no wait after the final attempt.
                    Thread.sleep(2000L * attempt)
                }
            }
        }
        // Every attempt exhausted — don't leave a .part file behind.
        partFile.delete()
        // lastError is set whenever at least one attempt ran. The fallback only applies when
        // maxAttempts is 0 or less and the loop never runs.
        throw lastError ?: IOException("Download failed for $url")
    }

    private fun partFileOf(dest: File): File = File(dest.parentFile, "${dest.name}.part")

    private fun downloadFileAttempt(url: String, partFile: File, onProgress: (Int) -> Unit) {
        // A .part file left by an earlier failed attempt in the same downloadFile call is resumed
        // from. One left over from an interrupted earlier run of the same snapshot is resumed
        // from too; downloadRegion deletes those of another snapshot.
        var existingBytes = if (partFile.exists()) partFile.length() else 0L
        val requestBuilder = Request.Builder().url(url)
        if (existingBytes > 0) {
            requestBuilder.header("Range", "bytes=$existingBytes-")
        }
        http.newCall(requestBuilder.build()).execute().use { response ->
            val resuming = existingBytes > 0 && response.code == 206
            // Any non-206 reply discards the leftover bytes, error codes included, so the next
            // attempt requests the file from byte 0.
            if (existingBytes > 0 && !resuming) {
                // Server didn't honor the Range request — our leftover partial bytes are
                // useless; start over from scratch.
                partFile.delete()
                existingBytes = 0L
            }
            if (!response.isSuccessful && response.code != 206) {
                throw IOException("HTTP ${response.code} for $url")
            }
            val body = response.body ?: throw IOException("Empty response from $url")
            // For a 206, contentLength() reports just the *remaining* bytes of this response, not
            // the whole file — add the offset we're resuming from so the progress percentage
            // reported below still reflects combined bytes downloaded ÷ total file size.
            var totalBytes = body.contentLength()
            // For a 206, contentLength() counts only the remaining bytes. Example: 40 MB already
            // on disk and 60 MB left gives a total of 100 MB. When the length is unknown (-1) it
            // stays unknown and no progress is reported.
            if (resuming && totalBytes > 0) totalBytes += existingBytes
            var bytesRead = if (resuming) existingBytes else 0L

            body.byteStream().use { input ->
                FileOutputStream(partFile, resuming).use { output ->
                    val buffer = ByteArray(65536)
                    var n: Int
                    // read() returns -1 only at end of stream, so a 0-byte read simply loops
                    // again.
                    while (input.read(buffer).also { n = it } >= 0) {
                        output.write(buffer, 0, n)
                        bytesRead += n
                        if (totalBytes > 0) {
                            onProgress((bytesRead * 100.0 / totalBytes).toInt())
                        }
                    }
                }
            }
        }
    }

    interface Callback {
        /** Invoked from RegionDownloader's background download thread, NOT the UI thread — callers
         *  must marshal results back to the main thread before touching any UI state. */
        fun onProgress(message: String, percent: Int)
        /** Invoked from RegionDownloader's background download thread, NOT the UI thread — callers
         *  must marshal results back to the main thread before touching any UI state. */
        fun onSuccess(mbtilesPath: String)
        /** Invoked from RegionDownloader's background download thread, NOT the UI thread — callers
         *  must marshal results back to the main thread before touching any UI state. */
        fun onError(message: String)
    }
}
