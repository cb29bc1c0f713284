package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.OrderTaxRecordEntity
import com.selvero.xyxpos.core.data.order.isEffectiveForOrder
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoDetailRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import java.math.BigDecimal

// Builds the payment and amount rows of a store order and resolves the names of the orderer and the staff.

private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")

fun StoreOrderSource.usesMemberAsOrderer(): Boolean =
    this == StoreOrderSource.MOBILE_ORDERING || this == StoreOrderSource.KIOSK

fun resolveStoreOrderOrdererName(
    source: StoreOrderSource,
    memberName: String?,
    staffName: String?
): String {
    // Mobile and kiosk orders show the member; other sources show the staff name, trimmed but not
    // resolved.
    return (if (source.usesMemberAsOrderer()) memberName else staffName).orEmpty().trim()
}

fun resolveStoreOrderStaffName(rawValue: String?): String {
    val normalized = rawValue.orEmpty().trim()
    // Placeholder sources such as device or session markers have no person to show.
    if (normalized.isBlank() ||
        normalized.equals("local", ignoreCase = true) ||
        normalized.equals("remote", ignoreCase = true) ||
        normalized.startsWith("staff:", ignoreCase = true) ||
        normalized.startsWith("device_", ignoreCase = true)
    ) {
        return ""
    }

    // Employees are checked before login accounts. The first match wins, and its name, nickname
    // and username are tried in that order.
    val employee = EmployeeInfoManager.employeesForHistoryPresentation().firstOrNull { employee ->
        normalized == employee.userId.toString() ||
            normalized.equals(employee.username, ignoreCase = true)
    }
    val employeeName = employee?.name?.trim()?.takeIf { it.isNotBlank() }
        ?: employee?.nickname?.trim()?.takeIf { it.isNotBlank() }
        ?: employee?.username?.trim()?.takeIf { it.isNotBlank() }
    if (employeeName != null) return employeeName

    val account = PosStaffSession.loginStaffAccounts.firstOrNull { account ->
        normalized == account.id.toString() ||
            normalized.equals(account.jobNumber, ignoreCase = true) ||
            normalized.equals(account.name, ignoreCase = true)
    }
    account?.name?.trim()?.takeIf { it.isNotBlank() }?.let { return it }

    // A purely numeric value is an unresolved id and is not shown.
    return normalized.takeUnless { value -> value.all { it.isDigit() } }.orEmpty()
}

