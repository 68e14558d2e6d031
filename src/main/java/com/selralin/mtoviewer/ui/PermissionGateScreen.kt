/*
 * Shows a full-screen prompt that explains why precise location is needed, with a button that
 * hands control to the caller's onRequest. When permanentlyDenied is true, it adds an error line
 * and a second button routed to onOpenSettings. The screen keeps no state of its own and requests
 * nothing itself.
 */
package com.selralin.mtoviewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PermissionGateScreen(onRequest: () -> Unit, permanentlyDenied: Boolean, onOpenSettings: () -> Unit) {
    // Content is centred vertically on the theme background, with 24 dp of padding on every side.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Location needed", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(
            "The map shows where you stand among the claims and guides you to their corners, " +
                "so the app needs your precise location.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))
        // Each tap only calls onRequest; whether a system dialog then appears is decided by the
        // caller.
        Button(onClick = onRequest) { Text("Allow location") }
        // The Allow button stays in place when denied, so the settings route is offered beside it
        // rather than replacing it.
        if (permanentlyDenied) {
            Spacer(Modifier.height(16.dp))
            Text(
                "Location permission was denied. Turn it on in the app's settings.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onOpenSettings) { Text("Open settings") }
        }
    }
}
