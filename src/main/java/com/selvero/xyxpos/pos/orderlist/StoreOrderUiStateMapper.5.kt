package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderItemOptionDisplayFormatter
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.order.getRefundOperationCount
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundPaymentLineUiState
import java.math.BigDecimal
import java.util.Locale

/**
 * Amounts within this margin of zero count as zero, so tiny leftovers from BigDecimal arithmetic
 * never make a payment look refundable.
 */
private val STORE_ORDER_AMOUNT_EPSILON: BigDecimal = BigDecimal("0.000001")

fun buildStoreOrderRefundDialogUiState(
    paymentHistory: List<OrderPaymentHistoryLine>
): StoreOrderRefundDialogUiState {
    // Collects the ids of payments that already have a refund line pointing at them, so those
    // payments are left out of the dialog.
    val refundedPaymentIds = paymentHistory
        .asSequence()
        .filter(::isPositiveRefundPaymentLine)
        .mapNotNull { it.refundForPaymentId }
        .toSet()
    // A payment is offered only if it is not flagged refunded, is above the margin, and no refund
    // line targets it.
    val availablePayments = paymentHistory.filter { line ->
        !line.refunded &&
            line.signedAmount.compareTo(STORE_ORDER_AMOUNT_EPSILON) > 0 &&
            line.paymentId !in refundedPaymentIds
    }
    // Refundable is the paid amount minus confirmed change, floored at zero. For example, 100 paid
    // with 20 change gives 80, and 10 paid with 15 change gives 0. If two lines share a paymentId,
    // the map keeps the last one.
    val refundableAmounts = availablePayments.associate { line ->
        val refundableAmount = line.signedAmount.subtract(line.confirmedChangeAmount)
        line.paymentId to refundableAmount.max(BigDecimal.ZERO)
    }
    return StoreOrderRefundDialogUiState(
        maxRefundText = formatCurrency(refundableAmounts.values.fold(BigDecimal.ZERO, BigDecimal::add)),
        payments = availablePayments.map { line ->
            val paymentLabel = toStoreOrderPaymentLabel(line, includeRefund = false)
            StoreOrderRefundPaymentLineUiState(
                label = paymentLabel.text,
                amountText = formatCurrency(requireNotNull(refundableAmounts[line.paymentId])),
                labelResId = paymentLabel.resId,
                paymentType = line.paymentType
            )
        }
    )
}

/**
 * Void lines never count. A non-void line counts if its signed amount is below the margin, which
 * includes zero. It also counts if its type starts with REFUND in any case and its raw amount is
 * below the margin; a null raw amount does not count.
 */
private fun isPositiveRefundPaymentLine(line: OrderPaymentHistoryLine): Boolean {
    if (line.isVoid != 0) return false
    if (line.signedAmount.compareTo(STORE_ORDER_AMOUNT_EPSILON) < 0) return true
    val rawAmount = line.rawAmount ?: return false
    return line.paymentType.uppercase(Locale.ROOT).startsWith("REFUND") &&
        rawAmount.compareTo(STORE_ORDER_AMOUNT_EPSILON) < 0
}

