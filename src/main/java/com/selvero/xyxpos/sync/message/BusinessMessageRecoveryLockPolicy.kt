/*
 * Sorts business message types into two nested groups for message handling. The first predicate
 * lists seven types whose recovery network request runs apart from their local writes. The second
 * includes all of those and eleven more whose handler runs outside the shared boundary, so any
 * type true for the first is also true for the second.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

/**
 * 这些消息类型的恢复网络请求与本地写入分开执行。
 */
internal fun BusinessMessageType.splitsRecoveryNetworkFromWrites(): Boolean =
    this == BusinessMessageType.MASTER_DATA_SYNC_REQUEST ||
        this == BusinessMessageType.MANUAL_STORE_SYNC_REQUEST ||
        this == BusinessMessageType.TABLE_STATUS_SYNC_REQUEST ||
        this == BusinessMessageType.STAFF_SESSION_SYNC_REQUEST ||
        this == BusinessMessageType.GOODS_CHANGED ||
        this == BusinessMessageType.HANDOVER_CHANGED ||
        this == BusinessMessageType.ROLE_PERMISSIONS_CHANGED

/**
 * Calls the first predicate before its own list, so adding a type to that predicate also moves it
 * outside the shared boundary. For example, GOODS_CHANGED is true through that call,
 * ORDER_PAYMENT_RESULT only through the list below, and DATABASE_BOOTSTRAP is false.
 */
internal fun BusinessMessageType.executesHandlerOutsideSharedBoundary(): Boolean =
    splitsRecoveryNetworkFromWrites() ||
        this == BusinessMessageType.ORDER_AUDIT_RESULT ||
        this == BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED ||
        this == BusinessMessageType.ORDER_PAYMENT_RESULT ||
        this == BusinessMessageType.ORDER_AUDIT_REQUEST ||
        this == BusinessMessageType.INVENTORY_CHANGED ||
        this == BusinessMessageType.KDS_ORDER_EVENT ||
        this == BusinessMessageType.INVENTORY_CONFIGURE_REQUEST ||
        this == BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED ||
        this == BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST ||
        this == BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST ||
        this == BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT
