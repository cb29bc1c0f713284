/*
 * A stateless singleton handler that passes every received message unchanged to
 * OrderSyncTaskService.handleStaffSessionSyncRequest, suspending until it returns, without
 * inspecting the message itself.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/**
 * 处理服务员会话同步请求。
 */
internal data object StaffSessionSyncRequestHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        OrderSyncTaskService.handleStaffSessionSyncRequest(message)
    }
}
