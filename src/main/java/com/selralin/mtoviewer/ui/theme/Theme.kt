/*
 * Builds the app's Material 3 theme from the color constants in Color.kt and a rounded-corner
 * shape scale. MtoViewerTheme wraps content so that MaterialTheme lookups inside it resolve to
 * these values. Only a light scheme is built here.
 */
package com.selralin.mtoviewer.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private val MtoViewerColors: ColorScheme = lightColorScheme(
    primary = AccentTeal,
    onPrimary = OnAccentTeal,
    primaryContainer = AccentTeal,
    onPrimaryContainer = OnAccentTeal,

    // secondary slot = seafoam.
    secondary = AccentSeafoam,
    onSecondary = OnAccentSeafoam,
    secondaryContainer = AccentSeafoam,
    onSecondaryContainer = OnAccentSeafoam,

    // tertiary slot = sand.
    tertiary = AccentSandy,
    onTertiary = OnAccentSandy,
    tertiaryContainer = AccentSandy,
    onTertiaryContainer = OnAccentSandy,

    background = VaultBackground,
    onBackground = VaultOnBackground,
    surface = VaultSurface,
    onSurface = VaultOnBackground,
    surfaceVariant = VaultSurfaceVariant,
    onSurfaceVariant = VaultOnSurfaceVariant,

    error = AlertRed,
    onError = OnAlertRed,
    errorContainer = AlertRed,
    onErrorContainer = OnAlertRed,

    outline = VaultOutline,
)

/**
 * Corner radii grow from 8 dp to 32 dp across the five Material size slots.
 */
private val MtoViewerShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun MtoViewerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = MtoViewerColors,
        shapes = MtoViewerShapes,
        content = content,
    )
}
