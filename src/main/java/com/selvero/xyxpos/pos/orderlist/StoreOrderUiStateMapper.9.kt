package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import java.math.BigDecimal
import java.util.Locale

fun storeOrderDiscountDetailLabelResId(type: OrderSettlementDiscountType): Int {
    return when (type) {
        // NONE shares the generic discount label; only FREE differs.
        OrderSettlementDiscountType.FREE -> com.selvero.xyxpos.core.R.string.core_ui_complimentary_order
        OrderSettlementDiscountType.PERCENTAGE,
        OrderSettlementDiscountType.FIXED_AMOUNT,
        OrderSettlementDiscountType.NONE -> com.selvero.xyxpos.core.R.string.print_order_discount
    }
}

fun buildPaidRows(
    paymentHistory: List<OrderPaymentHistoryLine>,
    netReceivedAmount: BigDecimal,
    amountDue: BigDecimal
): List<StoreOrderInfoRowUiState> {
    // Empty history yields no rows at all, not even the net received summary.
    if (paymentHistory.isEmpty()) {
        return emptyList()
    }
    val rows = buildList {
        paymentHistory.forEachIndexed { index, line ->
            val label = line.toStoreOrderPaymentLabel()
            // A charge and its refund can share a paymentId, so refunded is part of the key to
            // keep row keys distinct. Lines without an id fall back to index plus line fields.
            add(
                StoreOrderInfoRowUiState(
                    key = line.paymentId?.let { "payment:$it:${line.refunded}" }
                        ?: "payment_fallback:$index:${line.targetPaymentId}:${line.occurredAt}:${line.paymentType}:${line.signedAmount.stripTrailingZeros().toPlainString()}:${line.refunded}",
                    label = label.text,
                    labelResId = label.resId,
                    args = label.arguments,
                    argResIds = label.argumentResIds,
                    value = formatCurrency(line.signedAmount)
                )
            )
        }
        // Change counts only on non-refunded lines. This must match
        // resolveStoreOrderNetReceivedAmount, or the change row and the net row disagree.
        val confirmedChangeAmount = paymentHistory
            .filterNot { it.refunded }
            .fold(BigDecimal.ZERO) { total, line -> total.add(line.confirmedChangeAmount) }
        if (confirmedChangeAmount.signum() > 0) {
            add(
                fixedStoreOrderInfoRow(
                    key = "summary:confirmed_change",
                    label = "找零",
                    labelResId = com.selvero.xyxpos.core.R.string.print_change,
                    value = formatCurrency(confirmedChangeAmount)
                )
            )
        }
        add(
            fixedStoreOrderInfoRow(
                key = "summary:net_received",
                label = "实收金额",
                labelResId = R.string.pos_amount_actually_received,
                value = formatCurrency(netReceivedAmount)
            )
        )
        val remainingReceivable = amountDue
            .subtract(netReceivedAmount)
            .coerceAtLeast(BigDecimal.ZERO)
        // Both must exceed epsilon. Example: due 100 and net 60 shows 40. Net 0 shows no row, and
        // net 120 is coerced to 0, so no row either.
        if (remainingReceivable > STORE_ORDER_AMOUNT_EPSILON && netReceivedAmount > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                fixedStoreOrderInfoRow(
                    key = "summary:remaining_receivable",
                    label = "剩余待收",
                    labelResId = R.string.pos_store_order_remaining_receivable,
                    value = formatCurrency(remainingReceivable)
                )
            )
        }
    }
    return rows
}

private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")
private val STORE_ORDER_MEMBER_PAYMENT_TYPES = setOf("MEMBER_PAY", "MEMBER_BALANCE", "MEMBER", "BALANCE")
private val STORE_ORDER_CARD_PAYMENT_TYPES = setOf("CARD", "BANK_CARD", "CREDIT_CARD", "DEBIT_CARD")

private fun OrderPaymentHistoryLine.toStoreOrderPaymentLabel(includeRefund: Boolean = true): StoreOrderPaymentLabel {
    // Locale.ROOT keeps matching independent of the device language.
    val normalizedPaymentType = paymentType.trim().uppercase(Locale.ROOT)
    val base = when {
        normalizedPaymentType == "CASH" -> StoreOrderPaymentLabel(
            text = "现金",
            resId = R.string.pos_cash
        )
        normalizedPaymentType in STORE_ORDER_MEMBER_PAYMENT_TYPES -> StoreOrderPaymentLabel(
            "会员余额",
            resId = R.string.pos_store_order_member_balance
        )
        normalizedPaymentType in STORE_ORDER_CARD_PAYMENT_TYPES -> StoreOrderPaymentLabel(
            "银行卡",
            resId = R.string.pos_card
        )
        // QRIS matches by substring, so any type containing it lands here once the exact sets
        // above miss.
        normalizedPaymentType.contains("QRIS") -> StoreOrderPaymentLabel(
            text = "QRIS",
            resId = R.string.pos_qris_payment
        )
        // The display name is used only when it adds something over the raw code. Otherwise
        // "BANK_TRANSFER" becomes "Bank transfer".
        paymentTypeName.isNotBlank() && !paymentTypeName.equals(paymentType, ignoreCase = true) -> StoreOrderPaymentLabel(
            text = paymentTypeName
        )
        else -> StoreOrderPaymentLabel(
            text = paymentType.replace('_', ' ')
                .lowercase(Locale.ROOT)
                .replaceFirstChar { char -> char.titlecase(Locale.getDefault()) }
        )
    }
    return if (refunded && includeRefund) {
        if (normalizedPaymentType == "CASH") {
            StoreOrderPaymentLabel(
                text = "现金退款",
                resId = R.string.pos_cash_refund
            )
        } else {
            StoreOrderPaymentLabel(
                text = "退款${base.text}",
                resId = R.string.pos_refund_format,
                arguments = listOf(base.text),
                argumentResIds = listOf(base.resId)
            )
        }
    } else {
        base
    }
}

fun resolveStoreOrderNetReceivedAmount(
    paymentHistory: List<OrderPaymentHistoryLine>
): BigDecimal {
    val paidAmount = paymentHistory.fold(BigDecimal.ZERO) { total, line ->
        total.add(line.signedAmount)
    }
    val confirmedChangeAmount = paymentHistory
        .filterNot { it.refunded }
        .fold(BigDecimal.ZERO) { total, line ->
            total.add(line.confirmedChangeAmount)
        }
    // Net is every signed amount minus change on non-refunded lines. Example: +100 cash with 20
    // change plus a -30 refund gives 100 - 30 - 20 = 50.
    return paidAmount.subtract(confirmedChangeAmount)
}

private fun resolveStoreOrderPlacementOperatorResId(
    operatorName: String,
    orderSource: String
): Int? {
    val isSelfService = resolveStoreOrderSourceResId(orderSource) ==
        com.selvero.xyxpos.core.R.string.core_common_self_order_kiosk
    // Guest applies to guest checkout, or to a kiosk order with no operator. Null means the name
    // is shown as-is.
    return if (isStoreOrderGuestCheckout(operatorName) || (isSelfService && operatorName.isBlank())) {
        R.string.pos_store_order_guest
    } else if (operatorName.isBlank()) {
        R.string.pos_order_batch_operator_unknown
    } else {
        null
    }
}
