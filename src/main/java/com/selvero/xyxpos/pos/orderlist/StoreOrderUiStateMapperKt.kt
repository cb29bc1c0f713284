/*
 * Turns stored order and process records into display pieces for the store order list: label
 * resource ids, audit lines, process descriptions, titles, tail numbers, amounts, date ranges and
 * ordering. Audit and description results pair literal text, which may hold {0}/{1} placeholders,
 * with an optional resource id and format arguments, so the literal text remains usable when no
 * resource matches. The two date-range builders read dates from either entities or built list
 * items. Both fall back to the default filter range text when no date can be read.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderProcessEntity
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.pos.R as PosR
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import java.math.BigDecimal

// Helpers that resolve operation labels, audit and process descriptions, order
// titles, tail numbers, amounts, business date ranges and sorting for store orders.
private val STORE_ORDER_CLEAR_DESCRIPTIONS = setOf("结算后自动清台", "自动清台完成", "清台完成")

/**
 * The when has no else branch, so it must cover every enum constant plus null; adding a constant
 * forces a new branch here. CANCEL_TABLE is split by exact description match, and all entries in
 * STORE_ORDER_CLEAR_DESCRIPTIONS share the table-cleared label.
 */
internal fun resolveStoreOrderOperationLabelResId(
    processType: OrderProcessType?,
    description: String?
): Int = when (processType) {
    OrderProcessType.OPEN_TABLE -> CoreR.string.core_common_open
    OrderProcessType.PLACE_ORDER -> CoreR.string.core_common_send
    OrderProcessType.ADD_FOOD -> CoreR.string.core_common_add
    OrderProcessType.SETTLE -> CoreR.string.core_common_checkout
    OrderProcessType.REFUND -> PosR.string.pos_refund_2
    OrderProcessType.RETURN_FOOD -> CoreR.string.core_common_return
    OrderProcessType.GIFT_FOOD -> PosR.string.pos_complimentary_dishes
    OrderProcessType.GOODS_MANUAL_DISCOUNT -> PosR.string.pos_manual_discount_on_dishes
    OrderProcessType.GOODS_MANUAL_REDUCTION -> PosR.string.pos_order_process_goods_manual_reduction
    OrderProcessType.CANCEL_ORDER -> CoreR.string.core_common_revoke
    OrderProcessType.REOPEN_ACCOUNT -> PosR.string.pos_order_process_reopen_account
    OrderProcessType.FREE_ORDER -> CoreR.string.core_ui_complimentary_order
    OrderProcessType.MANUAL_DISCOUNT -> PosR.string.pos_whole_order_manual_discount
    OrderProcessType.MANUAL_REDUCTION -> PosR.string.pos_order_process_manual_reduction
    OrderProcessType.CANCEL_TABLE -> when (description) {
        "取消点餐" -> PosR.string.pos_cancel_ordering
        in STORE_ORDER_CLEAR_DESCRIPTIONS -> CoreR.string.core_ui_table_cleared
        else -> PosR.string.pos_cancel_table
    }
    OrderProcessType.MOVE_TABLE -> PosR.string.pos_move_2
    OrderProcessType.SPLIT_ORDER -> PosR.string.pos_split
    null -> CoreR.string.core_common_order_updated
}

/**
 * Four process groups get a fixed pattern whose {0}/{1} placeholders line up with the arguments
 * list. Every other type, including null, returns the caller's fallback text, resource and
 * arguments unchanged.
 */
internal fun resolveStoreOrderProcessAuditContent(
    processType: OrderProcessType?,
    fallbackText: String,
    fallbackResId: Int?,
    fallbackArguments: List<String>,
    tableName: String,
    dinerCountText: String,
    dishSummary: String,
    amountDueText: String,
    amountReceivedText: String
): StoreOrderAuditContent = when (processType) {
    OrderProcessType.OPEN_TABLE -> StoreOrderAuditContent(
        text = "桌台：{0} · 就餐人数：{1}",
        resId = PosR.string.pos_store_order_open_table_log_format,
        arguments = listOf(tableName, dinerCountText)
    )

    // Place and add share one pattern; a blank dish summary becomes "--" so the placeholder is
    // never filled with empty text.
    OrderProcessType.PLACE_ORDER, OrderProcessType.ADD_FOOD -> StoreOrderAuditContent(
        text = "菜品：{0}",
        resId = PosR.string.pos_store_order_items_log_format,
        arguments = listOf(dishSummary.ifBlank { "--" })
    )

    OrderProcessType.SETTLE -> StoreOrderAuditContent(
        text = "应收：{0} · 实收：{1}",
        resId = PosR.string.pos_store_order_checkout_log_format,
        arguments = listOf(amountDueText, amountReceivedText)
    )

    // Split rows carry no arguments, so the resource is shown without formatting values.
    OrderProcessType.SPLIT_ORDER -> StoreOrderAuditContent(
        text = "拆单",
        resId = PosR.string.pos_split
    )

    else -> StoreOrderAuditContent(
        text = fallbackText,
        resId = fallbackResId,
        arguments = fallbackArguments
    )
}

