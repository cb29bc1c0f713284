/*
 * Wraps a source snapshot together with the work items derived from it. Every other property is a
 * getter with no backing field that reads straight through to source, so the order, batch,
 * desk-name, hold, payment and scan-rule views always match the wrapped snapshot.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot

data class KdsPreparedSnapshot(
    val source: KdsSourceSnapshot,
    val items: List<KdsWorkItem>
) {
    val orders: List<OrderInfoEntity> get() = source.orders
    val batches: List<OrderInfoDetailEntity> get() = source.batches
    val deskNamesByOrderId: Map<Long, String> get() = source.deskNamesByOrderId
    val heldOrderIds: Set<Long> get() = source.heldOrderIds
    val paymentStatusesByOrderId: Map<Long, OrderAggregatePaymentStatus> get() = source.paymentStatusesByOrderId
    val scanOrderRules: List<ShopScanConfigEntity> get() = source.scanOrderRules
}
