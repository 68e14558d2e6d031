/*
 * Fetches grid data for a bounding box over HTTP on a fresh background thread and passes the body
 * text to a callback, or null when the status is unsuccessful or the request throws. The callback
 * runs on that worker thread, not on the caller's thread. One OkHttpClient per instance serves
 * every request.
 */
package com.selralin.mtoviewer.data

import android.util.Log
import com.selralin.mtoviewer.RegionConfig
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

class LiveGridClient {

    private val http = OkHttpClient()

    fun fetchGrid(bbox: String, onResult: (String?) -> Unit) {
        Thread {
            // Set once onResult has been called, so a throw from onResult doesn't call it again.
            var answered = false
            try {
                val request = Request.Builder()
                    .url(RegionConfig.mtoGridUrl(bbox))
                    .build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.d("LiveGridClient", "Grid lookup for $bbox: HTTP ${response.code}")
                        answered = true
                        onResult(null)
                        return@Thread
                    }
                    // The flag is set after the body has been read but before onResult, so a read
                    // failure still reports null exactly once.
                    onResult(response.body?.string().also { answered = true })
                }
            } catch (e: IOException) {
                Log.d("LiveGridClient", "Grid lookup for $bbox failed (offline?): ${e.message}")
                if (!answered) onResult(null)
            } catch (e: Exception) {
                Log.w("LiveGridClient", "Grid lookup for $bbox failed unexpectedly: ${e.message}")
                if (!answered) onResult(null)
            }
        }.start()
    }
}
