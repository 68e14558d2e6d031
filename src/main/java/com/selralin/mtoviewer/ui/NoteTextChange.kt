/*
 * Text-change callback that writes each new string into the shared note-text state.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.runtime.MutableState

internal class NoteTextChange(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { text.setNoteText(it) }
}
