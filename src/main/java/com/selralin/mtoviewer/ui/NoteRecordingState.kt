/*
 * Gives the add-note sheet's MutableState holders named get and set accessors, checks the
 * microphone permission, and starts a VoiceNoteRecorder, reporting the outcome through those same
 * states.
 */
package com.selralin.mtoviewer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import java.io.File

// Named accessors of the add-note states, as the note lambdas (StartRecording, SaveNote, ...) read them.
internal fun MutableState<String>.getNoteText(): String = value
internal fun MutableState<String>.setNoteText(text: String) { value = text }
internal fun MutableState<File?>.getRecordedFile(): File? = value
internal fun MutableState<File?>.setRecordedFile(file: File?) { value = file }
internal fun MutableState<Boolean>.isRecording(): Boolean = value
internal fun MutableState<Boolean>.setRecording(recording: Boolean) { value = recording }
internal fun MutableState<String?>.setStatusMessage(message: String?) { value = message }

/**
 * True only when RECORD_AUDIO is granted right now; it requests nothing, so asking for the
 * permission is left to the caller.
 */
internal fun Context.hasMicPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/** Starts recording into [file]: on success [isRecording] turns true, on failure [statusMessage] says so. */
internal fun VoiceNoteRecorder.beginRecording(
    file: File,
    statusMessage: MutableState<String?>,
    isRecording: MutableState<Boolean>,
) {
    // The states change only after startRecording answers, so isRecording never turns true for a
    // take that failed to start.
    if (startRecording(file)) isRecording.setRecording(true)
    else statusMessage.setStatusMessage("Couldn't start the microphone.")
}
