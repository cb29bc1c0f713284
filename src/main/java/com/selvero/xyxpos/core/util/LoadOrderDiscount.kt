/*
 * Unlike its sibling loaders, this calls OrderUtil.refreshOrderDiscountCacheFromDatabase rather
 * than the repository.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount

fun loadOrderDiscount(orderId: Long): OrderSettlementDiscount =
    OrderUtil.refreshOrderDiscountCacheFromDatabase(orderId)
