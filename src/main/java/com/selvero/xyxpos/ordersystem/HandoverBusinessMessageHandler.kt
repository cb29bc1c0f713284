/*
 * Handles a handover message by refreshing role permissions from the master device. It checks that
 * the shop scope is unchanged and that the body's shopId matches, stops under local order
 * authority, and otherwise requires the sender to be the current master.
 */
package com.selvero.xyxpos.ordersystem

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal object HandoverBusinessMessageHandler : BusinessMessageHandler {
  override suspend fun handle(message: BusinessMessage) {
    // Without a receive-time token, uses the scope captured now.
    val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
    ShopDataScope.requireUnchanged(token)
    require(JSON.parseObject(message.body).getLongValue("shopId") == token.shopId)
    if (
      OrderSyncBridge.resolveOrderMutationAuthority(token) ==
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
      return
    }
    require(OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn))
    // Permissions are refreshed under the same token checked above.
    PosRolePermissionRepository.refreshFromMaster(token = token, refreshBackend = false)
  }
}
