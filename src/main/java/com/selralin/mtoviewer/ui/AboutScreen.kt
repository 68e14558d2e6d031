/*
 * Shows a fixed about-and-legal page with a heading, three paragraphs on what the app does, where
 * its data comes from and how far its boundaries can be relied on, and a Back button. It holds no
 * state except the scroll position. It navigates nowhere itself, so leaving the page is up to the
 * caller's onBack.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Padding comes before verticalScroll, so it frames the scrolling viewport and stays put while
    // the text scrolls inside it. The background comes before the padding, so it also fills the
    // padded margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("About & Legal", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Text(
            "BC MTO Claim Viewer helps prospectors in British Columbia find mineral and placer claims " +
                "in the field: download a region while you have signal, then see its claims on an offline " +
                "map, walk to claim corners by GPS and voice, and keep field notes with voice memos.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Claim data comes from the Province of British Columbia's Mineral Titles Online registry. " +
                "Base maps come from the region downloads, with map data © OpenStreetMap contributors.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "This app is not a legal survey. Claim boundaries and GPS positions are approximate; " +
                "the registry is the authority on tenure boundaries and status.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // This is the only interactive element, and it calls onBack directly with no confirmation
        // or state change.
        TextButton(onClick = onBack) { Text("Back") }
    }
}
