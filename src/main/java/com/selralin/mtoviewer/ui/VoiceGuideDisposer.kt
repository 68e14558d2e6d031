package com.selralin.mtoviewer.ui

import androidx.compose.runtime.DisposableEffectResult

import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.voice.VoiceGuide

/** Disposes the voice guide + voice recorder when the [MapScreen] composition leaves. */
internal class VoiceGuideDisposer(
    private val voiceGuide: VoiceGuide,
    private val voiceRecorder: VoiceNoteRecorder
) : DisposableEffectResult {
    /**
     * Stops speech, then any playback, then discards an unfinished recording, so no audio outlives
     * the screen.
     */
    override fun dispose() {
        voiceGuide.shutdown()
        voiceRecorder.stopPlaybackIfAny()
        voiceRecorder.cancelRecording()
    }
}
