/*
 * Implements TableClearSettingsCoordinator by handing each settings update to
 * TableClearSettingsSync.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.TableClearSettingsCoordinator

class TableClearSettingsCoordinatorAdapter(
    private val settingsSync: TableClearSettingsSync
) : TableClearSettingsCoordinator {
    override suspend fun save(
        context: Context,
        token: ShopDataScopeToken,
        update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings
    ) {
        // The update function maps current ShopOrderFlowSettings to new ones and is passed on as
        // is; settingsSync decides how it is applied.
        settingsSync.save(context, token, update)
    }
}
