/*
 * Tears down the map view when its composition leaves, then stops whichever tile, hillshade and
 * glyph servers are currently held in state.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.selralin.mtoviewer.map.MBTilesServer

import org.maplibre.android.maps.MapView

internal class MapLibreMapViewDisposer(
    private val mapView: MapView,
    private val tileServerState: MutableState<MBTilesServer?>,
    private val hillshadeServerState: MutableState<MBTilesServer?>,
    private val glyphServerState: MutableState<MBTilesServer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Runs the view's lifecycle callbacks in pause, stop, destroy order before any server is
        // stopped.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
        tileServerState.value?.stop()
        hillshadeServerState.value?.stop()
        glyphServerState.value?.stop()
    }
}
