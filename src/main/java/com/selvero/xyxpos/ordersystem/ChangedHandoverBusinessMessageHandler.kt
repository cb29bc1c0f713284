/*
 * Applies a remote handover change: outside local order authority, a message from the master
 * device makes the named shift refresh under the shop scope token, then handover listeners are
 * notified.
 */
package com.selvero.xyxpos.ordersystem

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal object ChangedHandoverBusinessMessageHandler : BusinessMessageHandler {
  override suspend fun handle(message: BusinessMessage) {
    // Falls back to the scope captured now when the message carries no receive-time token.
    val token = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
    if (
      OrderSyncBridge.resolveOrderMutationAuthority(token) ==
        OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
      // Returns silently, before the master check runs.
      return
    }
    require(OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)) {
      "SHIFT_REQUIRES_MASTER"
    }
    // Throws if the JSON body has no shiftId.
    val shiftId = requireNotNull(JSON.parseObject(message.body).getString("shiftId"))
    ShiftBusinessCommands.refresh(shiftId, token)
    OrderSyncBridge.notifyRemoteHandoverChanged()
  }
}
