package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderAggregatePaymentStatus
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import java.math.BigDecimal
import java.util.Locale

// Builds the rows of the order information section of a store order.
private fun OrderInfoEntity.buildOrderInfoRows(
    approvalDetails: List<OrderInfoDetailEntity>,
    deskRecord: DeskRecordEntity?,
    title: String,
    paymentHistoryLines: List<OrderPaymentHistoryLine>,
    memberPresentation: StoreOrderMemberPresentation,
    memberInfo: String,
    memberName: String,
): List<StoreOrderInfoRowUiState> {
    return buildList {
        val serviceStaff = deskRecord?.serviceStaffText.orEmpty()
        val openingNote = deskRecord?.openDeskRemarkText.orEmpty()
        // Staff name falls back from the creator's resolved name to the order's service staff
        // name, then to the desk record's service staff.
        val ordererStaffValue = resolveStoreOrderStaffName(createBy)
            .ifBlank { serviceStaffName.orEmpty() }
            .ifBlank { serviceStaff }
        val orderSource = resolveStoreOrderSource()
        val resolvedOrdererName = resolveStoreOrderOrdererName(
            source = orderSource,
            memberName = memberName,
            staffName = ordererStaffValue,
        )
        val isMemberOrderOrderer = orderSource.usesMemberAsOrderer()
        // An order whose source makes a member the orderer but has no resolved member id is shown
        // as placed by a guest.
        val isGuestOrderer = isMemberOrderOrderer && memberPresentation.memberId == null
        val isMemberOrdererWithoutName = isMemberOrderOrderer &&
            memberPresentation.memberId != null &&
            resolvedOrdererName.isBlank()
        val netReceivedAmount = resolveStoreOrderNetReceivedAmount(paymentHistoryLines)
        val recordedAmount = resolveDisplayAmount()
        val orderLifecycleStatus = OrderLifecycleStatus.fromStorageValue(orderStatus)
        val hasPayment = paymentHistoryLines.any { !it.refunded }
        val hasRefund = paymentHistoryLines.any { it.refunded }
        // An order counts as fully refunded only if some line is refunded and the net received
        // amount is at or below the epsilon.
        val isFullyRefunded = hasRefund && netReceivedAmount <= STORE_ORDER_AMOUNT_EPSILON
        // The recorded status also weighs lifecycle and refunds, and it decides whether the
        // cashier row appears.
        val recordedPaymentStatus = OrderPaymentSummaryPolicy.resolveRecordedStatus(
            netReceivedAmount = netReceivedAmount,
            recordedAmount = recordedAmount,
            orderLifecycleStatus = orderLifecycleStatus,
            hasPayment = hasPayment,
            isFullyRefunded = isFullyRefunded,
            amountEpsilon = STORE_ORDER_AMOUNT_EPSILON,
        )
        // The displayed status compares amounts only, so it can differ from the recorded status
        // above.
        val paymentStatus = OrderPaymentSummaryPolicy.resolveDisplayStatus(
            netReceivedAmount = netReceivedAmount,
            recordedAmount = resolveDisplayAmount(),
            amountEpsilon = STORE_ORDER_AMOUNT_EPSILON,
        )
        val cashierNames = resolveStoreOrderCashierNames(paymentHistoryLines)

        add(
            fixedStoreOrderInfoRow(
                title = "就餐方式",
                titleResId = R.string.pos_dining_style,
                value = resolveDiningTypeLabel(),
                valueResId = resolveDiningTypeLabelResId(),
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                title = "订单来源",
                titleResId = R.string.pos_ui_order_source,
                value = this@buildOrderInfoRows.orderSource.orEmpty()
                    .ifBlank { resolveStoreOrderSource().name },
                valueResId = resolveOrderSourceLabelResId(),
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                title = "桌号/取餐号",
                titleResId = R.string.pos_ui_table_pickup_no,
                value = title,
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                title = "下单时间",
                titleResId = R.string.pos_ui_order_time,
                value = formatDateTimeText(createTime),
            ),
        )
        add(
            fixedStoreOrderInfoRow(
                title = "下单人",
                titleResId = R.string.pos_store_order_orderer,
                value = resolvedOrdererName.ifBlank {
                    when {
                        isGuestOrderer -> "Guest"
                        isMemberOrdererWithoutName -> "Member"
                        else -> "Unknown staff"
                    }
                },
                valueResId = when {
                    isGuestOrderer -> R.string.pos_store_order_guest
                    isMemberOrdererWithoutName -> R.string.pos_member
                    resolvedOrdererName.isBlank() -> R.string.pos_order_batch_operator_unknown
                    else -> null
                },
            ),
        )
        if (!serviceStaff.isNullOrBlank()) {
            add(
                fixedStoreOrderInfoRow(
                    title = "服务员",
                    titleResId = CoreR.string.core_common_server,
                    value = serviceStaff,
                ),
            )
        }
        if (shouldShowStoreOrderCashier(recordedPaymentStatus)) {
            add(
                fixedStoreOrderInfoRow(
                    title = "收银员",
                    titleResId = R.string.pos_cashier,
                    value = cashierNames.joinToString("/").ifBlank { "—" },
                ).copy(
                    value = cashierNames.takeIf { it.isNotEmpty() }
                        ?.let { names ->
                            CoreText.composite(
                                parts = names.map { cashierName ->
                                    if (isStoreOrderGuestCheckout(cashierName)) {
                                        CoreText.resource(R.string.pos_store_order_guest)
                                    } else {
                                        CoreText.raw(cashierName)
                                    }
                                },
                                separator = "/",
                            )
                        },
                ),
            )
        }
        buildStoreOrderMemberInfoRow(
            memberPresentation = memberPresentation,
            memberText = memberInfo,
        )?.let(::add)
        deskRecord?.dinerNumber?.let {
            add(
                fixedStoreOrderInfoRow(
                    title = "就餐人数",
                    titleResId = R.string.pos_number_of_people_dining,
                    value = it.toString(),
                ),
            )
        }
        openingNote.takeIf { it.isNotBlank() }?.let {
            add(
                fixedStoreOrderInfoRow(
                    title = "开台备注",
                    titleResId = R.string.pos_ui_opening_note,
                    value = it,
                ),
            )
        }
        add(
            fixedStoreOrderInfoRow(
                title = "支付状态",
                titleResId = R.string.pos_ui_payment_status,
                value = paymentStatus.value,
                valueResId = paymentStatus.resolvePaymentStatusLabelResId(),
            ),
        )
        remark?.takeIf { it.isNotBlank() }?.let {
            add(
                fixedStoreOrderInfoRow(
                    title = "备注",
                    titleResId = CoreR.string.core_common_note,
                    value = it,
                ),
            )
        }

        // Only a refused order looks for an approval detail. It takes the first match for this
        // order and dept, lot 1, with REFUSE status.
        val refusedApprovalDetail = if (orderStatus == "REFUSE") {
            approvalDetails.firstOrNull { detail ->
                detail.orderId == id &&
                    detail.deptId == deptId &&
                    detail.lotNum == 1 &&
                    detail.approveStatus == "REFUSE"
            }
        } else {
            null
        }
        val approvalReason = if (refusedApprovalDetail != null) {
            // The detail remark is preferred, then the order reason, then "--", so a refused order
            // with a matching detail always yields some text.
            refusedApprovalDetail.remark?.trim().orEmpty()
                .ifBlank { reason?.trim().orEmpty() }
                .ifBlank { "--" }
        } else {
            // Otherwise the raw reason, possibly null, is passed on, and toVisibleStoreOrderReason
            // decides whether a row appears.
            reason
        }
        approvalReason
            .toVisibleStoreOrderReason()
            ?.let {
                add(
                    fixedStoreOrderInfoRow(
                        title = "原因",
                        titleResId = R.string.pos_ui_reason,
                        value = it,
                        highlighted = true,
                    ),
                )
            }
    }
}

