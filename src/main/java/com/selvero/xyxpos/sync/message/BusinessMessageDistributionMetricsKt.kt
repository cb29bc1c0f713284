/*
 * Builds a metrics descriptor for a business message by classifying its type in two ways: by
 * granularity (control, incremental or domain snapshot) and by a lowercase domain label.
 * toDistributionMetricDescriptor puts both into a key with the shop, the type name and the source
 * endpoint, and flags whether the message names an entity. The two private mappers are
 * independent, so one domain can hold types of different granularity.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.metrics.SyncDistributionCategory
import com.selvero.xyxpos.sync.metrics.SyncDistributionGranularity
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricDescriptor
import com.selvero.xyxpos.sync.metrics.SyncDistributionMetricKey

/**
 * The key stores type.name and sourceEndpoint.name as they are. hasBusinessEntityId is true when
 * orderId or tableId is non-null or businessKey has non-whitespace text. For example, both ids
 * null with businessKey "  " gives false, while tableId 5 alone gives true.
 */
internal fun BusinessMessage.toDistributionMetricDescriptor(): SyncDistributionMetricDescriptor =
    SyncDistributionMetricDescriptor(
        key = SyncDistributionMetricKey(
            shopId = shopId,
            category = SyncDistributionCategory.BUSINESS_MESSAGE,
            type = type.name,
            domain = type.distributionDomain(),
            granularity = type.distributionGranularity(),
            sourceRoute = sourceEndpoint.name
        ),
        hasBusinessEntityId = orderId != null || tableId != null || !businessKey.isNullOrBlank()
    )

/**
 * The when has no else branch, so it must list every BusinessMessageType constant. A new constant
 * fails to compile until it is placed in one of the three groups here and also in
 * distributionDomain.
 */
private fun BusinessMessageType.distributionGranularity(): SyncDistributionGranularity = when (this) {
    // Requests, results, heartbeats, acknowledgements, recovery and credential types, plus
    // UNKNOWN, count as CONTROL. PICKUP_REQUEST and PICKUP_RESPONSE sit here, while PICKUP_FACT
    // and PICKUP_CALL are INCREMENTAL.
    BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
    BusinessMessageType.MEMBER_PROFILE_CHANGED,
    BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST,
    BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST,
    BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT,
    BusinessMessageType.INVENTORY_CONFIGURE_REQUEST,
    BusinessMessageType.INVENTORY_CONFIGURE_RESULT,
    BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
    BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT,
    BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
    BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
    BusinessMessageType.MANUAL_STORE_SYNC_RESULT,
    BusinessMessageType.STAFF_SESSION_SYNC_REQUEST,
    BusinessMessageType.STAFF_SESSION_HEARTBEAT,
    BusinessMessageType.DEVICE_HEARTBEAT,
    BusinessMessageType.DEVICE_HEARTBEAT_ACK,
    BusinessMessageType.BUSINESS_MESSAGE_ACK,
    BusinessMessageType.DATABASE_BOOTSTRAP,
    BusinessMessageType.BUSINESS_DATA_RESET,
    BusinessMessageType.SHOP_SYNC_CREDENTIALS,
    BusinessMessageType.PICKUP_REQUEST,
    BusinessMessageType.PICKUP_RESPONSE,
    BusinessMessageType.UNKNOWN -> SyncDistributionGranularity.CONTROL

    // STAFF_SESSION_REMOVE is here, STAFF_SESSION_SNAPSHOT is a DOMAIN_SNAPSHOT and
    // STAFF_SESSION_SYNC_REQUEST is CONTROL, so the staff types span all three granularities.
    BusinessMessageType.PICKUP_FACT,
    BusinessMessageType.PICKUP_CALL,
    BusinessMessageType.DINING_QUEUE_CHANGED,
    BusinessMessageType.ORDER_REMARK_CHANGED,
    BusinessMessageType.ORDER_AUDIT_REQUEST,
    BusinessMessageType.ORDER_AUDIT_RESULT,
    BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
    BusinessMessageType.HELD_ORDER_DELETED,
    BusinessMessageType.INVENTORY_LOCK,
    BusinessMessageType.INVENTORY_CHANGED,
    BusinessMessageType.KDS_ORDER_EVENT,
    BusinessMessageType.KDS_STATE_CHANGED,
    BusinessMessageType.GOODS_CHANGED,
    BusinessMessageType.ADVERTISEMENT_CHANGED,
    BusinessMessageType.ORDER_PAYMENT_RESULT,
    BusinessMessageType.HANDOVER_CHANGED,
    BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
    BusinessMessageType.MEMBER_RECHARGE_CHANGED,
    BusinessMessageType.DEVICE_UNBOUND,
    BusinessMessageType.TABLE_STATUS_CHANGED,
    BusinessMessageType.STAFF_LOGIN_CLAIM,
    BusinessMessageType.STAFF_FORCE_LOGOUT,
    BusinessMessageType.STAFF_SESSION_REMOVE -> SyncDistributionGranularity.INCREMENTAL

    // Only these three types map to DOMAIN_SNAPSHOT.
    BusinessMessageType.DEVICE_LIST_CHANGED,
    BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
    BusinessMessageType.STAFF_SESSION_SNAPSHOT -> SyncDistributionGranularity.DOMAIN_SNAPSHOT
}

