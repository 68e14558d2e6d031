package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selralin.mtoviewer.ui.theme.AccentGold
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.AlertRed

/**
 * Each lambda is built once, when this object initializes, so every caller gets the same instance
 * on each recomposition.
 */
object `ComposableSingletons$FieldNotesUiKt` {
    internal var lambda_1: @Composable () -> Unit = ComposableSingletonsFieldNotesUi1
    internal var lambda_2: @Composable RowScope.() -> Unit = ComposableSingletonsFieldNotesUi3
    internal var lambda_3: @Composable RowScope.() -> Unit = ComposableSingletonsFieldNotesUi4
    internal var lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = "Save", color = AccentGold)
    }
    internal var lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "Delete", color = AlertRed)
    }
    internal var lambda_6: @Composable RowScope.() -> Unit = {
        Text(text = "Navigate here", color = AccentTeal)
    }
    /**
     * No color is given, so the text takes the surrounding content color. lambda_7 and lambda_8
     * are separate, identical instances.
     */
    internal var lambda_7: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal var lambda_8: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
    internal var lambda_9: @Composable RowScope.() -> Unit = ComposableSingletonsFieldNotesUi10
    internal var lambda_10: @Composable RowScope.() -> Unit = ComposableSingletonsFieldNotesUi2
}

internal val ComposableSingletonsFieldNotesUi1: @Composable () -> Unit = { Text(text = "Note") }
internal val ComposableSingletonsFieldNotesUi2: @Composable RowScope.() -> Unit = { Text(text = "Play voice memo") }
internal val ComposableSingletonsFieldNotesUi3: @Composable RowScope.() -> Unit = {
    Text(text = "Stop recording", color = AlertRed)
}
internal val ComposableSingletonsFieldNotesUi4: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }
internal val ComposableSingletonsFieldNotesUi10: @Composable RowScope.() -> Unit = { Text(text = "Stop playback") }