fun resolveStoreOrderMemberPresentation(
    orderMemberId: Long?,
    deskMemberId: Long?,
    paymentHistory: List<OrderPaymentHistoryLine>,
): StoreOrderMemberPresentation {
    // Only member-type payment lines with a non-zero amount (beyond the epsilon) count as member
    // payments.
    val memberPaymentLines = paymentHistory.filter { line ->
        line.signedAmount.abs() > STORE_ORDER_AMOUNT_EPSILON && line.isStoreOrderMemberPayment()
    }
    // The last qualifying payment line's member wins, then the order's member, then the desk's.
    // Ids of zero or below are treated as absent.
    val resolvedMemberId = memberPaymentLines.lastOrNull()?.memberId?.takeIf { it > 0 }
        ?: orderMemberId?.takeIf { it > 0 }
        ?: deskMemberId?.takeIf { it > 0 }
    return StoreOrderMemberPresentation(
        memberId = resolvedMemberId,
        shouldDisplay = memberPaymentLines.isNotEmpty(),
    )
}

fun buildStoreOrderMemberInfoRow(
    memberPresentation: StoreOrderMemberPresentation,
    memberText: String,
): StoreOrderInfoRowUiState? {
    val memberId = memberPresentation.memberId
    // Without a member id no member row is built, whatever shouldDisplay says.
    if (memberId == null) {
        return null
    }

    return fixedStoreOrderInfoRow(
        title = "会员信息",
        titleResId = R.string.pos_member_information,
        value = memberText.ifBlank { "会员" },
        valueResId = if (memberText.isBlank()) R.string.pos_member else null,
    )
}

