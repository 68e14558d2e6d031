/*
 * Start action for voice capture: it clears the status message, then records into the fixed output
 * file if microphone permission is held, and otherwise only requests RECORD_AUDIO.
 */
package com.selralin.mtoviewer.ui

import android.Manifest
import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.selralin.mtoviewer.audio.VoiceNoteRecorder

import java.io.File

internal class StartRecording(
    private val requestMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val statusMessage: MutableState<String?>,
    private val context: Context,
    private val voiceRecorder: VoiceNoteRecorder,
    private val audioOutputFile: File,
    private val isRecording: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        statusMessage.setStatusMessage(null)
        if (context.hasMicPermission()) {
            // The recorder receives the shared status and recording-flag states, and this class
            // never sets the recording flag itself.
            voiceRecorder.beginRecording(
                audioOutputFile,
                statusMessage,
                isRecording,
            )
        } else {
            // No recording begins on this path; only the permission request is launched.
            requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
