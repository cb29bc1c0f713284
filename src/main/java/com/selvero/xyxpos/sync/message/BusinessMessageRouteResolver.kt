/*
 * Maps each business message to the endpoints it is delivered to. A message that names its own
 * targets keeps them. Otherwise the message type alone selects a fixed set, and two shared
 * constant sets are reused across routes. An empty result means the type has no default delivery
 * target. The when is an expression with no else branch, so any new message type needs a branch
 * here or this code stops compiling.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

/**
 * 解析业务消息的目标投递端；消息自带目标端时优先使用。
 */
internal object BusinessMessageRouteResolver {

    /**
     * Explicit targets win even for types whose default route is empty. For example, a
     * DATABASE_BOOTSTRAP message naming {POS} goes to POS, and with no targets it goes nowhere.
     */
    fun resolveTargetEndpoints(message: BusinessMessage): Set<BusinessMessageEndpoint> {
        // takeIf yields null for an empty set, so the early return happens only when the message
        // names at least one endpoint, and an empty set falls through to the type route.
        message.targetEndpoints.takeIf { it.isNotEmpty() }?.let { return it }
        // From here only message.type matters, and other message fields do not affect the route.
        return when (message.type) {
            // 恢复/配置请求与结果不投递到任何端。
            BusinessMessageType.INVENTORY_CONFIGURE_REQUEST,
            BusinessMessageType.INVENTORY_CONFIGURE_RESULT,
            BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST,
            BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT,
            BusinessMessageType.MASTER_DATA_SYNC_REQUEST,
            BusinessMessageType.MANUAL_STORE_SYNC_REQUEST,
            BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST -> emptySet()

            // The result types for device-type change and manual store sync also get no default
            // target, like their request types above.
            BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT -> emptySet()
            BusinessMessageType.MANUAL_STORE_SYNC_RESULT -> emptySet()
            // 确认、数据库引导和同步凭据消息不投递。
            BusinessMessageType.BUSINESS_MESSAGE_ACK,
            BusinessMessageType.DATABASE_BOOTSTRAP,
            BusinessMessageType.SHOP_SYNC_CREDENTIALS -> emptySet()
            // Reset and held-order deletion resolve to the replica set: POS, WAITER, SELF_ORDER
            // and KDS.
            BusinessMessageType.BUSINESS_DATA_RESET,
            BusinessMessageType.HELD_ORDER_DELETED -> businessReplicaEndpoints
            // 订单、会员、库存、商品、桌台清理设置和角色变化投递给全部业务副本端。
            BusinessMessageType.ORDER_REMARK_CHANGED,
            BusinessMessageType.PICKUP_FACT,
            BusinessMessageType.KDS_STATE_CHANGED,
            BusinessMessageType.INVENTORY_CHANGED,
            BusinessMessageType.GOODS_CHANGED,
            BusinessMessageType.MEMBER_RECHARGE_CHANGED,
            BusinessMessageType.MEMBER_PROFILE_CHANGED,
            BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED,
            BusinessMessageType.ROLE_PERMISSIONS_CHANGED -> businessReplicaEndpoints

            // Pickup calls get no default endpoint, while PICKUP_FACT above goes to every replica
            // endpoint.
            BusinessMessageType.PICKUP_CALL -> emptySet()
            // Kitchen order events reach only the KDS endpoint.
            BusinessMessageType.KDS_ORDER_EVENT -> setOf(BusinessMessageEndpoint.KDS)

            // Queue changes reach only POS and the dining-queue screen.
            BusinessMessageType.DINING_QUEUE_CHANGED -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.DINING_QUEUE
            )

            // Pickup requests and responses are delivered only when the message carries its own
            // targets.
            BusinessMessageType.PICKUP_REQUEST,
            BusinessMessageType.PICKUP_RESPONSE -> emptySet()

            // Payment results go to POS and self-order only, not to WAITER or KDS.
            BusinessMessageType.ORDER_PAYMENT_RESULT -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.SELF_ORDER
            )

            // 账号会话与设备心跳投递给除 H5 和叫号屏以外的全部端。
            BusinessMessageType.STAFF_LOGIN_CLAIM,
            BusinessMessageType.STAFF_FORCE_LOGOUT,
            BusinessMessageType.STAFF_SESSION_REMOVE,
            BusinessMessageType.STAFF_SESSION_SYNC_REQUEST,
            BusinessMessageType.STAFF_SESSION_SNAPSHOT,
            BusinessMessageType.STAFF_SESSION_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT,
            BusinessMessageType.DEVICE_HEARTBEAT_ACK -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.UNKNOWN
            )

            // 审核与库存锁。
            BusinessMessageType.ORDER_AUDIT_REQUEST -> setOf(BusinessMessageEndpoint.POS)
            // This is the same four endpoints as businessReplicaEndpoints, but it is written out
            // rather than shared, so editing that set does not change this route.
            BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS
            )
            // The audit result leaves out POS, the endpoint that receives ORDER_AUDIT_REQUEST, and
            // adds H5.
            BusinessMessageType.ORDER_AUDIT_RESULT -> setOf(
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.KDS
            )
            // Inventory locks use the same four endpoints as the replica set, listed separately.
            BusinessMessageType.INVENTORY_LOCK -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS
            )

            // Handover changes reach only POS.
            BusinessMessageType.HANDOVER_CHANGED -> setOf(BusinessMessageEndpoint.POS)
            // The table status sync request goes only to POS, while the table status change below
            // also reaches WAITER.
            BusinessMessageType.TABLE_STATUS_SYNC_REQUEST -> setOf(BusinessMessageEndpoint.POS)
            BusinessMessageType.TABLE_STATUS_CHANGED -> tableStatusEndpoints
            BusinessMessageType.ADVERTISEMENT_CHANGED -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.SELF_ORDER
            )
            // Device unbinding reaches all eight endpoints listed, including H5, DINING_QUEUE and
            // UNKNOWN.
            BusinessMessageType.DEVICE_UNBOUND -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.DINING_QUEUE,
                BusinessMessageEndpoint.UNKNOWN
            )
            // Device list changes use the same eight endpoints, written out separately from the
            // unbind route.
            BusinessMessageType.DEVICE_LIST_CHANGED -> setOf(
                BusinessMessageEndpoint.POS,
                BusinessMessageEndpoint.WAITER,
                BusinessMessageEndpoint.SELF_ORDER,
                BusinessMessageEndpoint.KDS,
                BusinessMessageEndpoint.H5,
                BusinessMessageEndpoint.AD_DISPLAY,
                BusinessMessageEndpoint.DINING_QUEUE,
                BusinessMessageEndpoint.UNKNOWN
            )
            // An unrecognised type is delivered only when the message carries its own targets.
            BusinessMessageType.UNKNOWN -> emptySet()
        }
    }

    // 业务副本端集合，由多条路由共用。
    private val businessReplicaEndpoints: Set<BusinessMessageEndpoint> = setOf(
        BusinessMessageEndpoint.POS,
        BusinessMessageEndpoint.WAITER,
        BusinessMessageEndpoint.SELF_ORDER,
        BusinessMessageEndpoint.KDS
    )

    /**
     * Only TABLE_STATUS_CHANGED resolves to this set.
     */
    private val tableStatusEndpoints: Set<BusinessMessageEndpoint> = setOf(
        BusinessMessageEndpoint.POS,
        BusinessMessageEndpoint.WAITER
    )
}
