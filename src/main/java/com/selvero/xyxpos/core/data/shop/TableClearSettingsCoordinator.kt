/*
 * Suspending contract that saves ShopOrderFlowSettings for a scope token through an update
 * function.
 */
package com.selvero.xyxpos.core.data.shop

import android.content.Context

interface TableClearSettingsCoordinator {
    suspend fun save(
        context: Context,
        token: ShopDataScopeToken,
        update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings,
    )
}
