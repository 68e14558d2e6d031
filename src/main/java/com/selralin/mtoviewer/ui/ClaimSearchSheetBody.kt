/*
 * Renders the claim search panel with no state of its own: the query, the searched flag, the
 * result list and the error message all live in MutableState holders passed in by the caller. Each
 * edit goes to ClaimQueryChange along with the index, the region and those holders, and
 * recomposition reads them back to choose what appears below the field. A click on a result builds
 * ClaimSelectAction around that claim and onSelect, and Cancel calls onDismiss as given.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.ClaimSummary
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.AlertRed

// Content of ClaimSearchSheet: a query field, the matching claims (each passed to onSelect
// when clicked), and Cancel. The state itself is owned by ClaimSearchSheet.
@Composable
internal fun ClaimSearchSheetBody(
    claimIndex: ClaimIndex,
    region: String,
    onSelect: (ClaimSummary) -> Unit,
    query: MutableState<String>,
    hasSearched: MutableState<Boolean>,
    results: MutableState<List<ClaimSummary>>,
    searchError: MutableState<String?>,
    onDismiss: () -> Unit
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Text(
            "Find a claim",
            color = AccentTeal,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        // The field shows query.value, so typed text appears only once the handler writes it back
        // into query; the handler gets every holder this body reads below.
        OutlinedTextField(
            value = query.value,
            onValueChange = ClaimQueryChange(
                query = query,
                claimIndex = claimIndex,
                region = region,
                hasSearched = hasSearched,
                results = results,
                searchError = searchError
            ),
            singleLine = true,
            placeholder = { Text("Tenure number or owner name") },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // A search error is shown above the hint or results.
        searchError.value?.let {
            // The error does not replace the branch below it, so it can appear together with the
            // hint, the no-match line or the list; its extra 8dp spacer exists only while an error
            // is set.
            Text(
                it,
                color = AlertRed,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
        }
        // Order matters: before the first search the hint wins even if results holds data. With
        // hasSearched true, query "zz" and no results, the no-match line appears; with a blank
        // query and no results the else branch runs and the empty list shows nothing.
        if (!hasSearched.value) {
            Text(
                "Type at least part of a tenure number (e.g. 987654) or an owner name.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else if (results.value.isEmpty() && query.value.isNotBlank()) {
            // The query is inserted exactly as typed, surrounding spaces included, between the
            // quotes.
            Text(
                "No claims matched \"${query.value}\" in this region.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            // Height is capped at 320dp, so longer result sets scroll inside this list.
            LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                // A separate ClaimSelectAction is built for each claim, so a click passes that
                // row's summary to onSelect.
                items(results.value) { claim ->
                    Surface(
                        onClick = ClaimSelectAction(
                            onSelect = onSelect,
                            claim = claim
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        ClaimResultContent(claim = claim)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Nothing in this body clears the query, results or error on Cancel; only onDismiss is
            // called.
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    }
}
