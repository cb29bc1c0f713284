/*
 * Contract for saving, per shop data scope token, whether member balance is included in the
 * handover.
 */
package com.selvero.xyxpos.core.data.shop

import android.content.Context

interface MemberBalanceHandoverSettingsCoordinator {
    suspend fun save(
        context: Context,
        token: ShopDataScopeToken,
        included: Boolean
    )
}
