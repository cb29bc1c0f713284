/*
 * Passes incoming business messages to the device unbind notice coordinator, using the shop scope
 * token carried by each message.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.ordersystem.device.DeviceUnbindNoticeCoordinator
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

class PosBusinessMessageHandler(
    private val application: PosApplication
) : BusinessMessageHandler {
    /**
     * requireNotNull throws IllegalArgumentException when a message has no receivedShopScopeToken,
     * so the coordinator never gets a null token.
     */
    override suspend fun handle(message: BusinessMessage) {
        DeviceUnbindNoticeCoordinator.accept(
            application,
            message,
            requireNotNull(message.receivedShopScopeToken)
        )
    }

    /**
     * After a receipt is committed, the coordinator is resumed for the same message's shop token,
     * with the same non-null requirement.
     */
    override suspend fun afterReceiptCommitted(message: BusinessMessage) {
        DeviceUnbindNoticeCoordinator.resume(application, requireNotNull(message.receivedShopScopeToken))
    }
}
