/*
 * Extension rules that map a document type to layout choices and to the amounts, quantities and
 * reason printed on it. Refunds and cancels count as meal-return documents and follow separate
 * paths.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import java.math.BigDecimal

internal fun PrinterDocumentType.usesCustomerSummaryLayout(): Boolean {
    return this == PrinterDocumentType.CUSTOMER
}

internal fun PrinterDocumentType.isMealReturnDocument(): Boolean {
    return this == PrinterDocumentType.REFUND || this == PrinterDocumentType.CANCEL
}

internal fun PrinterDocumentType.usesConfiguredReceiptName(): Boolean {
    return this == PrinterDocumentType.BILL
}

internal fun PrinterDocumentType.resolvePrintedPaidAmount(
    storedActualAmount: BigDecimal?,
    paymentAmounts: List<BigDecimal>,
    confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
): BigDecimal? {
    // Non-return documents prefer recorded payments; for example, payments 50 and 20 with change 5
    // print 65.
    if (!isMealReturnDocument() && paymentAmounts.isNotEmpty()) {
        // 已付金额 = 收款合计减去已确认找零，不低于零。
        return paymentAmounts.sumOf { it }
            .subtract(confirmedChangeAmount)
            .max(BigDecimal.ZERO)
    }
    // A stored amount is used next, but for return documents only when it is positive.
    storedActualAmount
        ?.takeIf { amount -> !isMealReturnDocument() || amount > BigDecimal.ZERO }
        ?.let { amount -> return amount.max(BigDecimal.ZERO) }

    // Return documents sum only negative payments and flip the sign: -30 and 10 print 30, and no
    // negatives print 0.
    if (isMealReturnDocument()) {
        return paymentAmounts
            .filter { it < BigDecimal.ZERO }
            .sumOf { it }
            .negate()
    }

    // Reached only with no payments and no stored amount, so the result is zero.
    return paymentAmounts
        .sumOf { it }
        .subtract(confirmedChangeAmount)
        .max(BigDecimal.ZERO)
}

/**
 * 退菜小票打印 active 数量（为空时按 0，且不低于 0）；priorRefundQuantity 不参与计算。
 */
internal fun resolveMealReturnPrintQuantity(
    activeQuantity: Int?,
    priorRefundQuantity: Int?,
): Int {
    return (activeQuantity ?: 0).coerceAtLeast(0)
}

/**
 * 优先使用订单已保存的正数找零；否则回退到退款流水找零合计，合计不为正时返回 null。
 */
internal fun resolveMealReturnChangeAmount(
    storedChangeAmount: BigDecimal?,
    refundedPaymentChangeAmounts: List<BigDecimal>,
): BigDecimal? {
    storedChangeAmount
        ?.takeIf { it > BigDecimal.ZERO }
        ?.let { return it }
    // Example: changes 2 and -2 sum to 0, so null is returned.
    return refundedPaymentChangeAmounts.sumOf { it }.takeIf { it.signum() > 0 }
}

/**
 * 仅退款、取消、厨房取消单据有原因。退菜单据优先取第一条非空的退款流水原因，
 * 否则取 reason 去除首尾空白后的非空值。
 */
internal fun PrinterDocumentType.resolveCancellationReason(
    reason: String?,
    refundPaymentReasons: List<String> = emptyList(),
): String? {
    if (
        this != PrinterDocumentType.REFUND &&
        this != PrinterDocumentType.CANCEL &&
        this != PrinterDocumentType.KITCHEN_CANCEL
    ) {
        return null
    }

    // KITCHEN_CANCEL is not a meal-return document, so it skips payment reasons and uses only
    // reason.
    if (isMealReturnDocument()) {
        val paymentReason = refundPaymentReasons.asSequence()
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotBlank() }
        paymentReason?.let { return it }
    }

    return reason?.trim()
        ?.takeIf { it.isNotBlank() }
}
