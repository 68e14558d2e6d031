/*
 * Dismiss action that asks the recorder to cancel only while the shared flag reports an active
 * recording, then always calls onDismiss.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.runtime.MutableState

import com.selralin.mtoviewer.audio.VoiceNoteRecorder

internal class CancelRecording(
    private val voiceRecorder: VoiceNoteRecorder,
    private val onDismiss: () -> Unit,
    private val isRecording: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isRecording.isRecording()) voiceRecorder.cancelRecording()
        onDismiss()
    }
}
