/*
 * Registers an inventory coordinator that checks the shop scope and this device's published sync
 * role, then passes inventory updates to InventoryConfigurationSync. It supplies a captured local
 * origin and a sender for the messages that sync produces. Each configure call captures the
 * control context and database again instead of reusing ones from registration time.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.goods.InventoryConfigurationCoordinatorRegistry
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.InventoryConfigurationCoordinator
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

internal fun OrderSyncTaskService.initializeTaskGoodsInventoryConfigurationAuthority() {
    InventoryConfigurationCoordinatorRegistry.coordinator = (object : InventoryConfigurationCoordinator {
        override suspend fun configure(
            updates: List<GoodsInventorySetRequest>,
            clearMissingInventory: Boolean,
            scopeToken: ShopDataScopeToken
        ): Int {
            // Throws before capturing anything if the shop scope has changed since the caller took
            // its token.
            ShopDataScope.requireUnchanged(scopeToken)
            val controlContext = captureDeviceControlRequest(scopeToken)
            // A missing published role or local profile means sync is not initialised, so the call
            // throws instead of configuring.
            val role = requireNotNull(controlContext.readPublishedRole()?.localProfile) {
                "库存同步尚未初始化"
            }
            check(role.deviceType != SyncDeviceType.AD_DISPLAY) { "广告机不参与库存设置" }
            val database = CoreDatabaseManager.getDatabase()
            val localMutationOrigin = InventoryConfigurationOrigin.capture(database, controlContext)
            return InventoryConfigurationSync.request(
                requests = updates,
                clearOnly = clearMissingInventory,
                origin = localMutationOrigin
            ) { type, body, targetSn, requestId ->
                sendInventoryConfigurationMessage(type, body, targetSn, requestId, controlContext, database)
            }
        }
    })
}
