/*
 * Stores text-only composable lambdas that provide label content for the field notes UI. All but
 * noteLabel take a RowScope receiver, so they fit slots that expect a Row-scoped content lambda,
 * such as Material3 button content. Each is an internal var, so code in the module can reassign
 * it, and callers get whatever value is current when they read it. Labels without a color use the
 * surrounding content color.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selralin.mtoviewer.ui.theme.AccentGold
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.AlertRed

object ComposableSingletonsFieldNotesUi {
    /**
     * Has no receiver, so it fits a plain composable slot rather than a Row-scoped one.
     */
    internal var noteLabel: @Composable () -> Unit = { Text(text = "Note") }
    internal var stopRecordingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Stop recording", color = AlertRed)
    }
    internal var cancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
    internal var saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Save", color = AccentGold)
    }
    internal var deleteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Delete", color = AlertRed)
    }
    internal var navigateHereLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Navigate here", color = AccentTeal)
    }
    /**
     * No color is given, so the text takes the surrounding content color. closeLabel and
     * otherCloseLabel are separate, identical instances.
     */
    internal var closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal var otherCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal var stopPlaybackLabel: @Composable RowScope.() -> Unit = { Text(text = "Stop playback") }
    internal var playVoiceMemoLabel: @Composable RowScope.() -> Unit = { Text(text = "Play voice memo") }
}
