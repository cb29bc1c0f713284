package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderPaymentTimeline
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderLogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.core.R as CoreR

fun OrderInfoEntity.buildStoreOrderLogs(
    approvalDetails: List<OrderInfoDetailEntity>,
    memberName: String,
    paymentHistory: List<OrderPaymentHistoryLine>,
    processRows: List<OrderProcessEntity>,
    deskRecord: DeskRecordEntity?,
    processDishSummaries: Map<Long, String>,
    resolvedTitle: String
): List<StoreOrderLogUiState> {
    val entries = mutableListOf<Pair<String, StoreOrderLogUiState>>()
    // Process types that are present, used to skip the created and settled entries when a matching
    // process row already exists. Unknown type strings map to null and are not included.
    val hasProcessTypes = processRows.mapNotNull { processRow -> toOrderProcessType(processRow.processType) }.toSet()
    val hasRefundLine = paymentHistory.any { it.refunded }
    val orderAuditTableName = resolveOriginalStoreOrderTableName(processRows, resolvedTitle)
    // Shows "--" when there is no desk record, no diner number, or the number renders blank.
    val orderAuditDinerText = deskRecord?.dinerNumber?.toString().orEmpty().ifBlank { "--" }
    val orderAuditAmountText = formatCurrency(resolveDisplayAmount())
    val orderAuditPaymentTimeline = OrderPaymentTimeline(paymentHistory)

    // When any payment line is a refund, REFUND process rows are dropped so that the refund is
    // shown once, from the payment history loop below.
    processRows
        .collapseDuplicateOpenTableProcesses()
        .filterNot { processRow ->
            hasRefundLine && toOrderProcessType(processRow.processType) == OrderProcessType.REFUND
        }.forEach { processRow ->
            val createdAt = processRow.createTime.orEmpty()
            val processType = toOrderProcessType(processRow.processType)
            val rawProcessDescription = processRow.description.orEmpty().trim()
            val operationLabel = resolveStoreOrderOperationLabel(
                processType = processType,
                description = rawProcessDescription
            )
            val processDescription = resolveStoreOrderProcessDescription(
                processType = processType,
                rawDescription = rawProcessDescription,
                operatorText = operationLabel,
                sourceDeskName = processRow.sourceDeskName,
                targetDeskName = processRow.targetDeskName
            )
            val text = processDescription.text
            val resId = processDescription.resId
            val arguments = processDescription.arguments
            val orderAuditProcessItemSummary =
                processDishSummaries[processRow.id].orEmpty()
            // The row's own amount takes precedence over the order's display amount.
            val orderAuditOrderAmountText =
                processRow.orderAmount?.let(::formatCurrency) ?: orderAuditAmountText
            // This is the net amount received as of this row's time. It shows "--" when the
            // timeline returns null for that time.
            val orderAuditNetReceivedText =
                orderAuditPaymentTimeline.netReceivedAt(createdAt)?.let(::formatCurrency) ?: "--"
            var orderAuditContent = resolveStoreOrderProcessAuditContent(
                processType = processType,
                description = text,
                descriptionResId = resId,
                descriptionArguments = arguments,
                orderAuditTableName = orderAuditTableName,
                orderAuditDinerText = orderAuditDinerText,
                orderAuditProcessItemSummary = orderAuditProcessItemSummary,
                orderAuditOrderAmountText = orderAuditOrderAmountText,
                orderAuditNetReceivedText = orderAuditNetReceivedText
            )
            if (processType == OrderProcessType.RETURN_FOOD) {
                orderAuditContent = processRow.withReturnReason(orderAuditContent)
            }
            val operationSource = processRow.operationSource
            // operatorName is used when it is non-blank, otherwise createBy, which may itself be
            // null or blank.
            val processOperatorRaw = processRow.operatorName?.takeIf(String::isNotBlank) ?: processRow.createBy
            var autoLabelOperator = resolveStoreOrderProcessOperator(
                processType = processType,
                fallbackOperator = processOperatorRaw,
                operationSource = operationSource,
                memberName = memberName
            )
            // Automatic table clearing without a real operator is attributed to the system.
            if (
                autoLabelOperator.isBlank() &&
                (processOperatorRaw.isNullOrBlank() ||
                    processOperatorRaw.equals("local", ignoreCase = true) ||
                    processOperatorRaw.equals("remote", ignoreCase = true)) &&
                processType == OrderProcessType.CANCEL_TABLE &&
                rawProcessDescription in STORE_ORDER_AUTOMATIC_CLEAR_DESCRIPTIONS
            ) {
                autoLabelOperator = "SYSTEM_AUTO"
            }
            entries += createdAt to StoreOrderLogUiState(
                time = formatDateTimeText(createdAt),
                operator = autoLabelOperator,
                details = orderAuditContent.text,
                stableKey = "process_${processRow.id}",
                operatorResId = if (processType == OrderProcessType.PLACE_ORDER) {
                    // Placement rows resolve the operator resource from the operation source as
                    // well as the operator label.
                    resolveStoreOrderPlacementOperatorResId(autoLabelOperator, operationSource)
                } else {
                    autoLabelOperator.storeOrderLogOperatorResId()
                },
                sourceResId = resolveStoreOrderSourceResId(operationSource),
                statusLabelText = operationLabel,
                statusLabelResId = resolveStoreOrderOperationLabelResId(processType, rawProcessDescription),
                detailResId = orderAuditContent.resId,
                detailArgs = orderAuditContent.arguments
            )
        }

    paymentHistory.forEach { paymentLine ->
        val paymentLabel = paymentLine.toStoreOrderPaymentLabel(includeRefund = false)
        val timeText = paymentLine.occurredAt
        val operator = paymentLine.operatorName
        // A payment line with a blank source is attributed to the order's source.
        val source = paymentLine.source.ifBlank { this.orderSource }
        val autoLabelOperator = resolveStoreOrderEventOperator(
            operator = operator,
            source = source,
            memberName = memberName
        )
        // Refund lines prefer their own reason and fall back to the order's visible reason. Other
        // lines prefer the order's reason. The remark is displayed only for refunds.
        val remark = if (paymentLine.refunded) {
            paymentLine.reason.ifBlank { this.reason.toVisibleStoreOrderReason().orEmpty() }
        } else {
            this.reason.toVisibleStoreOrderReason().orEmpty().ifBlank { paymentLine.reason }
        }
        val detailResId = if (paymentLine.refunded && remark.isNotBlank()) {
            R.string.pos_store_order_refund_log_format
        } else {
            R.string.pos_store_order_payment_log_format
        }
        // detailParts and detailArgResIds are index-aligned and must stay the same length. Only
        // the payment label has a resource id, while the amount and remark slots hold null.
        val detailParts = buildList {
            add(paymentLabel.text)
            // The amount is shown unsigned, and whether the line is a refund is carried by the
            // status label.
            add(formatCurrency(paymentLine.signedAmount.abs()))
            if (paymentLine.refunded && remark.isNotBlank()) {
                add(remark)
            }
        }
        // The key falls back from paymentId to targetPaymentId to the time. It ends with the
        // refunded flag so that a payment and its refund sharing an id still get distinct keys.
        entries += timeText to StoreOrderLogUiState(
            time = formatDateTimeText(timeText),
            operator = autoLabelOperator,
            details = detailParts.joinToString(" · "),
            stableKey = "payment_${paymentLine.paymentId ?: paymentLine.targetPaymentId ?: timeText}_${paymentLine.refunded}",
            operatorResId = autoLabelOperator.storeOrderLogOperatorResId(),
            sourceResId = resolveStoreOrderSourceResId(source),
            statusLabelText = "",
            statusLabelResId = if (paymentLine.refunded) {
                R.string.pos_refund
            } else {
                R.string.pos_collection
            },
            detailResId = detailResId,
            detailArgs = detailParts,
            detailArgResIds = buildList {
                add(paymentLabel.resId)
                add(null)
                if (paymentLine.refunded && remark.isNotBlank()) {
                    add(null)
                }
            }
        )
    }

    // A creation entry is built from the order's own createTime only when no PLACE_ORDER row
    // exists. A null or blank time adds nothing. The fixed key "created" is enough because at most
    // one such entry is added.
    this.createTime
        ?.takeIf { createdAt -> createdAt.isNotBlank() && OrderProcessType.PLACE_ORDER !in hasProcessTypes }
        ?.let { createdAt ->
            val createdActorName = this.createBy
            val autoLabelOperator = resolveStoreOrderEventOperator(
                operator = createdActorName,
                source = this.orderSource,
                memberName = memberName
            )
            entries += createdAt to StoreOrderLogUiState(
                time = formatDateTimeText(createdAt),
                operator = autoLabelOperator,
                details = "",
                stableKey = "created",
                operatorResId = resolveStoreOrderPlacementOperatorResId(autoLabelOperator, this.orderSource),
                sourceResId = resolveStoreOrderSourceResId(this.orderSource),
                statusLabelText = "",
                statusLabelResId = CoreR.string.core_common_order_created,
                detailResId = CoreR.string.core_common_order_created_format,
                detailArgs = listOf(resolvedTitle)
            )
        }

    // A settlement entry is added only when settleTime is set and no SETTLE process row exists,
    // following the same rule as the creation entry.
    this.settleTime
        ?.takeIf { settleTime -> settleTime.isNotBlank() && OrderProcessType.SETTLE !in hasProcessTypes }
        ?.let { settleTime ->
            val isPayment = resolveStoreOrderStatus() == StoreOrderStatus.PAY
            // The settling actor comes from the last non-refund payment line. With no such line
            // the operator is null and the source falls back to orderSource.
            val settlePaymentLine = paymentHistory.lastOrNull { !it.refunded }
            val settleActorName = settlePaymentLine?.operatorName
            val settleSource = settlePaymentLine?.source?.takeIf { it.isNotBlank() }
                ?: this.orderSource
            val autoLabelOperator = resolveStoreOrderEventOperator(
                operator = settleActorName,
                source = settleSource,
                memberName = memberName
            )
            entries += settleTime to StoreOrderLogUiState(
                time = formatDateTimeText(settleTime),
                operator = autoLabelOperator,
                details = "",
                stableKey = "settled",
                operatorResId = autoLabelOperator.storeOrderLogOperatorResId(),
                sourceResId = resolveStoreOrderSourceResId(this.orderSource),
                statusLabelText = "",
                statusLabelResId = if (isPayment) {
                    R.string.pos_collection
                } else {
                    CoreR.string.core_common_order_settled
                },
                detailResId = if (isPayment) {
                    CoreR.string.core_common_payment_received_format
                } else {
                    CoreR.string.core_common_checkout_format
                },
                detailArgs = listOf(
                    orderAuditPaymentTimeline.netReceivedAt(settleTime)?.let(::formatCurrency) ?: "--"
                )
            )
        }

    // Rejection entries use the same time formatter, so they sort alongside the others.
    entries += buildOrderRejectionLogs(
        orderId = this.id,
        fallbackStoreId = this.deptId,
        approvalDetails = approvalDetails
    ) { rawTime -> formatDateTimeText(rawTime) }

    // Entries are sorted by their raw time strings, newest first. This is a string comparison, so
    // it matches chronological order only when every source uses the same fixed-width time format.
    // The sort is stable, so equal times keep insertion order: process rows, payments, created,
    // settled, then rejections.
    return entries
        .sortedByDescending(Pair<String, StoreOrderLogUiState>::first)
        .map(Pair<String, StoreOrderLogUiState>::second)
}

