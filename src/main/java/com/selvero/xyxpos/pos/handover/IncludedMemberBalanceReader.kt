/*
 * Reads the stored flag for counting member balance in the handover.
 * ShopDataScope.requireUnchanged is called with the token first, before the setting is read.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore

internal class IncludedMemberBalanceReader(
    private val token: ShopDataScopeToken
) {
    suspend operator fun invoke(): Boolean {
        ShopDataScope.requireUnchanged(token)
        return ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover
    }
}
