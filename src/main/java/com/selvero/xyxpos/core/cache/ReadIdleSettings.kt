/*
 * Reads the table display area and shop order flow settings, giving the table store the database
 * manager's application context, and discards the results.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore

internal fun CoreCacheWarmupCoordinator.readIdleSettings() {
    val applicationContext = CoreDatabaseManager.applicationContext
    TableDisplayAreaSettingsStore.read(applicationContext)
    ShopOrderFlowSettingsStore.read()
}
