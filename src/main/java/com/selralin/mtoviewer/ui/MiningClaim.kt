/*
 * Converts the data layer's ClaimSummary into the MiningClaim the UI shows, deriving the display
 * name and the claim type from the tenure fields.
 */
package com.selralin.mtoviewer.ui

import com.selralin.mtoviewer.data.ClaimSummary

/** The claim as ClaimInfoSheet shows it; [id] is the tenure number. */
data class MiningClaim(
    val id: String,
    val name: String,
    val claimType: ClaimType,
    val owner: String,
)

/** Read like ClaimSummary.tenureType: Mineral, Placer or Unknown. */
enum class ClaimType { MINERAL, PLACER, UNKNOWN }

data class MineralOutcrop(val name: String)

/**
 * Type matching ignores case, so "placer" gives PLACER; any other text, including an empty one,
 * gives UNKNOWN.
 */
internal fun ClaimSummary.toMiningClaim() = MiningClaim(
    id = tenureNumber,
    name = "Tenure $tenureNumber",
    claimType = ClaimType.entries.firstOrNull { it.name.equals(tenureType, ignoreCase = true) } ?: ClaimType.UNKNOWN,
    owner = owner,
)
