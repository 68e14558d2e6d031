/*
 * Shows one field note in a sheet: its text, a play/stop button for its voice memo, any playback
 * error, and Delete, Navigate and Close actions. The caller owns the two playback states.
 * playAudioAction writes them and playbackLabel reads them, so the button label and error text
 * recompose as they change.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selralin.mtoviewer.audio.VoiceNoteRecorder
import com.selralin.mtoviewer.data.FieldNote
import com.selralin.mtoviewer.ui.theme.AccentGold
import com.selralin.mtoviewer.ui.theme.AlertRed
import java.io.File

@Composable
internal fun ViewNoteSheetContent(
    note: FieldNote,
    voiceRecorder: VoiceNoteRecorder,
    playbackErrorState: MutableState<String?>,
    isPlayingState: MutableState<Boolean>,
    onDelete: () -> Unit,
    onNavigate: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text("Field note", style = MaterialTheme.typography.titleMedium, color = AccentGold)
        Spacer(Modifier.height(8.dp))
        note.text?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
            Spacer(Modifier.height(12.dp))
        }
        // The play button shows only when the note has an audio path. Text and audio are checked
        // separately, so a note may show either, both or neither.
        note.audioPath?.let { path ->
            val onPlay = playAudioAction(path, voiceRecorder, playbackErrorState, isPlayingState)
            // playbackLabel returns a composable lambda, and the trailing () calls it here inside
            // the button content.
            TextButton(onClick = onPlay) { playbackLabel(isPlayingState)() }
            Spacer(Modifier.height(8.dp))
        }
        // An error stays on screen until a later successful play start clears it. Stopping
        // playback does not clear it.
        playbackErrorState.value?.let { msg ->
            Text(msg, style = MaterialTheme.typography.bodySmall, color = AlertRed)
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDelete) { Text("Delete") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onNavigate) { Text("Navigate") }
            Spacer(Modifier.width(8.dp))
            // Closing the sheet also stops any voice note still playing
            TextButton(onClick = { voiceRecorder.stopPlaybackIfAny(); onDismiss() }) { Text("Close") }
        }
    }
}

/** Plays the memo at [path] through the recorder, or stops it while playing; a missing file sets the error. */
internal fun playAudioAction(
    path: String,
    voiceRecorder: VoiceNoteRecorder,
    playbackErrorState: MutableState<String?>,
    isPlayingState: MutableState<Boolean>,
): () -> Unit = {
    val file = File(path)
    if (!file.exists()) {
        // isPlayingState is left as it was, so the label does not change for a missing file.
        playbackErrorState.value = "This voice memo's file is missing."
    } else if (isPlayingState.value) {
        voiceRecorder.stopPlaybackIfAny()
        isPlayingState.value = false
    } else {
        playbackErrorState.value = null
        // The flag is set before play starts so the label flips to "Stop playback" at once. The
        // completion callback sets it back to false when the memo ends.
        isPlayingState.value = true
        voiceRecorder.play(file) { isPlayingState.value = false }
    }
}

/**
 * isPlayingState.value is read inside the lambda, so only this label recomposes when playback
 * starts or stops.
 */
internal fun playbackLabel(isPlayingState: MutableState<Boolean>): @Composable () -> Unit = {
    Text(if (isPlayingState.value) "Stop playback" else "Play voice memo")
}
