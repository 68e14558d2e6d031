package com.selralin.mtoviewer.ui

import com.selralin.mtoviewer.data.ClaimIndex
import com.selralin.mtoviewer.data.RegionDownloader

/**
 * If [region] has a cached claims file, index it. No-op otherwise.
 */
internal fun indexCachedClaims(
    regionDownloader: RegionDownloader,
    region: String,
    claimIndex: ClaimIndex
) {
    // Null means no cached claims file; the region is then left unindexed.
    val claims = regionDownloader.cachedClaimsGeoJson(region) ?: return
    claimIndex.indexRegion(region, claims)
}
