package com.selvero.xyxpos.core.util

/**
 * Refreshes with no shop-scope check, unlike the variant that takes a token.
 */
private fun OrderUtil.refreshSnapshotCache2_3_2() {
    refreshSnapshotCache()
}
