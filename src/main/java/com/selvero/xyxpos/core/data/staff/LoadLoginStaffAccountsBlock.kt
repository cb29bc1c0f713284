/*
 * Fills the login staff cache through EmployeeInfoManager, either by a forced refresh or by making
 * sure the cache is ready. It then publishes the top-bar avatar for the current staff and returns
 * the cached list.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun loadLoginStaffAccountsBlock(
    forceRefresh: Boolean,
    token: ShopDataScopeToken,
): List<PosStaffAccount> {
    if (forceRefresh) {
        EmployeeInfoManager.refreshCache(token)
    } else {
        EmployeeInfoManager.ensureCacheReady(token)
    }
    ShopDataScope.requireUnchanged(token)
    val staff = PosStaffSession.cachedLoginStaffAccounts
    // The in-memory session's staff id comes first, and the stored key is the fallback. The id may
    // still be null when it is passed on.
    val staffId = PosStaffSession.peekCurrentLoginSession()?.staffId
        ?: CoreDatabaseManager.getDatabase()
            .coreKeyValueDao()
            .getByKey(PosStaffSession.CURRENT_STAFF_ID_KEY)
            ?.value
            ?.toLongOrNull()
    PosStaffSession.publishTopBarAvatar(staff, staffId)
    return staff
}
