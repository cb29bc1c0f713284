/*
 * Reads shop order-flow settings from their store on the IO dispatcher, after first awaiting core
 * database initialization.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.readShopOrderFlowSettings(): ShopOrderFlowSettings {
    // Awaited on the caller's context, before the switch to IO.
    CoreDatabaseManager.awaitInitialized()
    return withContext(Dispatchers.IO) {
        ShopOrderFlowSettingsStore.read()
    }
}
