/*
 * Bundles the raw data the KDS reads together: orders, their batches, goods and package items, and
 * scan-order rules. It also holds per-order lookups keyed by order ID for desk name, hold status
 * and payment status.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity

/**
 * Every field defaults to empty, so a no-argument instance means nothing is loaded.
 */
data class KdsSourceSnapshot(
    val orders: List<OrderInfoEntity> = emptyList(),
    val batches: List<OrderInfoDetailEntity> = emptyList(),
    val goodsItems: List<OrderGoodsItemEntity> = emptyList(),
    val packageItems: List<OrderPackageItemEntity> = emptyList(),
    val deskNamesByOrderId: Map<Long, String> = emptyMap(),
    val heldOrderIds: Set<Long> = emptySet(),
    val paymentStatusesByOrderId: Map<Long, OrderAggregatePaymentStatus> = emptyMap(),
    val scanOrderRules: List<ShopScanConfigEntity> = emptyList()
)
