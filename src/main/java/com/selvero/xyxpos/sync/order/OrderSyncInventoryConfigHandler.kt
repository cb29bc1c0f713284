/*
 * Answers an inventory configuration request through InventoryConfigurationSync, giving it a check
 * step and a reply sender that share one control request context built from the received sync
 * manager and shop token. Replies go out through OrderSyncTaskService with that context and the
 * received database.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.SyncDeviceType

internal object OrderSyncInventoryConfigHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // A missing manager or token throws IllegalArgumentException before the context is built.
        val manager = requireNotNull(message.receivedSyncManager)
        val token = requireNotNull(message.receivedShopScopeToken)
        val context = OrderSyncTaskService.requireControlRequestContext(manager, token)
        InventoryConfigurationSync.handleRequest(
            message,
            {
                context.requireCurrent()
                val localProfile = requireNotNull(manager.latestRoleDecision?.localProfile)
                // isHost == true treats a null flag as not host, so an unknown role fails with
                // IllegalStateException.
                check(localProfile.isHost == true && localProfile.deviceType != SyncDeviceType.AD_DISPLAY)
                // Only accept requests coming from a registered, non-display peer
                check(
                    manager.knownPeers.any { peer ->
                        peer.profile.sn == message.sourceSn &&
                            peer.profile.deviceType != SyncDeviceType.AD_DISPLAY
                    }
                ) { "库存设置来源不是已注册营业设备" }
            },
            { type, first, second, third ->
                OrderSyncTaskService.sendInventoryConfigurationMessage(
                    type,
                    first,
                    second,
                    third,
                    context,
                    requireNotNull(message.receivedDatabase)
                )
            }
        )
    }
}