// Keeps only the first open-table process row; all other rows pass through.
private fun List<OrderProcessEntity>.collapseDuplicateOpenTableProcesses(): List<OrderProcessEntity> {
    // Input order is preserved, and the list is presized to the input size.
    val result = ArrayList<OrderProcessEntity>(size)
    var hasOpenTableProcess = false
    for (process in this) {
        val isOpenTable = toOrderProcessType(process.processType) == OrderProcessType.OPEN_TABLE
        if (!isOpenTable) {
            result += process
        } else if (!hasOpenTableProcess) {
            hasOpenTableProcess = true
            result += process
        }
    }
    return result
}

/**
 * This is a linear scan over all types. A null or unmatched string yields null.
 */
private fun toOrderProcessType(remoteValue: String?): OrderProcessType? =
    OrderProcessType.values().firstOrNull { processType -> processType.remoteValue == remoteValue }

/**
 * These descriptions are a subset of the clearing set below. Only they qualify a CANCEL_TABLE row
 * for system attribution.
 */
private val STORE_ORDER_AUTOMATIC_CLEAR_DESCRIPTIONS = setOf(
    "结算后自动清台",
    "自动清台完成"
)

/**
 * This set adds one further description to the automatic ones. It is used only to choose the
 * clearing label.
 */
private val STORE_ORDER_CLEAR_DESCRIPTIONS = setOf(
    "结算后自动清台",
    "自动清台完成",
    "清台完成"
)