/**
 * Skips the placeholder line whose itemKey is "empty" and joins the rest with a full-width
 * semicolon. Each entry is name, space and quantity text, then any trimmed non-blank detail
 * arguments joined by " / " inside full-width brackets. Example: name "Tea", quantity "x2" and
 * details [" hot ", null, ""] give "Tea x2（hot）".
 */
internal fun List<StoreOrderDishLineUiState>.toStoreOrderAuditDishSummary(): String {
    return asSequence()
        .filterNot { it.itemKey == "empty" }
        .joinToString(separator = "；") { line ->
            val detailText = line.detailLineArguments
                .filterNotNull()
                .map(String::trim)
                .filter { it.isNotBlank() }
                .joinToString(" / ")
            // The let only returns the built string; no null or blank check on the name happens
            // here.
            line.name.let { name ->
                val body = buildString {
                    append(name)
                    append(' ')
                    append(line.quantityText)
                    if (detailText.isNotBlank()) {
                        append("（")
                        append(detailText)
                        append("）")
                    }
                }
                body
            }
        }
}

/**
 * Takes the first MOVE_TABLE row in the given list order, so the caller's row ordering decides
 * which move supplies the original desk. With no move row or a blank source desk, the current
 * table name is returned.
 */
internal fun resolveOriginalStoreOrderTableName(
    processRows: List<OrderProcessEntity>,
    currentTableName: String
): String {
    return processRows
        .firstOrNull { toOrderProcessType(it.processType) == OrderProcessType.MOVE_TABLE }
        ?.sourceDeskName
        ?.takeIf { it.isNotBlank() }
        ?: currentTableName
}

internal fun resolveStoreOrderProcessDescription(
    processType: OrderProcessType?,
    rawDescription: String,
    operatorText: String?,
    sourceDeskName: String? = null,
    targetDeskName: String? = null
): StoreOrderProcessDescriptionUi {
    // Text that is blank, or identical to the operator text, yields an empty description.
    if (rawDescription.isBlank() || rawDescription == operatorText) {
        return StoreOrderProcessDescriptionUi(text = "")
    }
    // A CANCEL_ORDER row whose text is exactly the default cancel text also yields empty text.
    if (processType == OrderProcessType.CANCEL_ORDER && rawDescription == "取消订单") {
        return StoreOrderProcessDescriptionUi(text = "")
    }
    // The empty default of substringAfter makes a description without "paymentId=" compare equal
    // to "" and fall through. Any non-blank text after the marker suppresses the description.
    if (
        processType == OrderProcessType.REFUND &&
        rawDescription.substringAfter("paymentId=", "").trim() != ""
    ) {
        return StoreOrderProcessDescriptionUi(text = "")
    }
    // A move shows the from/to pattern only when both desk names are non-blank; otherwise it
    // reaches the raw-text return below.
    if (processType == OrderProcessType.MOVE_TABLE) {
        val fromTargetArguments = sourceDeskName
            ?.takeIf { it.isNotBlank() }
            ?.let { source ->
                targetDeskName
                    ?.takeIf { it.isNotBlank() }
                    ?.let { target -> listOf(source, target) }
            }
        if (fromTargetArguments != null) {
            return StoreOrderProcessDescriptionUi(
                text = "从 {0} 移至 {1}",
                resId = PosR.string.pos_from_to_format,
                arguments = fromTargetArguments
            )
        }
    }
    // Remaining text is kept verbatim; a resource id is attached only on an exact match in the
    // lookup below.
    return StoreOrderProcessDescriptionUi(
        text = rawDescription,
        resId = rawDescription.storeOrderProcessDescriptionResId()
    )
}

/**
 * Matching is exact, with no trimming. Unknown text returns null. The two automatic-clear strings
 * map here to the after-checkout resource, while the label mapping gives them the plain
 * table-cleared label.
 */
private fun String.storeOrderProcessDescriptionResId(): Int? =
    when (this) {
        "结算后自动清台", "自动清台完成" -> CoreR.string.core_ui_table_cleared_after_checkout
        "开桌" -> CoreR.string.core_common_open
        "拆单" -> PosR.string.pos_split
        "订单结算完成" -> CoreR.string.core_ui_order_settled
        "取消开桌" -> PosR.string.pos_cancel_table
        "取消点餐" -> PosR.string.pos_cancel_ordering
        "清台完成" -> CoreR.string.core_ui_table_cleared
        "下单时自动开桌" -> CoreR.string.core_ui_table_opened_with_order
        else -> null
    }

