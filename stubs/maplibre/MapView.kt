// Stand-in for MapLibre Android's MapView (org.maplibre.android.maps.MapView).
// It draws nothing: it hands out its one MapLibreMap and turns taps into map clicks,
// posting every callback to the main looper until onDestroy.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

class MapView(context: Context) : FrameLayout(context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val map = MapLibreMap(this)
    private var destroyed = false
    private var downPoint: PointF? = null

    /**
     * These lifecycle calls do nothing and saved state is ignored, while MapLibre's MapView
     * starts, pauses and frees its renderer in them.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}

    fun onDestroy() {
        destroyed = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        deliver { callback.onMapReady(map) }
    }

    /** Runs [block] later on the main looper, unless the view has been destroyed by then. */
    internal fun deliver(block: () -> Unit) {
        mainHandler.post { if (!destroyed) block() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPoint = PointF(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                val down = downPoint ?: return super.onTouchEvent(event)
                downPoint = null
                if (hypot(event.x - down.x, event.y - down.y) < touchSlop) {
                    performClick()
                    map.click(map.projection.fromScreenLocation(PointF(event.x, event.y)))
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> downPoint = null
        }
        return super.onTouchEvent(event)
    }
}
