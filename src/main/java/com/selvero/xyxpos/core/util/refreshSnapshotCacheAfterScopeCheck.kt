/*
 * Checks the shop scope with requireUnchanged before refreshing the given OrderUtil's snapshot
 * cache, so the refresh runs only after that check returns.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun refreshSnapshotCacheAfterScopeCheck(
    continuationToken: ShopDataScopeToken,
    orderUtil: OrderUtil
) {
    ShopDataScope.requireUnchanged(continuationToken)
    orderUtil.refreshSnapshotCache()
}
