/*
 * Immutable view of a shop's pickup orders, screens and rules, replaced wholesale on each publish.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.annotation.JSONField

data class PickupSnapshot(
    val shopId: Long = 0,
    val orders: List<PickupOrder> = emptyList(),
    val screens: List<PickupScreenConfig> = emptyList(),
    val rules: PickupRules = PickupRules(),
    val connected: Boolean = false,
    val updatedAt: Long = 0,
    val captureId: Long = 0,
    val rulesAvailable: Boolean = false,
) {
    /**
     * Index built once at construction and kept out of JSON; a duplicate orderId keeps the last
     * order.
     */
    @get:JSONField(serialize = false, deserialize = false)
    val ordersById: Map<Long, PickupOrder> = orders.associateBy { it.orderId }
}