/**
 * Only settled, returned or voided orders show a settlement time; the value is trimmed and an
 * empty result becomes null.
 */
fun resolveStoreOrderSettlementTime(
    storeStatus: StoreOrderStatus,
    orderSettleTime: String?
): String? {
    return when (storeStatus) {
        StoreOrderStatus.SETTLE,
        StoreOrderStatus.RETURN,
        StoreOrderStatus.VOID -> orderSettleTime?.trim()?.takeIf { it.isNotEmpty() }
        else -> null
    }
}

/**
 * Converts in two steps: storage value to lifecycle status, then lifecycle status to the list
 * status.
 */
internal fun OrderInfoEntity.resolveStoreOrderStatus(): StoreOrderStatus {
    val lifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderStatus)
    return StoreOrderStatus.fromLifecycleStatus(lifecycleStatus)
}

internal fun String?.toVisibleStoreOrderReason(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun OrderInfoEntity.resolveOrderTitle(deskName: String = ""): String {
    return resolveStoreOrderTitle(
        takeNo = takeNo,
        orderType = orderType,
        deskName = deskName,
        orderSn = orderSn,
        orderId = id
    )
}

/**
 * Priority is the trimmed take number, then the trimmed desk name for dine-in orders only, then "#
 * " plus the last six characters of a non-blank order number, then the id. Example: no take
 * number, a takeaway order and order number "AB123456789" give "# 456789". The order number is not
 * trimmed, unlike the other fields. A null id with everything else empty gives "# 0".
 */
fun resolveStoreOrderTitle(
    takeNo: String?,
    orderType: String?,
    deskName: String?,
    orderSn: String?,
    orderId: Long?
): String {
    takeNo?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    deskName?.trim()
        ?.takeIf { it.isNotEmpty() && OrderType.fromValue(orderType) == OrderType.DINE_IN }
        ?.let { return it }
    orderSn?.takeIf { it.isNotBlank() }?.takeLast(6)?.let { return "# $it" }
    return "# ${(orderId ?: 0L).toString().takeLast(6)}"
}

/**
 * Keeps the last four characters of the trimmed order number: "12345678" gives "5678" and "123"
 * stays "123". A null or blank number gives "--".
 */
internal fun OrderInfoEntity.resolveOrderTailNo(): String {
    return orderSn
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.takeLast(4)
        ?: "--"
}

/**
 * Only null falls through, so a zero pay amount still wins over a non-zero settle amount.
 */
internal fun OrderInfoEntity.resolveDisplayAmount(): BigDecimal {
    return payAmount ?: settleAmount ?: actualAmount ?: totalAmount ?: BigDecimal.ZERO
}

/**
 * Each order gives one token from its non-blank billing date. Otherwise it uses the first non-null
 * of create, update and settle time, converted to shop display time text. Orders whose token
 * cannot be extracted are dropped.
 */
internal fun buildBusinessDateText(orderEntities: List<OrderInfoEntity>): String {
    val dateTokens = orderEntities.mapNotNull { entity ->
        val billingDate = entity.billingDate
        if (!billingDate.isNullOrBlank()) {
            extractDateToken(billingDate)
        } else {
            val fallbackTime = entity.createTime ?: entity.updateTime ?: entity.settleTime
            extractDateToken(toShopDisplayTimeText(fallbackTime))
        }
    }
    if (dateTokens.isEmpty()) {
        return StoreOrderFilterUiState().dateRangeText
    }
    // Min and max compare the tokens as strings. The orEmpty calls never apply because the list is
    // known to be non-empty here.
    return "${formatDateToken(dateTokens.minOrNull().orEmpty())}  -  ${formatDateToken(dateTokens.maxOrNull().orEmpty())}"
}

/**
 * Applies the same range rule, reading a token from each item's display business date text.
 */
internal fun buildBusinessDateTextFromItems(orderItems: List<StoreOrderListItemUiState>): String {
    val displayDateTokens = orderItems.mapNotNull { item ->
        extractDisplayDateToken(item.businessDateText)
    }
    if (displayDateTokens.isEmpty()) {
        return StoreOrderFilterUiState().dateRangeText
    }
    return "${formatDateToken(displayDateTokens.minOrNull().orEmpty())}  -  ${formatDateToken(displayDateTokens.maxOrNull().orEmpty())}"
}

/**
 * Orders newest first; a null order time counts as Long.MIN_VALUE, so undated items sink to the
 * end. Equal times are ordered by descending id, and a new list is returned.
 */
fun sortStoreOrderListItemsByOrderTimeDescending(items: List<StoreOrderListItemUiState>): List<StoreOrderListItemUiState> {
    return items.sortedWith(
        compareByDescending<StoreOrderListItemUiState> { it.orderTimeFilterMillis ?: Long.MIN_VALUE }
            .thenByDescending { it.id }
    )
}