private fun buildDishUiStateList(
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    approvalStatusesByDetailId: Map<Long, String>,
    approvalReasonsByDetailId: Map<Long, String>
): List<StoreOrderDishLineUiState> {
    // An order with no goods and no packages shows one placeholder row whose key is "empty".
    if (goodsItems.isEmpty() && packageItems.isEmpty()) {
        return listOf(
            StoreOrderDishLineUiState(
                name = "暂无菜品",
                qtyText = "x0",
                amountText = formatCurrency(BigDecimal.ZERO),
                stableKey = "empty",
                nameResId = com.selvero.xyxpos.core.R.string.core_common_no_items
            )
        )
    }
    // Each item can yield an active line, a refunded line, or both.
    val goodsLines = goodsItems.flatMap { item ->
        val refundCount = item.getRefundOperationCount()
        val hasRefund = shouldPresentStoreOrderDishRefund(refundCount)
        buildList {
            // The active line is dropped only when a refund is shown and nothing remains to
            // operate on.
            if (!hasRefund || item.getOperationCount() > 0) {
                add(item to false)
            }
            if (hasRefund) {
                add(item.copy(refundCount = item.refundCount) to true)
            }
        }.map { (operationItem, isRefund) ->
            val quantity = if (hasRefund) {
                operationItem.getOperationCount()
            } else {
                resolveStoreOrderDishDisplayQuantity(
                    quantity = item.getOperationCount(),
                    refundCount = refundCount,
                    hasDishRefundProcess = false
                )
            }
            val lineAmount = OrderGoodsAmountCalculator.lineAmount(operationItem, quantity)
            val originalAmount = OrderGoodsAmountCalculator.originalLineAmount(operationItem, quantity)
            // Each option is a fallback template, its value and a resource id. The three parts are
            // split into parallel lists below, so their order must stay aligned.
            val optionLines = buildList {
                if (!item.specName.isNullOrBlank()) {
                    add(Triple("规格：{0}", item.specName, com.selvero.xyxpos.core.R.string.print_variant_format))
                }
                OrderItemOptionDisplayFormatter.practiceText(item.practiceItems)?.let { practiceText ->
                    add(Triple("做法：{0}", practiceText, com.selvero.xyxpos.core.R.string.core_common_preparation_format))
                }
                OrderItemOptionDisplayFormatter.ingredientText(item.ingredientItems)?.let { ingredientText ->
                    add(Triple("加料：{0}", ingredientText, com.selvero.xyxpos.core.R.string.core_common_extras_format))
                }
                if (!item.remark.isNullOrBlank()) {
                    add(Triple("备注：{0}", item.remark, com.selvero.xyxpos.core.R.string.print_note_format))
                }
            }
            // The "active" or "returned" suffix keeps the two lines of one item from sharing a
            // key. A null id gives an empty key.
            StoreOrderDishLineUiState(
                name = item.name.orEmpty().ifBlank { "未命名菜品" },
                qtyText = OrderGoodsAmountCalculator.quantityText(operationItem, quantity),
                amountText = formatCurrency(lineAmount),
                optionLines = optionLines.map { it.first },
                refundText = if (isRefund) "已退菜" else null,
                optionValues = optionLines.map { it.second },
                optionResIds = optionLines.map { it.third },
                stableKey = item.id?.let { id ->
                    "goods:$id:${if (isRefund) "returned" else "active"}"
                }.orEmpty(),
                originalAmountText = if (originalAmount > lineAmount) {
                    formatCurrency(originalAmount)
                } else {
                    null
                },
                nameResId = if (item.name.isNullOrBlank()) {
                    com.selvero.xyxpos.core.R.string.core_common_unnamed_item
                } else {
                    null
                },
                refundResId = if (isRefund) com.selvero.xyxpos.pos.R.string.pos_order_dish_refunded else null,
                approvalStatus = OrderApprovalStatus.fromValue(item.detailId?.let(approvalStatusesByDetailId::get)),
                approvalReason = item.detailId?.let(approvalReasonsByDetailId::get)
            )
        }
    }

    val packageLines = packageItems.flatMap { pkg ->
        val refundCount = (pkg.refundCount ?: 0).coerceAtLeast(0)
        val hasRefund = shouldPresentStoreOrderDishRefund(refundCount)
        buildList {
            if (hasRefund) {
                // When a refund is shown, the active line appears only if quantity is above zero.
                if ((pkg.quantity ?: 0) > 0) {
                    add(pkg to false)
                }
            } else {
                add(pkg to false)
            }
            if (hasRefund) {
                add(pkg.copy(refundCount = refundCount) to true)
            }
        }.map { (operationPkg, isRefund) ->
            val quantity = if (hasRefund) {
                (operationPkg.quantity ?: 0).coerceAtLeast(0)
            } else {
                resolveStoreOrderDishDisplayQuantity(
                    quantity = pkg.quantity,
                    refundCount = refundCount,
                    hasDishRefundProcess = false
                )
            }
            val optionLines = buildList {
                // The combo marker has no value and is always the first option line.
                add(Triple("套餐", null, com.selvero.xyxpos.core.R.string.core_common_combo))
                OrderItemOptionDisplayFormatter.packageContentText(pkg.items)?.let { contentText ->
                    add(Triple("内容：{0}", contentText, com.selvero.xyxpos.core.R.string.core_common_contents_format))
                }
                if (!pkg.remark.isNullOrBlank()) {
                    add(Triple("备注：{0}", pkg.remark, com.selvero.xyxpos.core.R.string.print_note_format))
                }
            }
            StoreOrderDishLineUiState(
                name = pkg.name.orEmpty().ifBlank { "未命名套餐" },
                qtyText = "x$quantity",
                amountText = formatCurrency((pkg.price ?: BigDecimal.ZERO) * BigDecimal.valueOf(quantity.toLong())),
                optionLines = optionLines.map { it.first },
                refundText = if (isRefund) "已退菜" else null,
                optionValues = optionLines.map { it.second },
                optionResIds = optionLines.map { it.third },
                stableKey = pkg.id?.let { id ->
                    "package:$id:${if (isRefund) "returned" else "active"}"
                }.orEmpty(),
                nameResId = if (pkg.name.isNullOrBlank()) {
                    com.selvero.xyxpos.core.R.string.core_ui_unnamed_combo
                } else {
                    null
                },
                refundResId = if (isRefund) com.selvero.xyxpos.pos.R.string.pos_order_dish_refunded else null,
                approvalStatus = OrderApprovalStatus.fromValue(pkg.detailId?.let(approvalStatusesByDetailId::get)),
                approvalReason = pkg.detailId?.let(approvalReasonsByDetailId::get)
            )
        }
    }

    // Goods lines are always listed before package lines.
    return goodsLines + packageLines
}
