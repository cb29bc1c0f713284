package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.member.MemberRemoteRepository
import com.selvero.xyxpos.core.data.order.OrderBatchFinancialPolicy
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.applyCorrectedPricing
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

private val STORE_ORDER_AMOUNT_EPSILON = BigDecimal("0.000001")

private suspend fun OrderInfoEntity.toStoreOrderDetailUiState(
    expectedShopId: Long
): StoreOrderDetailUiState = coroutineScope {
    // The shop scope is checked here, again after the remote member fetch, and once more before
    // returning, so a shop switch during any of the suspending loads cannot yield a detail built
    // for another shop.
    ShopDataScope.requireUnchanged(expectedShopId)
    // A missing id falls back to 0, and every load below then queries order 0.
    val orderId = this@toStoreOrderDetailUiState.id ?: 0L
    val status = resolveStoreOrderStatus(this@toStoreOrderDetailUiState)
    // All loads start concurrently inside coroutineScope, so a failure in any one cancels the
    // others and the whole mapping fails.
    val goodsItemsDeferred = async { loadGoodsItems(orderId) }
    val packageItemsDeferred = async { loadPackageItems(orderId) }
    val orderDetailsDeferred = async { loadOrderDetails(orderId) }
    val paymentHistoryDeferred = async { loadPaymentHistory(orderId) }
    val deskRecordDeferred = async { loadDeskRecord(orderId) }
    val deskSearchSummaryDeferred = async { loadDeskSearchSummary(this@toStoreOrderDetailUiState, expectedShopId, orderId) }
    val taxRecordsDeferred = async { loadTaxRecords(orderId) }
    val additionalRecordsDeferred = async { loadAdditionalRecords(orderId) }
    val discountDeferred = async { loadDiscount(orderId) }
    val processRowsDeferred = async { loadProcessRows(orderId) }

    val goodsItems = goodsItemsDeferred.await()
    val packageItems = packageItemsDeferred.await()
    val orderDetails = orderDetailsDeferred.await()

    val batchApprovalStatuses = OrderBatchFinancialPolicy.approvalStatusesByDetailId(orderDetails)
    // Details without an id are skipped. For a duplicate id, the last remark wins.
    val batchRefuseRemarks = orderDetails
        .filter { it.approveStatus == "REFUSE" }
        .mapNotNull { detail -> detail.id?.let { it to detail.remark } }
        .toMap()
    // Cancelled orders pass includeRefunded = false to the policy. The filtered lists feed only
    // the totals, while the dish list below gets every item plus the approval statuses.
    val includeRefunded = status != StoreOrderStatus.CANCEL
    val effectiveGoods = goodsItems.filter {
        OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, batchApprovalStatuses, includeRefunded)
    }
    val effectivePackages = packageItems.filter {
        OrderBatchFinancialPolicy.isDetailFinanciallyEffective(it.detailId, batchApprovalStatuses, includeRefunded)
    }

    val paymentHistory = paymentHistoryDeferred.await()
    val deskRecord = deskRecordDeferred.await()
    val deskSearchSummary = deskSearchSummaryDeferred.await()
    val orderTitle = resolveOrderTitle(this@toStoreOrderDetailUiState, deskSearchSummary?.deskName.orEmpty())

    val memberPresentation = resolveStoreOrderMemberPresentation(
        orderVipMemId = this@toStoreOrderDetailUiState.vipMemId,
        deskMemberId = deskRecord?.memberId,
        paymentHistory = paymentHistory
    )
    // deskRecord 只保存一个 memberText：仅当它属于当前展示的 memberId 时才复用，
    // 否则按 id 查询会员详情。
    val deskMemberText = deskRecord?.memberText.orEmpty().trim().takeIf(String::isNotBlank)
    val deskMemberTextOwnerId = memberPresentation.memberId
    // The desk text is reusable when there is no presented member, no desk text, or when the desk
    // memberId equals the presented memberId.
    val deskMemberTextMatchesPresentedMember = deskMemberTextOwnerId == null || deskMemberText == null ||
        (deskRecord?.memberId == deskMemberTextOwnerId)
    val orderUserText = deskMemberText.takeIf { deskMemberTextMatchesPresentedMember }
    // With usable desk text, the member is fetched only if the order source uses the member as
    // orderer. Without it, a fetch happens whenever a memberId exists.
    val shouldLoadMemberById = if (orderUserText != null) usesMemberAsOrderer(resolveStoreOrderSource(this@toStoreOrderDetailUiState)) else true
    val orderUser = memberPresentation.memberId?.takeIf { shouldLoadMemberById }
        ?.let { runCatching { MemberRemoteRepository.fetchMemberById(it) }.getOrNull() }
    ShopDataScope.requireUnchanged(expectedShopId)
    val memberText = resolveStoreOrderMemberText(
        memId = memberPresentation.memberId,
        deskMemberId = deskRecord?.memberId,
        deskMemberText = orderUserText,
        userId = orderUser?.id,
        userName = orderUser?.name,
        userNo = orderUser?.userNo,
        phone = orderUser?.mobile
    )
    val memberName = resolveStoreOrderMemberName(
        memId = memberPresentation.memberId,
        userId = orderUser?.id,
        userName = orderUser?.name
    )
    val taxRecords = taxRecordsDeferred.await()
    val additionalRecords = additionalRecordsDeferred.await()
    val discount = discountDeferred.await()
    val processRows = processRowsDeferred.await()
    // 仅对没有付款记录的已取消订单重新计算金额。
    val correctedSummary = if (status == StoreOrderStatus.CANCEL && paymentHistory.isEmpty()) {
        withContext(Dispatchers.IO) {
            correctedPricing(
                order = this@toStoreOrderDetailUiState,
                goodsItems = goodsItems,
                packageItems = packageItems,
                orderDetails = orderDetails,
                deskRecord = deskRecord,
                discount = discount,
                additionalRecords = additionalRecords
            )
        }
    } else {
        null
    }
    // Without a corrected summary, the order itself is used for payment rows and the amount due.
    val correctedOrder = correctedSummary?.applyCorrectedPricing(this@toStoreOrderDetailUiState)
        ?: this@toStoreOrderDetailUiState
    val settleTimeRaw = resolveStoreOrderSettlementTime(status, this@toStoreOrderDetailUiState.settleTime)
    val netReceivedAmount = resolveStoreOrderNetReceivedAmount(paymentHistory)

    val totalItemQuantity = effectiveGoods.sumOf { it.getOperationCount() } +
        effectivePackages.sumOf { (it.quantity ?: 0).coerceAtLeast(0) }
    val dishItems = buildDishUiStateList(
        goodsItems = goodsItems,
        packageItems = packageItems,
        batchApprovalStatuses = batchApprovalStatuses,
        batchRefuseRemarks = batchRefuseRemarks
    )
    val dishTotalAmount = resolveStoreOrderDishTotalAmount(
        goodsItems = effectiveGoods,
        packageItems = effectivePackages,
        calculationContext = OrderMoneyCalculationContext.fromOrder(this@toStoreOrderDetailUiState)
    )
    val batchIndex = StoreOrderProcessBatchIndex(orderDetails)
    val goodsByDetailId = goodsItems.groupBy { it.detailId }
    val packagesByDetailId = packageItems.groupBy { it.detailId }
    // Maps each detail id to its audit summary. Goods with quantity 2 and refundCount 1 are shown
    // as 3 with refundCount 0.
    val batchNamesByDetailId = orderDetails.mapNotNull { detail ->
        detail.id?.let { detailId ->
            detailId to buildDishUiStateList(
                // 审计批次展示完整申请数量：把已退数量加回，退菜数量清零。
                goodsItems = goodsByDetailId[detailId].orEmpty().map { goods ->
                    goods.copy(
                        quantity = (goods.quantity ?: BigDecimal.ZERO).add(goods.refundCount ?: BigDecimal.ZERO),
                        refundCount = BigDecimal.ZERO
                    )
                },
                packageItems = packagesByDetailId[detailId].orEmpty().map { pkg ->
                    pkg.copy(
                        quantity = (pkg.quantity ?: 0).plus(pkg.refundCount ?: 0),
                        refundCount = 0
                    )
                },
                batchApprovalStatuses = batchApprovalStatuses,
                batchRefuseRemarks = batchRefuseRemarks
            ).let(::toStoreOrderAuditDishSummary)
        }
    }.toMap()
    // Blank batch summaries are dropped, and the rest are joined with "；". For a duplicate row id,
    // the last row wins.
    val processReasonByRowId = processRows.associate { row ->
        row.id to batchIndex.detailIdsFor(row.processType.toOrderProcessType(), row.createTime.orEmpty())
            .mapNotNull { batchNamesByDetailId[it] }
            .filter(String::isNotBlank)
            .joinToString("；")
    }
    val resolvedDeskId = this@toStoreOrderDetailUiState.deskId ?: deskRecord?.deskId
    // A blank orderSn falls back to the order id text, for example "0" when the id was missing.
    val orderSn = this@toStoreOrderDetailUiState.orderSn.orEmpty().ifBlank { orderId.toString() }
    // The business date prefers billingDate, then createTime, settleTime and updateTime, taking
    // the first that is non-null.
    val businessDate = this@toStoreOrderDetailUiState.billingDate
        ?: this@toStoreOrderDetailUiState.createTime
        ?: this@toStoreOrderDetailUiState.settleTime
        ?: this@toStoreOrderDetailUiState.updateTime
    val createTime = formatDateText(businessDate)
    // The payment time shown is the order createTime, not the settle time.
    val paymentTime = formatDateTimeText(this@toStoreOrderDetailUiState.createTime)
    val settleTime = settleTimeRaw?.let(::formatDateTimeText)
    val orderInfoRows = buildOrderInfoRows(
        this@toStoreOrderDetailUiState,
        orderDetails,
        deskRecord,
        orderTitle,
        paymentHistory,
        memberPresentation,
        memberText,
        memberName
    )
    val paymentRows = buildPaymentRows(correctedOrder, additionalRecords, taxRecords, discount, correctedSummary)
    val paidRows = buildPaidRows(
        paymentHistory = paymentHistory,
        netReceivedAmount = netReceivedAmount,
        amountDue = resolveDisplayAmount(correctedOrder)
    )
    val statusLogs = buildStoreOrderLogs(
        order = this@toStoreOrderDetailUiState,
        orderDetails = orderDetails,
        orderUserText = memberName,
        paymentHistory = paymentHistory,
        processRows = processRows,
        deskRecord = deskRecord,
        processReasonByRowId = processReasonByRowId,
        orderTitle = orderTitle
    )
    val refundDialogState = buildStoreOrderRefundDialogUiState(paymentHistory)
    // This is a strict comparison against 0.000001, so a net amount of exactly zero or a tiny
    // rounding residue counts as unpaid.
    val hasPaidOrder = netReceivedAmount > STORE_ORDER_AMOUNT_EPSILON

    val detailUiState = StoreOrderDetailUiState(
        id = orderId,
        deskId = resolvedDeskId,
        orderTitle = orderTitle,
        orderSn = orderSn,
        createTime = createTime,
        paymentTime = paymentTime,
        settleTime = settleTime,
        status = status,
        summaryTemplate = "共 {0} 项，合计 {1}",
        dishes = dishItems,
        orderInfo = orderInfoRows,
        paymentRows = paymentRows,
        paidRows = paidRows,
        logs = statusLogs,
        refundDialogUiState = refundDialogState,
        hasPaidOrder = hasPaidOrder,
        dishCountTemplate = R.string.core_common_items_format,
        dishCountTemplateArgs = listOf(totalItemQuantity.toString(), formatCurrency(dishTotalAmount))
    )
    ShopDataScope.requireUnchanged(expectedShopId)
    detailUiState
}
