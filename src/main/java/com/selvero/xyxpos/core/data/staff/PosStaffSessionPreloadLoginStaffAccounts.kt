/*
 * Loads the shop's staff account snapshot, checks that the token's scope is unchanged, then
 * returns the cached login staff accounts.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun preloadLoginStaffAccounts(token: ShopDataScopeToken): List<PosStaffAccount> {
    PosStaffAccountSnapshotStore.load(token)
    ShopDataScope.requireUnchanged(token)
    return PosStaffSession.cachedLoginStaffAccounts
}
