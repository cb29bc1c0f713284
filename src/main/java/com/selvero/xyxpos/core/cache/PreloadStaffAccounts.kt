/*
 * Preloads login staff accounts once the shop data scope token has been checked.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosStaffSession

internal suspend fun preloadStaffAccounts(scopeToken: ShopDataScopeToken) {
    // The preload below runs only after this scope check returns normally.
    ShopDataScope.requireUnchanged(scopeToken)
    PosStaffSession.preloadLoginStaffAccounts()
}
