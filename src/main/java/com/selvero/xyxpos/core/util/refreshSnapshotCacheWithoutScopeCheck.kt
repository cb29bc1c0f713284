/*
 * Refreshes the OrderUtil snapshot cache directly, with no ShopDataScope check first.
 */
package com.selvero.xyxpos.core.util

internal fun OrderUtil.refreshSnapshotCacheWithoutScopeCheck() {
    refreshSnapshotCache()
}
