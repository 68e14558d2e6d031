/*
 * Defines the app's fixed color constants as Compose Color values; Theme.kt maps most of them into
 * the Material 3 light color scheme, where each accent is paired with its On* counterpart for text
 * and icons drawn on top of it.
 */
package com.selralin.mtoviewer.ui.theme

import androidx.compose.ui.graphics.Color

// --- Neutrals ---
val VaultBackground = Color(0xFFF4F7F5)
val VaultSurface = Color(0xFFFFFFFF)
val VaultSurfaceVariant = Color(0xFFE1E8E5)
/**
 * Serves as both onBackground and onSurface in the theme, so changing it recolors text on both.
 */
val VaultOnBackground = Color(0xFF15252B)
val VaultOnSurfaceVariant = Color(0xFF3F5158)
val VaultOutline = Color(0xFF93A3A7)

// --- Teal / seafoam ---
val AccentTeal = Color(0xFF1E6B6C)
val OnAccentTeal = Color(0xFFF3FBFA)
val AccentSeafoam = Color(0xFF1D7A69)
val OnAccentSeafoam = Color(0xFFEFFBF7)

// --- Sand ---
val AccentSandy = Color(0xFF8A6A22)
val OnAccentSandy = Color(0xFFFFF8E8)

// --- Sky ---
val AccentSky = Color(0xFF3D7CB8)
val OnAccentSky = Color(0xFFEAF3FB)

// --- Red (error colors) ---
val AlertRed = Color(0xFFC22B37)
val OnAlertRed = Color(0xFFFFEFEF)

// --- Gold ---
val AccentGold = Color(0xFFA97C0A)
val OnAccentGold = Color(0xFFFFF6E5)

// --- Selected / open ---
val AccentSelected = Color(0xFFD6336C)
val OnAccentSelected = Color(0xFFFFF0F5)
val AccentOpen = Color(0xFF4C8C3C)
val OnAccentOpen = Color(0xFFF3FBF0)

// --- Dark panel (claim info sheet): light text on a dark surface ---
val PanelDark = Color(0xFF1C2A2F)
val Parchment = Color(0xFFF3EBD8)
val NeutralGray = Color(0xFFB4C0C3)
