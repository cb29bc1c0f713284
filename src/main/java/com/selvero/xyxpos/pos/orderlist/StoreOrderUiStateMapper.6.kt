package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoDetailRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import java.math.BigDecimal

private fun resolveStoreOrderDishTotalAmount(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    money: OrderMoneyCalculationContext
): BigDecimal {
    val goodsTotal = goodsItems.fold(BigDecimal.ZERO) { acc, item ->
        acc + OrderGoodsAmountCalculator.lineAmount(item, money = money)
    }
    val packageTotal = packageItems.fold(BigDecimal.ZERO) { acc, item ->
        val quantity = (item.quantity ?: 0).coerceAtLeast(0).toBigDecimal()
        val unitPrice = item.price ?: BigDecimal.ZERO
        // Each package line is rounded on its own before it is added, so the total is a sum of
        // rounded line amounts.
        acc + money.round(unitPrice * quantity)
    }
    return money.sum(goodsTotal, packageTotal)
}

/**
 * A null, zero or negative count shows no refund.
 */
internal fun shouldPresentStoreOrderDishRefund(refundCount: Int?): Boolean = (refundCount ?: 0) > 0

// While a dish refund is in process, the refunded count is shown as part of the quantity.
internal fun resolveStoreOrderDishDisplayQuantity(
    quantity: Int?,
    refundCount: Int?,
    hasDishRefundProcess: Boolean
): Int {
    val safeQuantity = (quantity ?: 0).coerceAtLeast(0)
    val safeRefundCount = (refundCount ?: 0).coerceAtLeast(0)
    // For example, quantity 2 and refundCount 1 show 3 during a refund process, and 2 otherwise.
    return if (hasDishRefundProcess) safeQuantity + safeRefundCount else safeQuantity
}

private fun OrderGoodsItemEntity.resolveDisplayUnitPrice(): BigDecimal =
    (
        if (this.discountStatus == true) {
            // The discount price applies only when discountStatus is true. A missing discount
            // price falls back to the list price.
            discountPrice ?: price ?: BigDecimal.ZERO
        } else {
            price ?: BigDecimal.ZERO
        }
        ) + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)

/**
 * Ignores any discount, giving the pre-discount unit price.
 */
private fun OrderGoodsItemEntity.resolveOriginalDisplayUnitPrice(): BigDecimal =
    (price ?: BigDecimal.ZERO) + (practiceAmount ?: BigDecimal.ZERO) + (ingredientAmount ?: BigDecimal.ZERO)

private fun fixedStoreOrderInfoRow(
    label: String,
    labelResId: Int,
    value: String,
    valueResId: Int? = null,
    accent: Boolean = false,
    expandable: Boolean = false,
    detailRows: List<StoreOrderInfoDetailRowUiState> = emptyList(),
    labelArguments: List<String> = emptyList(),
    labelArgumentResIds: List<Int> = emptyList(),
    valueArguments: List<String> = emptyList(),
    itemKey: String = ""
): StoreOrderInfoRowUiState = StoreOrderInfoRowUiState(
    label = label,
    value = value,
    accent = accent,
    expandable = expandable,
    detailRows = detailRows,
    labelResId = labelResId,
    labelArguments = labelArguments,
    labelArgumentResIds = labelArgumentResIds,
    valueResId = valueResId,
    valueArguments = valueArguments,
    itemKey = itemKey
)
