/*
 * Holds two pieces of the field-note UI: a row that shows one saved note with its delete action,
 * and a dialog for writing or recording a new note. The dialog creates and remembers every state
 * that AddNoteSheetContent needs, plus its own recorder and target file. It turns the path the
 * sheet saves back into a File for its caller.
 */
package com.selralin.mtoviewer.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.data.FieldNote
import com.selralin.mtoviewer.ui.theme.AlertRed
import com.selralin.mtoviewer.ui.theme.NeutralGray
import com.selralin.mtoviewer.ui.theme.Parchment
import java.io.File
import java.text.DateFormat
import java.util.Date

/** One field note in ClaimInfoSheet's list, with its Delete. */
@Composable
internal fun FieldNoteRow(note: FieldNote, onDelete: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            // A note saved without text shows as "Voice memo". Its time uses the device locale's
            // default date and time format.
            Text(note.text ?: "Voice memo", color = Parchment, style = MaterialTheme.typography.bodyMedium)
            Text(
                DateFormat.getDateTimeInstance().format(Date(note.createdAtMs)),
                color = NeutralGray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(onClick = onDelete) { Text("Delete", color = AlertRed) }
    }
}

/**
 * AddNoteSheetContent in a dialog that owns its states and recorder. The memo is recorded into the
 * cache; onSave gets the text and that file, or null when nothing was kept.
 */
@Composable
internal fun AddNoteDialog(context: Context, onSave: (String, File?) -> Unit, onDismiss: () -> Unit) {
    // The dialog remembers these states, so each time it opens after leaving composition they
    // start empty again.
    val text = remember { mutableStateOf("") }
    val recordedFile = remember { mutableStateOf<File?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf<String?>(null) }
    val requestMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val voiceRecorder = remember { VoiceNoteRecorder(context) }
    // Remembering the file keeps one target across recompositions. The millisecond count in its
    // name gives each opening of the dialog a new file.
    val audioOutputFile = remember { File(context.cacheDir, "note-${System.currentTimeMillis()}.m4a") }
    // Leaving composition cancels any recording still running, whether through save, dismiss or
    // the host going away.
    DisposableEffect(voiceRecorder) { onDispose { voiceRecorder.cancelRecording() } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            // The sheet reports a path string, which is wrapped back into a File; a null path
            // stays null.
            AddNoteSheetContent(
                text, recordedFile, isRecording, statusMessage, requestMicPermission, context,
                voiceRecorder, audioOutputFile,
                onSave = { noteText, path -> onSave(noteText, path?.let(::File)) },
                onDismiss = onDismiss,
            )
        }
    }
}
