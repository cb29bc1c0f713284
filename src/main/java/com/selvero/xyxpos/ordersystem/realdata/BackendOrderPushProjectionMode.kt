package com.selvero.xyxpos.ordersystem.realdata

/**
 * The verification tier allowed for a backend order push projection.
 */
enum class BackendOrderPushProjectionMode {
    /** Used for INITIAL_ORDER, ADD_DISH, REFUND_DISH and VOID_ORDER events. */
    INVENTORY_REQUIRED,

    /** Used for CANCEL_PAYMENT and SETTLEMENT events. */
    FINANCIAL_ONLY,

    /** Used for UNKNOWN events, which are classified from the snapshot. */
    CLASSIFY_FROM_SNAPSHOT,
}
