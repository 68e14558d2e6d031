package com.selralin.mtoviewer.ui

import androidx.compose.runtime.MutableState

import java.io.File

/**
 * Both onSave arguments may be null, so a note with neither text nor voice reaches it.
 */
internal class SaveNote(
    private val onSave: (String?, String?) -> Unit,
    private val text: MutableState<String>,
    private val recordedFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Blank text is passed as null; the voice path only when a recording exists.
        val trimmed = text.getNoteText().takeIf { it.isNotBlank() }
        onSave(trimmed, recordedFile.getRecordedFile()?.absolutePath)
    }
}
