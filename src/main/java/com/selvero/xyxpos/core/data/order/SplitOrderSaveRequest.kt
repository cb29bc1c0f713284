/*
 * Carries an optional order id, the goods and package items, and a retain-primary flag.
 */
package com.selvero.xyxpos.core.data.order

data class SplitOrderSaveRequest(
    val orderId: Long?,
    val items: List<OrderGoodsItemEntity>,
    val packageItems: List<OrderPackageItemEntity> = emptyList(),
    val retainPrimaryOrder: Boolean = false,
)
