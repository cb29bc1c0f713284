/*
 * A stateless singleton handler that passes every received message unchanged to
 * OrderSyncTaskService.handleDeviceHeartbeat and suspends until that call returns.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

internal data object DeviceHeartbeatHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleDeviceHeartbeat(message)
    }
}
