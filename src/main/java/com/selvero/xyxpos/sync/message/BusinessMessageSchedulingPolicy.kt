/*
 * Splits message types into scheduling classes: transport control types, and realtime-priority
 * types. Realtime priority excludes transport control, the recovery-split types and
 * DATABASE_BOOTSTRAP.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

/**
 * 传输控制类消息：设备心跳、确认与登录会话心跳。
 */
internal fun BusinessMessageType.isTransportControl(): Boolean = this in setOf(
    BusinessMessageType.DEVICE_HEARTBEAT,
    BusinessMessageType.DEVICE_HEARTBEAT_ACK,
    BusinessMessageType.BUSINESS_MESSAGE_ACK,
    // 登录会话心跳同样按传输控制处理。
    BusinessMessageType.STAFF_SESSION_HEARTBEAT
)

/**
 * For example, ORDER_PAYMENT_RESULT holds realtime priority, while GOODS_CHANGED and
 * STAFF_SESSION_HEARTBEAT do not.
 */
internal fun BusinessMessageType.holdsRealtimePriority(): Boolean =
    !isTransportControl() &&
        !splitsRecoveryNetworkFromWrites() &&
        this !in setOf(BusinessMessageType.DATABASE_BOOTSTRAP)