fun resolveStoreOrderOperationLabel(
    processType: OrderProcessType?,
    description: String
): String = when (processType) {
    OrderProcessType.OPEN_TABLE -> "开桌"
    OrderProcessType.PLACE_ORDER -> "下单"
    OrderProcessType.ADD_DISH -> "加菜"
    OrderProcessType.SETTLE -> "结算"
    OrderProcessType.REFUND -> "退款"
    OrderProcessType.RETURN_FOOD -> "退菜"
    OrderProcessType.GIFT_DISH -> "赠菜"
    OrderProcessType.MANUAL_ITEM_DISCOUNT -> "菜品手动折扣"
    OrderProcessType.MANUAL_ITEM_EXEMPT -> "菜品手动减免"
    OrderProcessType.CANCEL_ORDER -> "撤单"
    OrderProcessType.ANTI_SETTLEMENT -> "反结账"
    OrderProcessType.FREE_ORDER -> "免单"
    OrderProcessType.MANUAL_ORDER_DISCOUNT -> "整单手动折扣"
    OrderProcessType.MANUAL_ORDER_EXEMPT -> "整单手动减免"
    // The label depends on the description. An exact match comes first, then membership in the
    // clearing set, and anything else gets the default.
    OrderProcessType.CANCEL_TABLE -> when {
        description == "取消点餐" -> "取消点餐"
        description in STORE_ORDER_CLEAR_DESCRIPTIONS -> "清台完成"
        else -> "取消开桌"
    }
    OrderProcessType.TRANSFER_TABLE -> "换桌"
    OrderProcessType.SPLIT_ORDER -> "拆单"
    // Rows with a null or unrecognised type get a generic label.
    null -> "订单更新"
}
