/*
 * Renders a sheet for adding a note, with a text field, a voice-memo record/stop toggle, a status
 * line, and Cancel and Save buttons. The caller passes in every piece of state as a MutableState
 * holder, so the sheet writes to those holders directly and recomposes when they change. Every
 * recording goes to the one audioOutputFile. recordedFile is set to that file only after a stop
 * that returned true and left a non-empty file. Save passes the text and the memo's absolute path
 * (or null) to onSave, and Cancel calls cancelRecording on any live recording before onDismiss.
 */
package com.selralin.mtoviewer.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.ui.theme.AccentGold
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.AlertRed
import java.io.File

/**
 * context is used here only for the hasMicPermission check, and voiceRecorder is only ever given
 * audioOutputFile.
 */
@Composable
internal fun AddNoteSheetContent(
    text: MutableState<String>,
    recordedFile: MutableState<File?>,
    isRecording: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    requestMicPermission: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    voiceRecorder: VoiceNoteRecorder,
    audioOutputFile: File,
    onSave: (String, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Add field note", color = AccentGold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("What did you see here?") },
        )
        Spacer(Modifier.height(12.dp))
        // The notice is hidden while recording, because a re-record writes into the same file that
        // recordedFile may still point at.
        if (recordedFile.value != null && !isRecording.value) {
            Text(
                "Voice memo recorded — will be saved with this note.",
                color = AccentTeal,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
        }
        // A successful start clears this message, and a failed start or stop sets it, so it shows
        // the latest failure until the next good start.
        statusMessage.value?.let {
            Text(it, color = AlertRed, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        // isRecording decides which of the two buttons appears, so at most one of start or stop
        // can be tapped.
        if (!isRecording.value) {
            TextButton(
                onClick = {
                    if (context.hasMicPermission()) {
                        if (voiceRecorder.startRecording(audioOutputFile)) {
                            statusMessage.value = null
                            isRecording.value = true
                        } else {
                            // A failed start deletes the output file, and with it an earlier take.
                            recordedFile.value = null
                            statusMessage.value = "Couldn't start the microphone."
                        }
                    } else {
                        // Without permission, this tap only launches the request and starts no
                        // recording.
                        requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
            ) {
                Text(if (recordedFile.value != null) "Re-record voice memo" else "Record voice memo")
            }
        } else {
            // The && short-circuits, so the file length is checked only if stopRecording returned
            // true. A true stop that leaves a 0-byte file still counts as a failure.
            TextButton(
                onClick = {
                    val saved = voiceRecorder.stopRecording() && audioOutputFile.length() > 0
                    isRecording.value = false
                    if (saved) {
                        // recordedFile is assigned only on success.
                        recordedFile.value = audioOutputFile
                    } else {
                        // A re-record has overwritten the earlier take in the same file, so a
                        // failed stop keeps none.
                        recordedFile.value = null
                        statusMessage.value = "Recording failed — try again."
                    }
                },
            ) { Text("Stop recording") }
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel cancels a live recording first, so the recorder is not left running after the
            // sheet closes.
            TextButton(
                onClick = {
                    if (isRecording.value) {
                        voiceRecorder.cancelRecording()
                        isRecording.value = false
                    }
                    onDismiss()
                },
            ) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // For example, text "  " with no memo leaves Save disabled, while blank text with a
            // memo enables it, and onSave then receives the untrimmed text.
            val canSave = text.value.isNotBlank() || recordedFile.value != null
            // The memo is passed as an absolute path string, or null when no stop has succeeded.
            TextButton(
                onClick = { onSave(text.value, recordedFile.value?.absolutePath) },
                enabled = canSave,
            ) { Text("Save") }
        }
    }
}
