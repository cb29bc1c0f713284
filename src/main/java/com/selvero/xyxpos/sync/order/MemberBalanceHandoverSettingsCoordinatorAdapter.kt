/*
 * Implements MemberBalanceHandoverSettingsCoordinator by delegating saves to
 * TableClearSettingsSync.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.MemberBalanceHandoverSettingsCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

class MemberBalanceHandoverSettingsCoordinatorAdapter(
    private val settingsSync: TableClearSettingsSync
) : MemberBalanceHandoverSettingsCoordinator {
    override suspend fun save(
        context: Context,
        token: ShopDataScopeToken,
        enabled: Boolean
    ) {
        // The enabled flag is stored through saveMemberPolicy rather than the general save used
        // for order-flow settings.
        settingsSync.saveMemberPolicy(context, token, enabled)
    }
}
