/*
 * Resumes confirmed member recharges for a shop scope. It returns without doing anything when the
 * scope is null or order mutation authority is not local. The database must be non-null once the
 * authority check passes.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.MasterMemberRechargeStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal fun resumeConfirmedRecharges(
    expectedScope: ShopDataScopeToken?,
    database: CoreRoomDatabase?
) {
    if (expectedScope == null) return
    ShopDataScope.requireUnchanged(expectedScope)
    if (
        OrderSyncBridge.resolveOrderMutationAuthority(expectedScope) !=
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        return
    }
    MasterMemberRechargeStore.resumeConfirmed(expectedScope, checkNotNull(database))
}
