/*
 * Three inventory check outcomes: sufficient, insufficient, or not yet verified.
 */
package com.selvero.xyxpos.pos.bean.order

enum class OrderApproveInventoryStatus {
    SUFFICIENT,
    INSUFFICIENT,
    UNVERIFIED
}
