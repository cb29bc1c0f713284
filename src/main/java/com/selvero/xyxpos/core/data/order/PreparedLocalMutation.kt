/*
 * Carries a local mutation's SQL row plan, requests, typed result and side-effect details.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray

/**
 * Defaults mark the payment basis as affected and leave everything else empty, false or null.
 */
data class PreparedLocalMutation<T>(
    val rows: MutationSqlPlan,
    val requests: JSONArray,
    val value: T,
    val affectsPaymentBasis: Boolean = true,
    val affectedOrderIds: Set<Long> = emptySet(),
    val deskPublications: JSONArray = JSONArray(),
    val inventoryChanged: Boolean = false,
    val committedOrderSnapshot: OrderSyncBundle? = null,
    val diningQueueTicketId: String? = null
)
