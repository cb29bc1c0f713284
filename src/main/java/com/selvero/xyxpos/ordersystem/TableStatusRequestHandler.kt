/*
 * Answers table status requests from other devices by publishing the latest desk status snapshot,
 * only when this device acts as host.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/**
 * 桌台状态请求：来自其他设备且本机为主机时，发布最新桌台状态快照。
 */
internal object TableStatusRequestHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val local = OrderSyncBridge.currentLocalSn()
        // A blank local sn, or a request this device sent itself, is ignored.
        if (local.isBlank() || message.sourceSn == local) {
            return
        }
        // With no isHostProvider set, the device is treated as host.
        val isMaster = OrderSyncBridge.isHostProvider?.invoke() ?: true
        if (!isMaster) {
            return
        }
        OrderUtil.publishLatestDeskStatusSnapshot()
    }
}
