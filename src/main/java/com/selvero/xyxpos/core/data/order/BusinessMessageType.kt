/*
 * Names every kind of business message devices exchange: requests sent to the main cashier,
 * results returned to the requesting device, change and fact broadcasts from the main cashier,
 * session and device heartbeats, and acknowledgements. Constants are grouped by domain: pickup,
 * tables, order audit, inventory, shared settings, KDS, goods, advertising, devices, store sync,
 * payment, handover, members and staff sessions.
 */
package com.selvero.xyxpos.core.data.order

/** 内官定业务消息口令。Payload 必须进入领域对象或领域宣告的 JSON 字段。 */
enum class BusinessMessageType {
    /** 向总收银提交取餐请求。 */
    PICKUP_REQUEST,

    /** 领域响应带已分配的同步执行凭据。 */
    PICKUP_RESPONSE,

    /** 领域事实带已分配的同步执行凭据。 */
    PICKUP_FACT,

    /** 领域事实带已分配的同步执行凭据。 */
    DINING_QUEUE_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    PICKUP_CALL,

    /** 领域事实带已分配的同步执行凭据。 */
    TABLE_STATUS_CHANGED,

    /** 收银端请求主收银补发桌台状态。 */
    TABLE_STATUS_SYNC_REQUEST,

    /**
     * Declaration order sets ordinal(), so inserting a constant shifts the ordinal of every
     * constant after it; this matters wherever ordinals are stored or sent.
     */
    ORDER_REMARK_CHANGED,

    /** 只在账单保存成功且重算产生金额变化后广播。 */
    ORDER_AUDIT_REQUEST,

    /** 领域动作产生工作版本修订号。 */
    ORDER_AUDIT_RESULT,

    /** 领域事实带已分配的同步执行凭据。 */
    ORDER_AUDIT_STATUS_CHANGED,

    INVENTORY_LOCK,

    /** 总收银统一广播后，由每台设备独立补拉。 */
    INVENTORY_CHANGED,

    /** 从收银端请求主收银开启或关闭共享库存。 */
    INVENTORY_CONFIGURE_REQUEST,

    /** 主收银将共享库存配置结果交给原请求端收口。 */
    INVENTORY_CONFIGURE_RESULT,

    /** 主收银在创建或变更桌号后广播桌台清台配置。 */
    TABLE_CLEAR_SETTINGS_CHANGED,

    /** 收银端将创建桌台请求交给主收银保存并设置清台旗帜。 */
    TABLE_CLEAR_SETTINGS_REQUEST,

    /** 收银端将会员和交接班偏好交给主收银保存并广播。 */
    MEMBER_HANDOVER_SETTING_REQUEST,

    /** 主收银保存成功后广播这组共享配置的最新全量值。 */
    MEMBER_HANDOVER_SETTING_RESULT,

    /** 领域事实带已分配的同步执行凭据。 */
    KDS_ORDER_EVENT,

    /** 领域事实带已分配的同步执行凭据。 */
    KDS_STATE_CHANGED,

    /** 主收银在商品目录成功变化后统一广播，收银端刷新本地展示。 */
    GOODS_CHANGED,

    /** 主收银在广告配置或启用状态成功变化后广播，广告屏重新读取本地数据。 */
    ADVERTISEMENT_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    DEVICE_LIST_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    DEVICE_UNBOUND,

    /** 副设备请求主收银切换本地设备身份或接入模式。 */
    DEVICE_TYPE_CHANGE_REQUEST,

    /** 领域动作产生工作版本修订号。 */
    DEVICE_TYPE_CHANGE_RESULT,

    /** 副设备请求主收银向服务端同步并刷新共享基础资料。 */
    MASTER_DATA_SYNC_REQUEST,

    /** 副设备请求主收银向服务端执行门店级全量重载。 */
    MANUAL_STORE_SYNC_REQUEST,

    /** 领域动作产生工作版本修订号。 */
    MANUAL_STORE_SYNC_RESULT,

    /** 领域动作产生工作版本修订号。 */
    ORDER_PAYMENT_RESULT,

    /** 领域事实带已分配的同步执行凭据。 */
    HANDOVER_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    ROLE_PERMISSIONS_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    MEMBER_RECHARGE_CHANGED,

    /** 领域事实带已分配的同步执行凭据。 */
    MEMBER_PROFILE_CHANGED,

    /** 副设备请求主收银认领会话 token 和租约。 */
    STAFF_LOGIN_CLAIM,

    /** 会话事实带已分配的同步执行凭据。 */
    STAFF_FORCE_LOGOUT,

    /** 会话事实带已分配的同步执行凭据。 */
    STAFF_SESSION_REMOVE,

    /** 副设备新登录后无快照或跨门店恢复时通知主收银向目标副设备重放当前有效租约。 */
    STAFF_SESSION_SYNC_REQUEST,

    /** 主/辅协调失效回退时仅发给目标副设备的当前有效租约快照。 */
    STAFF_SESSION_SNAPSHOT,

    /** 续租会话租约。 */
    STAFF_SESSION_HEARTBEAT,

    /** 重写设备注册并刷新本地在线状态。 */
    DEVICE_HEARTBEAT,

    /** 主收银为单次心跳各返回一次。 */
    DEVICE_HEARTBEAT_ACK,

    /** 收银端确认已处理完整业务消息。 */
    BUSINESS_MESSAGE_ACK,

    /**
     * valueOf is case-sensitive, so incoming text must match exactly, e.g. "DATABASE_BOOTSTRAP",
     * not lowercase.
     */
    DATABASE_BOOTSTRAP,

    BUSINESS_DATA_RESET,

    SHOP_SYNC_CREDENTIALS,

    HELD_ORDER_DELETED,

    /**
     * UNKNOWN is an ordinary constant: valueOf("UNKNOWN") returns it, but valueOf with any other
     * unlisted name throws IllegalArgumentException rather than falling back here.
     */
    UNKNOWN
}
