/*
 * Refreshes the desk query cache, blocking the caller, but only once requireUnchanged has returned
 * for the token's shop scope.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun refreshDeskCacheAfterScopeCheck(continuationToken: ShopDataScopeToken) {
    ShopDataScope.requireUnchanged(continuationToken)
    DeskInfoUtil.refreshDeskQueryCacheBlocking()
}
