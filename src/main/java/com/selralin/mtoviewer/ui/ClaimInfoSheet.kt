/*
 * Renders the detail panel for one claim: its name, type and owner, a selection toggle, a counts
 * line, the outcrop names, and the claim's field notes with add and delete actions. It keeps no
 * state apart from whether the add-note dialog is open. Every value comes from the caller and
 * every change goes back through a callback, so toggles, new notes and deletions show only once
 * the caller passes new arguments. Saving from AddNoteDialog calls onAddNote with this claim
 * before the flag closes the dialog.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selralin.mtoviewer.data.FieldNote
import com.selralin.mtoviewer.ui.theme.AccentGold
import com.selralin.mtoviewer.ui.theme.AccentTeal
import com.selralin.mtoviewer.ui.theme.NeutralGray
import com.selralin.mtoviewer.ui.theme.PanelDark
import com.selralin.mtoviewer.ui.theme.Parchment
import java.io.File

/**
 * The three counts come from the caller rather than from the list sizes, so the summary line can
 * differ from the lists shown.
 */
@Composable
internal fun ClaimInfoSheet(
    claim: MiningClaim,
    outcrops: List<MineralOutcrop>,
    fieldNotes: List<FieldNote>,
    isSelected: Boolean,
    outcropCount: Int,
    assayCount: Int,
    fieldNoteCount: Int,
    onToggleSelected: (Boolean) -> Unit,
    onAddNote: (MiningClaim, String, File?) -> Unit,
    onDeleteNote: (FieldNote) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read here because AddNoteDialog needs a Context for its recorder and its cache folder.
    val context = LocalContext.current
    // Keyed on claim.id, the flag survives configuration changes but resets to closed when a
    // different claim is shown.
    var showAddNote by rememberSaveable(claim.id) { mutableStateOf(false) }

    // Modifier order matters here. The background comes first so it fills the navigation-bar
    // inset. The padding comes after verticalScroll, so it scrolls with the content instead of
    // framing it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PanelDark)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp, 16.dp, 20.dp, 24.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the name all remaining width, which pushes the selection toggle to
            // the far edge.
            Column(modifier = Modifier.weight(1f)) {
                // The name uses the title style, and it may wrap onto several lines because no
                // maxLines is set.
                Text(claim.name, color = Parchment, style = MaterialTheme.typography.titleLarge)
                // The enum constant is lower-cased and its first letter raised. For example, LODE
                // becomes "Lode".
                Text(
                    claim.claimType.name.lowercase().replaceFirstChar { it.uppercase() },
                    color = NeutralGray,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Keeps an 8 dp gap between a long name and the selection toggle.
            Spacer(Modifier.width(8.dp))
            // The whole row toggles the selection; the checkbox only shows it.
            Row(
                modifier = Modifier.clickable { onToggleSelected(!isSelected) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Selected",
                    color = NeutralGray,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(6.dp))
                // With onCheckedChange null, the checkbox handles no taps itself, so a tap on it
                // reaches the row's clickable and toggles the selection once.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = null,
                    colors = CheckboxDefaults.colors(
                        checkedColor = Color.White,
                        uncheckedColor = Color(0xFFB0B0B0),
                        checkmarkColor = Color.Black,
                    ),
                )
            }
        }

        // A blank owner (empty or whitespace only) hides the whole line, including its spacer.
        if (claim.owner.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            // The owner is shown exactly as given, untrimmed; only the visibility test above
            // ignores whitespace.
            Text("Owner: ${claim.owner}", color = NeutralGray, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = AccentTeal),
        ) {
            // The null contentDescription leaves the button's text to label it.
            Icon(Icons.Default.OpenInBrowser, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Start more info (DMM links)")
        }

        Spacer(Modifier.height(8.dp))
        // Built from the three count parameters. For counts 0, 0 and 3 it reads "Outcrops: 0  •
        // Assays: 0  •  Field notes: 3".
        Text(
            "Outcrops: $outcropCount  •  Assays: $assayCount  •  Field notes: $fieldNoteCount",
            color = NeutralGray,
            style = MaterialTheme.typography.bodySmall,
        )
        // With no outcrops, both the heading and the list are left out, while the counts line
        // above still shows.
        if (outcrops.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(
                "Outcrops at this claim:",
                color = NeutralGray,
                style = MaterialTheme.typography.bodySmall,
            )
            // Outcrops are listed by name in the order the caller supplies.
            outcrops.forEach { outcrop ->
                Text(
                    "  • ${outcrop.name}",
                    color = Parchment,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The 20 dp gap sets the notes section apart from the claim details above.
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the heading the spare width, which keeps Add at the end of the row.
            Text(
                "Field notes",
                color = AccentGold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // This only sets the flag; the dialog itself is composed after the Column.
            TextButton(onClick = { showAddNote = true }) {
                // Sized to 16 dp to sit with the button text, and the Add label speaks for it.
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text("Add")
            }
        }

        // An empty list shows this hint instead, whatever fieldNoteCount says.
        if (fieldNotes.isEmpty()) {
            Text(
                "No field notes yet. Tap Add to record your first observation.",
                color = NeutralGray,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Each row's delete callback captures its own note, so deleting removes exactly that
            // entry.
            fieldNotes.forEach { note ->
                FieldNoteRow(note = note, onDelete = { onDeleteNote(note) })
            }
        }

        Spacer(Modifier.height(12.dp))
        // align(Alignment.End) puts the button at the right edge of the full-width Column. Close
        // only calls onDismiss and changes neither the selection nor the notes.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
            Text("Close", color = NeutralGray)
        }
    }

    // The dialog sits outside the scrolling Column, so it is not part of the scrolled content.
    // Saving hands the note to onAddNote for this claim and then closes the dialog.
    if (showAddNote) {
        // AddNoteDialog leaves composition whenever the flag is false, so each opening starts with
        // fresh states and a new recording file.
        AddNoteDialog(
            context = context,
            onSave = { text, file ->
                onAddNote(claim, text, file)
                showAddNote = false
            },
            onDismiss = { showAddNote = false },
        )
    }
}
