package com.selralin.mtoviewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader
import com.selralin.mtoviewer.ui.theme.AccentSandy
import com.selralin.mtoviewer.ui.theme.AccentSky
import com.selralin.mtoviewer.ui.theme.AccentTeal

/**
 * Home screen with two flows:
 *
 * 1. Download a region (needs signal once). Select a region and tap the download
 *    button → progress bar and status text while the download runs.
 *
 * 2. Open a region. Tap "Open Map" to go to the map for the selected region.
 *
 * On launch every already-downloaded region is checked for updates; the download
 * button becomes an "Update" button when a newer version exists.
 */

/** Human-readable display names for each region on the selector screen. */
private val REGION_NAMES = mapOf(
    "BC_LM" to "Metro Vancouver & Lower Mainland",
    "BC_SW" to "Sea-to-Sky, Whistler & Sunshine Coast",
    "BC_OK" to "Fraser Valley, Okanagan & Kootenays",
    "BC_TC" to "Thompson, Nicola & Cariboo",
    "BC_NR" to "Northern BC",
    "BC_PR" to "Peace River & Northeast",
    "BC_VI" to "Vancouver Island & Haida Gwaii",
)

/**
 * Lists the fixed regions, tracks which one is selected and starts its download. onRegionReady
 * receives the selected region id when "Open Map" is tapped, whether or not that region is
 * downloaded.
 */
@Composable
fun HomeScreen(
    onRegionReady: (String) -> Unit,
    onAboutClick: () -> Unit,
    initialRegion: String? = null,
) {
    val ctx = LocalContext.current
    // Both objects are remembered without keys, so they are built once while this screen stays in
    // composition and are not rebuilt if the context changes.
    val index = remember { ClaimIndex(ctx) }
    val downloader = remember { RegionDownloader(ctx, index) }

    val regions = listOf("BC_LM", "BC_SW", "BC_OK", "BC_TC", "BC_NR", "BC_PR", "BC_VI")
    // The initial region is read only on first composition; a later initialRegion value is
    // ignored. A value not in the region list leaves no row highlighted.
    var selected by remember { mutableStateOf(initialRegion ?: regions.first()) }
    var status by remember { mutableStateOf<String?>(null) }
    // Percent complete, 0..100, as last reported by onProgress; it is not reset when a new
    // download starts.
    var progress by remember { mutableStateOf(0) }
    var isDownloading by remember { mutableStateOf(false) }

    // Region IDs that have a newer version available online.
    // Populated by a check on launch; cleared after a successful update.
    var updatesAvailable by remember { mutableStateOf<Set<String>>(emptySet()) }

    // On mount: check for updates on every region that's already downloaded
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, so a region downloaded during this visit is only
        // checked on the next visit.
        regions.forEach { id ->
            if (downloader.isDownloaded(id)) {
                // The set is replaced rather than mutated so the state change triggers
                // recomposition; adding an id twice has no effect.
                downloader.checkForUpdate(id) { hasUpdate ->
                    if (hasUpdate) updatesAvailable = updatesAvailable + id
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "BC MTO Claim Viewer",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
            )
            TextButton(onClick = onAboutClick) { Text("About") }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = "Pick a region and download it while you still have signal — the map and claim data all work fully offline once downloaded.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(24.dp))

        // ── Region list ────────────────────────────────────────────────────────
        // Each row is tappable to select; selected = teal accent
        regions.forEach { id ->
            val isSelected = selected == id
            // Called on every recomposition for every row. After a download, setting isDownloading
            // back to false is what forces the recomposition that refreshes these badges.
            val downloaded = downloader.isDownloaded(id)

            // Outer row is a clickable rounded surface
            Surface(
                onClick = { selected = id },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                shape = RoundedCornerShape(20.dp),
                color = if (isSelected)
                    AccentTeal.copy(alpha = 0.18f)
                else
                    MaterialTheme.colorScheme.surface,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column {
                        Text(
                            text = REGION_NAMES[id] ?: id,
                            color = if (isSelected)
                                AccentTeal
                            else
                                MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = id,
                            color = if (isSelected)
                                AccentTeal.copy(alpha = 0.7f)
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Status badge — "Update" takes priority over "Downloaded"
                    if (downloaded && id in updatesAvailable) {
                        Surface(shape = RoundedCornerShape(12.dp), color = AccentSky) {
                            Text(
                                text = "Update",
                                color = Color.White,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    } else if (downloaded) {
                        Surface(shape = RoundedCornerShape(12.dp), color = AccentSandy) {
                            Text(
                                text = "Downloaded",
                                color = AccentTeal,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        // ── Progress / download button ──────────────────────────────────────────
        if (isDownloading) {
            // While downloading, show a progress bar + status text
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = AccentTeal,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = status ?: "",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            // Download button:
            //  - Enabled when region is not yet downloaded
            //  - Enabled when an update is available
            //  - Disabled when region is already downloaded and no update is available
            val isDownloaded = downloader.isDownloaded(selected)
            // Set only by the launch check, so this is false for a region downloaded during this
            // visit.
            val hasUpdate   = selected in updatesAvailable
            // Not downloaded gives enabled. Downloaded with an update gives enabled. Downloaded
            // and current gives disabled.
            val downloadEnabled = !isDownloaded || hasUpdate  // enable if not downloaded OR update needed

            // The last download's error, if any.
            status?.let {
                Text(text = it, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
            }

            Row(
                horizontalArrangement = Arrangement.Start,
            ) {
                // The whole button row is hidden while isDownloading is true, which is what stops
                // a second download starting before the first reports success or error.
                Button(
                    onClick = {
                        isDownloading = true
                        val region = selected
                        downloader.downloadRegion(region, object : RegionDownloader.Callback {
                            override fun onProgress(message: String, percent: Int) {
                                status = message
                                progress = percent
                            }
                            // Clears the region that was tapped, even if another row is selected
                            // by now.
                            override fun onSuccess(mbtilesPath: String) {
                                isDownloading = false
                                status = null
                                // Clear the update badge — we have the latest now
                                updatesAvailable = updatesAvailable - region
                            }
                            // Shown under the region list until the next download starts.
                            override fun onError(message: String) {
                                isDownloading = false
                                status = "Error: $message"
                            }
                        })
                    },
                    // Yields the row's width to Open Map; a long label wraps.
                    modifier = Modifier.weight(1f, fill = false),
                    enabled = downloadEnabled,
                ) {
                    // Label: "Update" when a newer version exists, "Downloaded" when current,
                    // "Download" for new regions
                    val label = when {
                        // The update check comes first because an update always implies the region
                        // is downloaded; otherwise the button would read "Downloaded".
                        hasUpdate   -> "Update ${REGION_NAMES[selected] ?: selected}"
                        isDownloaded -> "Downloaded"
                        else        -> "Download ${REGION_NAMES[selected] ?: selected}"
                    }
                    Text(label)
                }

                Spacer(Modifier.width(12.dp))

                // Open Map for the selected region
                OutlinedButton(
                    onClick = { onRegionReady(selected) },
                ) {
                    Text("Open Map")
                }
            }
        }
    }
}
