package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.util.OrderUtil

/** Loads the goods items of one order for the store order detail. */
internal suspend fun loadGoodsItems(orderId: Long): List<OrderGoodsItemEntity> =
    OrderUtil.loadOrderGoodsItems(orderId)

/** Loads the package items of one order for the store order detail. */
internal suspend fun loadPackageItems(orderId: Long): List<OrderPackageItemEntity> =
    OrderUtil.loadOrderPackageItems(orderId)

/** Loads the payment history lines of one order for the store order detail. */
internal suspend fun loadPaymentHistory(orderId: Long): List<OrderPaymentHistoryLine> =
    OrderUtil.loadPaymentHistoryLines(orderId)

/** Loads the settlement discount of one order for the store order detail. */
internal suspend fun loadDiscount(orderId: Long): OrderSettlementDiscount =
    OrderUtil.loadOrderDiscount(orderId)
