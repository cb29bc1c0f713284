/*
 * Rebuilds a settlement summary from the amounts stored on an order header, falling back to the
 * summary's own value wherever a column is null. It returns the summary unchanged when the order
 * has no pay amount. Tax and additional-fee records are filtered to active rows of the same
 * department and order, then keyed by id with a name and amount pair. From these it rebuilds the
 * bill rows in a fixed order: original price, discounts, subtotal, service fee, existing fee rows,
 * newly recorded fee rows, and round-off. Totals are then derived from the recorded pay amount.
 */
package com.selvero.xyxpos.core.data.order

import java.math.BigDecimal

/**
 * 根据订单头表中持久化的金额覆盖明细推导结果。
 */
fun OrderSettlementSummary.withRecordedOrderAmounts(
    order: OrderInfoEntity,
    taxRecords: List<OrderTaxRecordEntity>,
    additionalRecords: List<OrderAdditionalRecordEntity>
): OrderSettlementSummary {
    // Without a recorded pay amount nothing is overridden, so the receiver itself is returned.
    val payAmount = order.payAmount ?: return this
    val originalAmount = order.totalAmount ?: originalAmount
    val discountedGoodsAmount = order.discountAmount ?: discountedGoodsAmount
    // The item discount is the gap between the original and discounted goods totals, floored at
    // zero: original 100 and discounted 90 gives 10, while discounted 105 gives 0.
    val itemDiscountAmount = originalAmount.subtract(discountedGoodsAmount).max(BigDecimal.ZERO)
    val orderDiscountAmount = order.discountDiffAmount ?: orderDiscountAmount
    // When goods income is not stored, it is the discounted goods total minus the order discount,
    // floored at zero; for example, 90 - 5 = 85.
    val goodsIncome = order.goodsIncome
        ?: discountedGoodsAmount.subtract(orderDiscountAmount).max(BigDecimal.ZERO)
    val serviceFeeAmount = order.serviceFee ?: serviceFeeAmount
    val additionalFeeAmount = order.additionalFee ?: additionalFeeAmount
    val taxAmount = order.taxAmount ?: taxAmount
    val eraseAmount = order.eraseAmount ?: eraseAmount

    // Only records with status true and matching dept and order ids count. Rows missing an id or
    // an amount are dropped, and for a repeated id the later record wins in toMap.
    val taxByTaxId = taxRecords
        .asSequence()
        .filter { it.deptId == order.deptId && it.orderId == order.id && it.status == true }
        .mapNotNull { record ->
            val taxId = record.taxId ?: return@mapNotNull null
            val amount = record.taxAmount ?: return@mapNotNull null
            taxId to (record.taxName.orEmpty() to amount)
        }
        .toMap()
    val additionalByAdditionalId = additionalRecords
        .asSequence()
        .filter { it.deptId == order.deptId && it.orderId == order.id && it.status == true }
        .mapNotNull { record ->
            val additionalId = record.additionalId ?: return@mapNotNull null
            val amount = record.additionalAmount ?: return@mapNotNull null
            additionalId to (record.additionalName.orEmpty() to amount)
        }
        .toMap()

    // The rows are rebuilt from scratch rather than edited. Discount rows are added only when
    // positive, and they hold the negated amount.
    val billRows = mutableListOf(
        OrderSettlementFeeLine(
            id = "original_amount",
            label = "Original Price",
            amount = originalAmount
        )
    )
    if (itemDiscountAmount.signum() > 0) {
        billRows += OrderSettlementFeeLine(
            id = "item_discount_amount",
            label = "Discount",
            amount = itemDiscountAmount.negate()
        )
    }
    if (orderDiscountAmount.signum() > 0) {
        billRows += OrderSettlementFeeLine(
            id = "discount_amount",
            label = "Discount",
            amount = orderDiscountAmount.negate()
        )
    }
    billRows += OrderSettlementFeeLine(
        id = "subtotal_amount",
        label = "Subtotal",
        amount = goodsIncome
    )
    if (serviceFeeAmount.signum() > 0) {
        billRows += OrderSettlementFeeLine(
            id = "service_fee",
            label = "Service Fee",
            amount = serviceFeeAmount
        )
    }

    // Tax and additional rows already in the summary keep their label and order but take the
    // recorded amount for the number after the first underscore, or zero when no record matches;
    // for example, "tax_7" looks up tax id 7.
    val feeRows = this.billRows
        .filter { it.id.startsWith("additional_") || it.id.startsWith("tax_") }
    feeRows.forEach { line ->
        val id = line.id.substringAfter('_').toLongOrNull()
        val amount = if (line.id.startsWith("tax_")) {
            taxByTaxId[id]?.second
        } else {
            additionalByAdditionalId[id]?.second
        }
        billRows += line.copy(amount = amount ?: BigDecimal.ZERO)
    }
    // Recorded taxes and additional fees that had no existing row get a new row, appended after
    // the existing ones.
    val feeRowIds = feeRows.map { it.id }.toSet()
    taxByTaxId.forEach { (id, value) ->
        if ("tax_$id" !in feeRowIds) {
            billRows += OrderSettlementFeeLine("tax_$id", value.first, value.second)
        }
    }
    additionalByAdditionalId.forEach { (id, value) ->
        if ("additional_$id" !in feeRowIds) {
            billRows += OrderSettlementFeeLine("additional_$id", value.first, value.second)
        }
    }
    // The round-off row is added when its amount is nonzero, or when the summary already had one,
    // so an existing zero row is kept.
    if (eraseAmount.signum() != 0 || this.billRows.any { it.id == "erase_amount" }) {
        billRows += OrderSettlementFeeLine(
            id = "erase_amount",
            label = "Round Off",
            amount = eraseAmount
        )
    }

    // amountBeforeErase is pay minus erase: pay 100 with erase 2 gives 98. The remaining amount is
    // pay minus the summary's received amount, floored at zero.
    return copy(
        originalAmount = originalAmount,
        itemDiscountAmount = itemDiscountAmount,
        orderDiscountAmount = orderDiscountAmount,
        discountAmount = itemDiscountAmount.add(orderDiscountAmount),
        discountedAmount = goodsIncome,
        serviceFeeAmount = serviceFeeAmount,
        additionalFeeAmount = additionalFeeAmount,
        taxAmount = taxAmount,
        amountBeforeErase = payAmount.subtract(eraseAmount),
        eraseAmount = eraseAmount,
        totalDueAmount = payAmount,
        remainingAmount = payAmount.subtract(receivedAmount).max(BigDecimal.ZERO),
        billRows = billRows,
        taxFeeDetails = taxByTaxId,
        additionalFeeDetails = additionalByAdditionalId
    )
}
