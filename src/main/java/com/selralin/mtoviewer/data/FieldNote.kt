/*
 * Holds one note: region, position, optional text, audio path, tenure number and creation time.
 */
package com.selralin.mtoviewer.data

import com.selralin.mtoviewer.geo.LatLon

data class FieldNote(
    val id: Long,
    val region: String,
    val position: LatLon,
    val text: String?,
    val audioPath: String?,
    val tenureNumber: String?,
    val createdAtMs: Long,
)
