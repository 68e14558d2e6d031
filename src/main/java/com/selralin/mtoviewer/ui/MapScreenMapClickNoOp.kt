package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult

/** Map-click dispose result for when no listener was attached; does nothing. */
internal class MapScreenMapClickNoOp : DisposableEffectResult {
    /**
     * Empty on purpose: no listener was attached, so none needs removing.
     */
    override fun dispose() {}
}