/**
 * Returns a fixed lowercase domain label. Like the granularity mapper it has no else branch, so
 * UNKNOWN gets its own label instead of a fallback.
 */
private fun BusinessMessageType.distributionDomain(): String = when (this) {
    BusinessMessageType.PICKUP_REQUEST,
    BusinessMessageType.PICKUP_RESPONSE,
    BusinessMessageType.PICKUP_FACT,
    BusinessMessageType.PICKUP_CALL -> "pickup"

    BusinessMessageType.DINING_QUEUE_CHANGED -> "dining_queue"

    BusinessMessageType.TABLE_STATUS_CHANGED,
    BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
    BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
    BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST -> "table"

    BusinessMessageType.ORDER_REMARK_CHANGED,
    BusinessMessageType.ORDER_AUDIT_REQUEST,
    BusinessMessageType.ORDER_AUDIT_RESULT,
    BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
    BusinessMessageType.HELD_ORDER_DELETED -> "order"

    BusinessMessageType.INVENTORY_LOCK,
    BusinessMessageType.INVENTORY_CHANGED,
    BusinessMessageType.INVENTORY_CONFIGURE_REQUEST,
    BusinessMessageType.INVENTORY_CONFIGURE_RESULT -> "inventory"

    BusinessMessageType.KDS_ORDER_EVENT,
    BusinessMessageType.KDS_STATE_CHANGED -> "kds"

    BusinessMessageType.GOODS_CHANGED -> "goods"
    BusinessMessageType.ADVERTISEMENT_CHANGED -> "advertisement"
    BusinessMessageType.ORDER_PAYMENT_RESULT -> "payment"
    // HANDOVER_CHANGED and the MEMBER_HANDOVER_SETTING request and result all report under
    // "handover", not under a member domain.
    BusinessMessageType.HANDOVER_CHANGED,
    BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST,
    BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT -> "handover"
    BusinessMessageType.ROLE_PERMISSIONS_CHANGED -> "permissions"
    BusinessMessageType.MEMBER_RECHARGE_CHANGED -> "member_recharge"

    BusinessMessageType.DEVICE_UNBOUND,
    BusinessMessageType.DEVICE_LIST_CHANGED,
    BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
    BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT,
    BusinessMessageType.DEVICE_HEARTBEAT,
    BusinessMessageType.DEVICE_HEARTBEAT_ACK -> "device"

    BusinessMessageType.STAFF_LOGIN_CLAIM,
    BusinessMessageType.STAFF_FORCE_LOGOUT,
    BusinessMessageType.STAFF_SESSION_REMOVE,
    BusinessMessageType.STAFF_SESSION_SNAPSHOT,
    BusinessMessageType.STAFF_SESSION_SYNC_REQUEST,
    BusinessMessageType.STAFF_SESSION_HEARTBEAT -> "staff"

    BusinessMessageType.MEMBER_PROFILE_CHANGED -> "member_profile"
    // Manual store sync shares the "master_data" label with MASTER_DATA_SYNC_REQUEST.
    BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
    BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
    BusinessMessageType.MANUAL_STORE_SYNC_RESULT -> "master_data"
    BusinessMessageType.BUSINESS_MESSAGE_ACK -> "ack"
    // Bootstrap, data reset and credential delivery are grouped under "recovery".
    BusinessMessageType.DATABASE_BOOTSTRAP,
    BusinessMessageType.BUSINESS_DATA_RESET,
    BusinessMessageType.SHOP_SYNC_CREDENTIALS -> "recovery"
    BusinessMessageType.UNKNOWN -> "unknown"
}
