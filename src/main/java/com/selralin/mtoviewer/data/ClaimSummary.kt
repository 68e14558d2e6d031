/*
 * Value holder for a claim's details, every field kept as text.
 */
package com.selralin.mtoviewer.data

data class ClaimSummary(
    val tenureNumber: String,
    val owner: String,
    val status: String,
    val expiry: String,
    val tenureType: String,
)
