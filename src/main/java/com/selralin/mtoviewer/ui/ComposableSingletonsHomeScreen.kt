/*
 * Stores composable label content for the home screen. It holds two RowScope lambdas for
 * Row-scoped slots and two receiver-less badge texts. Like other internal vars, they can be
 * reassigned within the module.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.OnAccentSandy
import com.selralin.mtoviewer.ui.theme.OnAccentSky

object ComposableSingletonsHomeScreen {
    internal var aboutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "About & Legal", color = AccentTeal)
    }
    /**
     * The 10 dp horizontal and 4 dp vertical padding is on the Text itself, so it sets the spacing
     * inside whatever badge container holds it.
     */
    internal var updateBadgeLabel: @Composable () -> Unit = {
        Text(
            text = "update available",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = OnAccentSky,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * Uses the same padding and labelSmall style as updateBadgeLabel. Only the text and the color
     * differ.
     */
    internal var downloadedBadgeLabel: @Composable () -> Unit = {
        Text(
            text = "downloaded",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = OnAccentSandy,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    internal var openMapLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Open Map")
    }
}
