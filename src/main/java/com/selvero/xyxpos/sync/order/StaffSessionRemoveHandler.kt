/*
 * A stateless singleton handler that hands every received message to
 * OrderSyncTaskService.handleStaffSessionRemove and suspends until that call returns.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/**
 * 处理服务员会话移除消息。
 */
internal data object StaffSessionRemoveHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleStaffSessionRemove(message)
    }
}
