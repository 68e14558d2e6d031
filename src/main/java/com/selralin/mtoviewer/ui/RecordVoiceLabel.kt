/*
 * Row-scoped composable label that offers re-recording once a recorded file is held in shared
 * state, and plain recording otherwise.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import java.io.File

internal class RecordVoiceLabel(
    private val recordedFile: MutableState<File?>,
) {
    @Composable
    fun RowScope.invoke() {
        Text(if (recordedFile.getRecordedFile() != null) "Re-record voice" else "Record voice")
    }
}
