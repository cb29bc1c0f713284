/*
 * Exposes each item's quantity, mealedCount and refundCount as operation counts via
 * OrderGoodsQuantity, sharing its weighed-dish rule; the JVM class name is fixed.
 */
@file:JvmName("OrderGoodsQuantityKt")

package com.selvero.xyxpos.core.data.order

val OrderGoodsItemEntity.operationCount: Int
    get() = OrderGoodsQuantity.operationCount(quantity, weightDishes)

val OrderGoodsItemEntity.mealedOperationCount: Int
    get() = OrderGoodsQuantity.operationCount(mealedCount, weightDishes)

val OrderGoodsItemEntity.refundOperationCount: Int
    get() = OrderGoodsQuantity.operationCount(refundCount, weightDishes)
