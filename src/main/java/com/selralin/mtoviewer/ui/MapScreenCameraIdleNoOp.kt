package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult

/** Camera-idle dispose result for when no listener was attached; does nothing. */
internal class MapScreenCameraIdleNoOp : DisposableEffectResult {
    /**
     * Empty on purpose: no listener was attached, so none needs removing.
     */
    override fun dispose() {}
}
