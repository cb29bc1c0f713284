/*
 * Handles incoming HELD_ORDER_DELETED messages by decoding the body and applying the deletion
 * snapshot locally, but only after checking where the message came from.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.HeldOrderDeletion
import com.selvero.xyxpos.core.data.order.HeldOrderDeletionCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import org.json.JSONObject

internal fun OrderSyncTaskService.initializeTaskHeldOrderDeletionAuthority() {
    businessMessageManager.registerHandler(BusinessMessageType.HELD_ORDER_DELETED, object : BusinessMessageHandler {
        override suspend fun handle(message: BusinessMessage) {
            // Prefers the scope token stamped when the message was received, and falls back to the
            // current scope.
            val scopeToken = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
            // The shop must match and the sender must be the current master; a null host state
            // here still passes the check.
            require(
                message.shopId == scopeToken.shopId &&
                    isCurrentMasterDevice(message.sourceSn) &&
                    currentLocalIsHost() != true
            ) { "挂单删除事实必须来自主 POS" }
            HeldOrderDeletionCommands.applySnapshot(
                HeldOrderDeletion.decode(JSONObject(message.body)),
                scopeToken
            )
        }
    })
}
