/*
 * Supports searching one region's claims from a sheet. ClaimSearchSheet creates the query,
 * searched flag, result list and error states, then passes them with the index and region to
 * ClaimSearchSheetBody. ClaimQueryChange and ClaimSelectAction are function objects: the first
 * updates those states on an edit, the second forwards a chosen result. ClaimResultContent draws
 * one result, and because the states are remembered here they start fresh each time the sheet
 * enters composition.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.ClaimSummary
import com.selralin.mtoviewer.ui.theme.AccentTeal

/** Owns the search states that ClaimSearchSheetBody reads. */
@Composable
internal fun ClaimSearchSheet(
    claimIndex: ClaimIndex,
    region: String,
    onSelect: (ClaimSummary) -> Unit,
    onDismiss: () -> Unit,
) {
    ClaimSearchSheetBody(
        claimIndex = claimIndex,
        region = region,
        onSelect = onSelect,
        query = remember { mutableStateOf("") },
        hasSearched = remember { mutableStateOf(false) },
        results = remember { mutableStateOf(emptyList()) },
        searchError = remember { mutableStateOf(null) },
        onDismiss = onDismiss,
    )
}

/** Each edit of the query runs the search for the region; a failing search sets searchError. */
internal class ClaimQueryChange(
    private val query: MutableState<String>,
    private val claimIndex: ClaimIndex,
    private val region: String,
    private val hasSearched: MutableState<Boolean>,
    private val results: MutableState<List<ClaimSummary>>,
    private val searchError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The query is stored before the search runs, so the field keeps the typed text even when
        // the search throws.
        query.value = text
        try {
            results.value = claimIndex.search(region, text)
            searchError.value = null
        } catch (e: Exception) {
            // A failure clears any old results so they do not show beside the error. An exception
            // with no message gives, for example, "Search failed: IllegalStateException".
            results.value = emptyList()
            searchError.value = "Search failed: ${e.message ?: e::class.simpleName}"
        }
        // This is set on both paths, so it is true after the first edit even if that search
        // failed.
        hasSearched.value = true
    }
}

internal class ClaimSelectAction(
    private val onSelect: (ClaimSummary) -> Unit,
    private val claim: ClaimSummary,
) : () -> Unit {
    /**
     * Binds one result, so the select callback receives exactly that claim.
     */
    override fun invoke() = onSelect(claim)
}

@Composable
internal fun ClaimResultContent(claim: ClaimSummary) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text(claim.tenureNumber, color = AccentTeal, style = MaterialTheme.typography.titleSmall)
        Text(claim.owner, style = MaterialTheme.typography.bodyMedium)
        // This third line joins tenure type, status and expiry with middle dots, under the tenure
        // number and owner lines.
        Text(
            "${claim.tenureType} · ${claim.status} · good to ${claim.expiry}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