private fun OrderInfoEntity.buildPaymentRows(
    additionalRecords: List<OrderAdditionalRecordEntity>,
    taxRecords: List<OrderTaxRecordEntity>,
    discount: OrderSettlementDiscount,
    summary: OrderSettlementSummary?
): List<StoreOrderInfoRowUiState> {
    val total = totalAmount ?: BigDecimal.ZERO
    // With no discountAmount the line-price part of the discount is zero.
    val currentTotal = discountAmount ?: total
    // Discount from line prices (total minus discountAmount) plus the whole-order discount and the
    // coupon, floored at zero. For example, total 100, discountAmount 90, discountDiffAmount 5 and
    // coupon 3 give 18.
    val netAmount = (total.subtract(currentTotal))
        .add(discountDiffAmount ?: BigDecimal.ZERO)
        .add(couponAmount ?: BigDecimal.ZERO)
        .coerceAtLeast(BigDecimal.ZERO)
    val serviceCharge = serviceFee ?: BigDecimal.ZERO
    val additionalTotal = additionalFee ?: BigDecimal.ZERO
    val taxTotal = taxAmount ?: BigDecimal.ZERO
    // Continuing the example, 100 - 18 gives a subtotal of 82. Fees, tax and rounding are not
    // included here.
    val subtotal = total.subtract(netAmount).coerceAtLeast(BigDecimal.ZERO)
    // Summary details, when present, replace the raw records. Only records with status explicitly
    // false are dropped; a null status is kept.
    val additionalFeeDetails = summary?.additionalFeeDetails?.values
        ?: additionalRecords
            .filter { it.status != false }
            .map { (it.additionalName ?: "") to (it.additionalAmount ?: BigDecimal.ZERO) }
    val additionalRows = additionalFeeDetails
        .map { (name, amount) ->
            StoreOrderInfoDetailRowUiState(
                label = name.ifBlank { "附加费" },
                value = formatCurrency(amount),
                localizedRes = if (name.isBlank()) CoreR.string.print_extra_fee else null
            )
        }
    val taxFeeDetails = summary?.taxFeeDetails?.values
        ?: taxRecords
            .filter { it.isEffectiveForOrder(id, deptId) }
            .map { (it.taxName ?: "") to (it.taxAmount ?: BigDecimal.ZERO) }
    val taxRows = taxFeeDetails
        .map { (name, amount) ->
            StoreOrderInfoDetailRowUiState(
                label = name.ifBlank { "税费" },
                value = formatCurrency(amount),
                localizedRes = if (name.isBlank()) CoreR.string.print_tax else null
            )
        }
    val orderDiscount = (discountDiffAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
    val couponDeduction = (couponAmount ?: BigDecimal.ZERO).coerceAtLeast(BigDecimal.ZERO)
    // Whatever remains of netAmount after the order discount and coupon counts as item discount:
    // 18 - 5 - 3 = 10. The three detail rows may not add up to netAmount once any part is clamped
    // at zero.
    val itemDiscount = netAmount.subtract(orderDiscount).subtract(couponDeduction)
        .coerceAtLeast(BigDecimal.ZERO)
    val discountDetails = buildList {
        // Amounts at or below 0.000001 get no detail row, so leftovers from BigDecimal subtraction
        // stay hidden.
        if (itemDiscount > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                StoreOrderInfoDetailRowUiState(
                    label = "菜品优惠",
                    value = formatCurrency(itemDiscount.negate()),
                    localizedRes = CoreR.string.print_item_discount
                )
            )
        }
        if (orderDiscount > STORE_ORDER_AMOUNT_EPSILON) {
            val discountLabel = discount.label.orEmpty().ifBlank { "整单优惠" }
            add(
                StoreOrderInfoDetailRowUiState(
                    label = discountLabel,
                    value = formatCurrency(orderDiscount.negate()),
                    localizedRes = storeOrderDiscountDetailLabelResId(discount.type)
                )
            )
        }
        if (couponDeduction > STORE_ORDER_AMOUNT_EPSILON) {
            add(
                StoreOrderInfoDetailRowUiState(
                    label = "优惠券抵扣",
                    value = formatCurrency(couponDeduction.negate()),
                    localizedRes = R.string.pos_coupon_deduction
                )
            )
        }
    }

    val rows = mutableListOf<StoreOrderInfoRowUiState>()
    rows += fixedStoreOrderInfoRow(
        title = "菜品原价",
        titleResId = R.string.pos_ui_original_item_price,
        value = formatCurrency(total)
    )
    rows += fixedStoreOrderInfoRow(
        title = "订单优惠",
        titleResId = storeOrderDiscountSummaryLabelResId(),
        value = formatCurrency(netAmount.negate()),
        hasDetails = discountDetails.isNotEmpty(),
        details = discountDetails
    )
    rows += fixedStoreOrderInfoRow(
        title = "小计",
        titleResId = CoreR.string.print_subtotal,
        value = formatCurrency(subtotal),
    )
    // Fee and tax rows appear only when positive, while rounding appears whenever it is nonzero,
    // including negative values.
    if (serviceCharge > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow("服务费", CoreR.string.core_common_service_charge, formatCurrency(serviceCharge))
    }
    if (additionalTotal > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow(
            title = "附加费",
            titleResId = CoreR.string.print_extra_fee,
            value = formatCurrency(additionalTotal),
            hasDetails = additionalRows.isNotEmpty(),
            details = additionalRows
        )
    }
    if (taxTotal > BigDecimal.ZERO) {
        rows += fixedStoreOrderInfoRow(
            title = "税费",
            titleResId = CoreR.string.print_tax,
            value = formatCurrency(taxTotal),
            hasDetails = taxRows.isNotEmpty(),
            details = taxRows
        )
    }
    (eraseAmount ?: BigDecimal.ZERO).takeIf { it.signum() != 0 }?.let { rounding ->
        rows += fixedStoreOrderInfoRow("抹零", CoreR.string.print_rounding, formatCurrency(rounding))
    }
    // The receivable comes from resolveDisplayAmount, not from the rows above, so it is not
    // recomputed from them.
    rows += fixedStoreOrderInfoRow(
        title = "应收金额",
        titleResId = R.string.pos_store_order_amount_receivable,
        value = formatCurrency(resolveDisplayAmount()),
    )
    return rows
}

fun storeOrderDiscountSummaryLabelResId(): Int =
    R.string.pos_ui_order_discount