fun shouldShowStoreOrderCashier(paymentStatus: OrderAggregatePaymentStatus): Boolean {
    // The cashier row shows for every status except UNPAID, refunded orders included.
    return paymentStatus != OrderAggregatePaymentStatus.UNPAID
}

private fun OrderPaymentHistoryLine.isStoreOrderMemberPayment(): Boolean {
    // Locale.ROOT keeps upper-casing independent of the device locale, so matches against the
    // fixed type set stay stable.
    return paymentType.trim().uppercase(Locale.ROOT) in STORE_ORDER_MEMBER_PAYMENT_TYPES
}

fun resolveStoreOrderMemberText(
    memberId: Long?,
    deskMemberId: Long?,
    deskMemberText: String?,
    detailMemberId: Long? = null,
    detailMemberName: String? = null,
    detailMemberNumber: String? = null,
    detailMemberMobile: String? = null,
): String {
    val orderMemberScopedInfo = deskMemberText
        .orEmpty()
        .trim()
        .takeIf { it.isNotBlank() }
        ?.takeIf { memberId == null || deskMemberId == memberId }
    if (orderMemberScopedInfo != null) {
        return orderMemberScopedInfo
    }
    // Detail fields are used only when they belong to the order's member.
    if (memberId == null || detailMemberId != memberId) {
        return ""
    }

    val normalizedName = detailMemberName.orEmpty().trim()
    val normalizedMobile = detailMemberMobile.orEmpty().trim()
    // For example, name "A" and mobile "123" give "A / 123". With neither, the trimmed member
    // number is used, which may be empty.
    return when {
        normalizedName.isNotBlank() && normalizedMobile.isNotBlank() -> {
            "$normalizedName / $normalizedMobile"
        }
        normalizedName.isNotBlank() -> normalizedName
        normalizedMobile.isNotBlank() -> normalizedMobile
        else -> detailMemberNumber.orEmpty().trim()
    }
}

fun resolveStoreOrderMemberName(
    memberId: Long?,
    detailMemberId: Long? = null,
    detailMemberName: String? = null,
): String {
    // Unlike the member text, the name also rejects ids of zero or below.
    if (memberId == null || memberId <= 0L || detailMemberId != memberId) {
        return ""
    }
    return detailMemberName.orEmpty().trim()
}

/**
 * Amounts within one millionth are treated as equal, which absorbs decimal rounding in the
 * comparisons.
 */
private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")

private val STORE_ORDER_MEMBER_PAYMENT_TYPES = setOf(
    "MEMBER_PAY",
    "MEMBER_BALANCE",
    "MEMBER",
    "BALANCE",
)
