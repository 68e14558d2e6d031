/*
 * Stop action that ends recording, clears the recording flag, and keeps the output file as the
 * recorded file only if the recorder reports it was kept.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.runtime.MutableState

import com.selralin.mtoviewer.audio.VoiceNoteRecorder

import java.io.File

internal class StopRecording(
    private val voiceRecorder: VoiceNoteRecorder,
    private val audioOutputFile: File,
    private val isRecording: MutableState<Boolean>,
    private val recordedFile: MutableState<File?>,
    private val statusMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val kept = voiceRecorder.stopRecording()
        isRecording.setRecording(false)
        // A discarded take sets the recorded file to null, so the label and the save action see no
        // recording.
        recordedFile.setRecordedFile(if (kept) audioOutputFile else null)
        if (!kept) {
            statusMessage.setStatusMessage("Recording was too short and wasn't saved.")
        }
    }
}
