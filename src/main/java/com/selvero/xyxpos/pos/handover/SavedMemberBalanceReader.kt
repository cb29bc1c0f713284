/*
 * Returns the persisted member-balance handover flag from the order-flow settings, after
 * ShopDataScope.requireUnchanged is called with the token it was built with.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore

internal class SavedMemberBalanceReader(
    private val token: ShopDataScopeToken
) {
    suspend operator fun invoke(): Boolean {
        ShopDataScope.requireUnchanged(token)
        return ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover
    }
}
