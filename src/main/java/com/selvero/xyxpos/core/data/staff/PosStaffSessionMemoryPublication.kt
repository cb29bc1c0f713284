/*
 * Carries a login session plus matching previous and published sets of accounts, scope token,
 * cache-ready flag and pending session id.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Only this module can build or read it, since the constructor and every property are internal.
 */
class PosStaffSessionMemoryPublication internal constructor(
    internal val session: PosStaffLoginSession,
    internal val previousSession: PosStaffLoginSession?,
    internal val previousAccounts: List<PosStaffAccount>,
    internal val previousAccountsToken: ShopDataScopeToken?,
    internal val previousAccountsCacheReady: Boolean,
    internal val previousPendingSessionId: String?,
    internal val publishedAccounts: List<PosStaffAccount>,
    internal val publishedAccountsToken: ShopDataScopeToken?,
    internal val publishedAccountsCacheReady: Boolean,
    internal val publishedPendingSessionId: String?,
)
