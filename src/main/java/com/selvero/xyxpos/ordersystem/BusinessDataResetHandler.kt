/*
 * Reacts to a business-data reset message: it requires the token captured at receipt, for the
 * message's own shop, before invalidating the order-sync replica.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

internal object BusinessDataResetHandler : BusinessMessageHandler {
  override suspend fun handle(message: BusinessMessage) {
    // No fallback token here.
    val token = requireNotNull(message.receivedShopScopeToken) {
      "营业数据重置消息缺少接收时门店代际"
    }
    require(message.shopId == token.shopId) { "营业数据重置消息门店不匹配" }
    OrderSyncTaskService.invalidateReplicaAfterReset(message)
  }
}
