/*
 * A stateless singleton handler that passes every received message unchanged to
 * OrderSyncTaskService.handleStaffSessionSnapshot and suspends until that call returns.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/**
 * 接收服务员会话快照。
 */
internal data object StaffSessionSnapshotHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleStaffSessionSnapshot(message)
    }
}
