/*
 * Pairs the orders loaded for one settlement with the payment rows fetched for those orders' ids.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity

internal data class DailySettlementOrderCandidateSnapshot(
    val orders: List<OrderInfoEntity>,
    val payments: List<OrderPaymentEntity>
)
