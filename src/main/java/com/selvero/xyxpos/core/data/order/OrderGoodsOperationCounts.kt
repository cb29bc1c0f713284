package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/*
 * Function forms of the operation-count and discounted-amount properties, for callers that take
 * them as functions or function references. Each returns exactly what its property does.
 */

fun OrderGoodsItemEntity.getOperationCount(): Int = operationCount

fun OrderGoodsItemEntity.getMealedOperationCount(): Int = mealedOperationCount

fun OrderGoodsItemEntity.getRefundOperationCount(): Int = refundOperationCount

fun getDiscountedGoodsAmount(summary: OrderSettlementSummary): BigDecimal = summary.discountedGoodsAmount
