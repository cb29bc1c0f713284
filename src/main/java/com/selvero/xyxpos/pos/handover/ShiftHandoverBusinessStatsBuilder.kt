/*
 * Builds the business-statistics sections of the shift handover and the daily settlement from
 * order, payment and top-up snapshots. Each entry point first picks its settled orders,
 * shift-owned orders for a shift and orders whose settle time falls in the window for a business
 * day. Both then pass them to buildHandoverBusinessStats, which turns the totals into UI-state
 * sections. The daily path also returns the chosen order ids, which buildDailyDishSalesTable must
 * be given to read order lines from the database and total each dish.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountDetailItemUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverKeyValueMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableRowUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionType
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import java.math.BigDecimal
import java.math.RoundingMode
import com.selvero.xyxpos.core.R as CoreR

/**
 * 交班营业统计：本班次收款归属本班的已结算订单。
 */
internal fun buildShiftHandoverBusinessStats(
    shift: PosShiftSessionSnapshot,
    handedOverAt: Long,
    memberRefundAmount: BigDecimal,
    checkoutDataSnapshot: ShiftHandoverCheckoutDataSnapshot,
): ShiftHandoverBusinessStats {
    // The snapshot is checked against the shift before any totals are worked out from it.
    checkoutDataSnapshot.requireMatches(shift)
    // Payments are grouped by order id once; the ownership check and the later net amounts both
    // read from this map.
    val paymentsByOrderId = checkoutDataSnapshot.paymentCandidates.groupBy { it.orderId }
    // An order counts for this shift only if it is settled and the ownership check accepts it for
    // the shift's staff member, using that order's payments.
    val orders = checkoutDataSnapshot.paymentOrderMap.values.filter { order ->
        order.isSettledBusinessOrder() &&
            order.isBusinessOrderOwnedByShift(shift.staffId, paymentsByOrderId[order.id].orEmpty())
    }
    return buildHandoverBusinessStats(
        orders = orders,
        paymentsByOrderId = paymentsByOrderId,
        rechargeRecords = checkoutDataSnapshot.rechargeCandidates,
        memberRefundAmount = memberRefundAmount,
    )
}

/**
 * 日结营业统计：营业日内已结算的订单；同时返回这些订单的 id，供菜品销售表使用。
 */
internal fun buildDailySettlementBusinessStats(
    scope: DailySettlementScope,
    memberRefundAmount: BigDecimal,
    checkoutDataSnapshot: DailySettlementDataSnapshot,
): DailySettlementBusinessResult {
    // Payments are grouped by order id so that each order's net amounts can be looked up.
    val candidates = checkoutDataSnapshot.orderCandidates
    val paymentsByOrderId = candidates.payments.groupBy { it.orderId }
    // Orders of the business day settle inside the day's window; an order without a settle time
    // counts for the day it was loaded for.
    val orders = candidates.orders.filter { order ->
        order.isSettledBusinessOrder() && (order.settleTime.isNullOrBlank() || scope.containsEventTime(order.settleTime))
    }
    // The same filtered list feeds the statistics and the id list, so the dish table covers
    // exactly the orders counted here.
    return DailySettlementBusinessResult(
        stats = buildHandoverBusinessStats(
            orders = orders,
            paymentsByOrderId = paymentsByOrderId,
            rechargeRecords = checkoutDataSnapshot.rechargeRecords,
            memberRefundAmount = memberRefundAmount,
        ),
        settledOrderIds = orders.mapNotNull { it.id },
    )
}

/**
 * 日结菜品销售表：按商品（含规格）汇总已结算订单的销量、退菜数量与分摊后的销售额。每单的商品
 * 收入按各菜品的单价×销量权重分摊。
 */
internal fun buildDailyDishSalesTable(settledOrderIds: List<Long>): ShiftHandoverTableSectionUiState {
    // With no settled orders the database and the current shop id are never touched, and the table
    // ends up with no rows.
    val entries = if (settledOrderIds.isEmpty()) {
        emptyList()
    } else {
        val shopId = ShopDataScope.requireCurrentShopId()
        val database = CoreDatabaseManager.getDatabase()
        // Ids are queried in chunks of 500, and both orders and order lines are limited to the
        // current shop.
        val orders = settledOrderIds.chunked(500).flatMap { database.orderInfoDao().getByIdsForShop(it, shopId) }
        val itemsByOrderId = settledOrderIds.chunked(500)
            .flatMap { database.orderGoodsItemDao().getByOrderIds(it, shopId) }
            .groupBy { it.orderId }
        orders.flatMap { order ->
            val sources = itemsByOrderId[order.id].orEmpty().map { item ->
                val ordered = item.quantity ?: BigDecimal.ZERO
                val refunded = item.refundCount ?: BigDecimal.ZERO
                // A refund larger than the ordered quantity is clamped to zero sold; for example,
                // ordered 3 with 1 refunded gives 2 sold, and ordered 3 with 5 refunded gives 0.
                val sold = (ordered - refunded).coerceAtLeast(BigDecimal.ZERO)
                // The weight price is the discounted price when present, else the list price, plus
                // preparation and extra amounts; for example, 12 + 2 + 1 gives 15.
                val unitPrice = (item.discountPrice ?: item.price ?: BigDecimal.ZERO) +
                    (item.practiceAmount ?: BigDecimal.ZERO) + (item.ingredientAmount ?: BigDecimal.ZERO)
                DailyDishSalesSource(
                    entry = DailyDishSalesEntry(
                        stableKey = "${item.goodsId}:${item.specId ?: 0L}",
                        goodsId = item.goodsId,
                        name = listOfNotNull(item.name, item.specName?.takeIf { it.isNotBlank() }).joinToString(" "),
                        code = item.code.orEmpty(),
                        salesQuantity = sold.toInt(),
                        salesAmount = BigDecimal.ZERO,
                    ),
                    weights = listOf(DailyDishIncomeWeight(unitPrice = unitPrice, quantity = sold)),
                ) to refunded.toInt()
            }
            // The order's goods income comes from calculateDailyDishGoodsIncome, which is given
            // the order together with its additional fee and tax, each taken as zero when missing.
            val income = calculateDailyDishGoodsIncome(
                order = order,
                additionalAmount = order.additionalFee ?: BigDecimal.ZERO,
                taxAmount = order.taxAmount ?: BigDecimal.ZERO,
            )
            // Income is shared across the order's lines by their price-times-quantity weights; zip
            // pairs each allocated entry with its refund count again, matching by position.
            allocateDailyDishSalesIncome(sources.map { it.first }, income).zip(sources.map { it.second })
        }
    }
    // Rows merge by stable key and take the first entry's name, then are sorted by sales amount
    // with the highest first.
    val rows = entries
        .groupBy { (entry, _) -> entry.stableKey }
        .map { (key, group) ->
            val first = group.first().first
            val quantity = group.sumOf { it.first.salesQuantity }
            val refunded = group.sumOf { it.second }
            val amount = group.fold(BigDecimal.ZERO) { total, (entry, _) -> total + entry.salesAmount }
            Triple(first.name, Triple(quantity, refunded, amount), key)
        }
        .sortedByDescending { it.second.third }
        .map { (name, totals, key) ->
            ShiftHandoverTableRowUiState(
                cells = listOf(
                    name,
                    totals.first.toString(),
                    totals.second.toString(),
                    formatHandoverAmount(totals.third),
                ),
                stableKey = "dish:$key",
            )
        }
    // The total row adds up the count cells already shown, but its amount is summed from the
    // unrounded entry amounts, not from the formatted row cells.
    val total = ShiftHandoverTableRowUiState(
        cells = listOf(
            "",
            rows.sumOf { it.cells[1].toInt() }.toString(),
            rows.sumOf { it.cells[2].toInt() }.toString(),
            formatHandoverAmount(entries.fold(BigDecimal.ZERO) { sum, (entry, _) -> sum + entry.salesAmount }),
        ),
        cellResIds = listOf(CoreR.string.core_common_total),
        summaryRow = true,
        rightAlignedColumns = setOf(3),
    )
    // An empty table gets no total row.
    return ShiftHandoverTableSectionUiState(
        type = ShiftHandoverTableSectionType.DAILY_DISH_SALES,
        title = "",
        titleResId = R.string.pos_dishes_sales,
        columns = listOf("菜品", "销量", "退菜", "销售额"),
        rows = if (rows.isEmpty()) emptyList() else rows + total,
    )
}

/**
 * Settled means not deleted and stored with the SETTLE lifecycle status.
 */
private fun OrderInfoEntity.isSettledBusinessOrder(): Boolean =
    !isDeleted && orderStatus == OrderLifecycleStatus.SETTLE.storageValue

/**
 * 营业统计各区块：营业收入公式、按就餐方式的营业看板、优惠明细、销售构成、会员消费与充值、
 * 整单操作统计。金额均为已结算订单的数据。
 */
private fun buildHandoverBusinessStats(
    orders: List<OrderInfoEntity>,
    paymentsByOrderId: Map<Long?, List<OrderPaymentEntity>>,
    rechargeRecords: List<MemberRechargeRecordEntity>,
    memberRefundAmount: BigDecimal,
): ShiftHandoverBusinessStats {
    // Each order's net payment amounts are resolved once, and the summary, the dining-style tabs
    // and the member balance all read from this map.
    val netById = orders.associate { order ->
        order.id to resolveHandoverBusinessPaymentAmounts(paymentsByOrderId[order.id].orEmpty())
    }
    // Missing amounts count as zero in every sum made through sumAmount.
    val turnover = orders.sumAmount { it.totalAmount }
    val discount = orders.fold(BigDecimal.ZERO) { sum, order -> sum + order.shiftHandoverOrderDiscountAmount() }
    val businessValue = netById.values.fold(BigDecimal.ZERO) { sum, amounts -> sum + amounts.netAmount }
    // The operators lay the three metrics out as a formula, value = turnover - discount, but the
    // value shown is summed from payments and is not the difference of the other two.
    val businessSummary = ShiftHandoverBusinessSummaryUiState(
        title = "已结算营业收入",
        metrics = listOf(
            ShiftHandoverFormulaMetricUiState("营业值", formatHandoverAmount(businessValue), amount = businessValue),
            ShiftHandoverFormulaMetricUiState("", formatHandoverAmount(turnover), R.string.pos_turnover, turnover),
            ShiftHandoverFormulaMetricUiState("", formatHandoverAmount(discount), R.string.pos_discount_amount, discount),
        ),
        operators = listOf("=", "-"),
        settledOrderCountText = orders.size.toString(),
    )

    // Business board: one tab per dining style that has orders, dine-in first.
    val byType = orders.groupBy { OrderType.fromValue(it.orderType) ?: OrderType.DINE_IN }
    // The tab order follows the enum order, and a dining style with no orders gets no tab.
    val typeTabs = OrderType.entries.filter { byType.containsKey(it) }
    val tabLabels = typeTabs.map { it.handoverLabel() }
    val businessPages = typeTabs.associate { type ->
        val typeOrders = byType.getValue(type)
        val value = typeOrders.fold(BigDecimal.ZERO) { sum, order -> sum + (netById[order.id]?.netAmount ?: BigDecimal.ZERO) }
        val typeTurnover = typeOrders.sumAmount { it.totalAmount }
        val count = typeOrders.size
        val metrics = mutableListOf(
            ShiftHandoverKeyValueMetricUiState("营业值", formatHandoverAmount(value)),
            ShiftHandoverKeyValueMetricUiState("", count.toString(), R.string.pos_settled_orders),
            ShiftHandoverKeyValueMetricUiState("", formatHandoverAmount(typeTurnover), R.string.pos_turnover),
            ShiftHandoverKeyValueMetricUiState("优惠前单均", formatHandoverAmount(typeTurnover.averageOver(count))),
            ShiftHandoverKeyValueMetricUiState("优惠后单均", formatHandoverAmount(value.averageOver(count))),
        )
        // Table openings count distinct desk record ids, so two orders from one sitting count
        // once.
        if (type == OrderType.DINE_IN) {
            // Dine-in orders also count their tables.
            metrics += ShiftHandoverKeyValueMetricUiState("开台次数", typeOrders.mapNotNull { it.deskRecordId }.distinct().size.toString())
        }
        type.handoverLabel() to metrics.toList()
    }
    val businessMetrics = ShiftHandoverMetricBoardUiState(
        title = "营业数据",
        tabs = tabLabels,
        pages = businessPages,
    )

    // Discount detail: goods-level and whole-order discounts, coupons and rounding.
    val goodsDiscount = orders.fold(BigDecimal.ZERO) { sum, order ->
        sum + ((order.totalAmount ?: BigDecimal.ZERO) - (order.discountAmount ?: order.totalAmount ?: BigDecimal.ZERO))
            .coerceAtLeast(BigDecimal.ZERO)
    }
    // Negative whole-order differences are clamped to zero here.
    val wholeOrderDiscount = orders.sumAmount { it.discountDiffAmount?.coerceAtLeast(BigDecimal.ZERO) }
    val couponAmount = orders.sumAmount { it.couponAmount }
    val eraseAmount = orders.sumAmount { it.eraseAmount }
    val discountTotal = goodsDiscount + wholeOrderDiscount + couponAmount + eraseAmount
    val discountDetail = ShiftHandoverGroupedAmountSectionUiState(
        title = "",
        totalText = formatHandoverAmount(discountTotal),
        groups = listOf(
            ShiftHandoverAmountGroupUiState("", formatHandoverAmount(goodsDiscount), titleResId = R.string.pos_dish_discount),
            ShiftHandoverAmountGroupUiState("", formatHandoverAmount(wholeOrderDiscount), titleResId = R.string.pos_whole_order_manual_discount),
            ShiftHandoverAmountGroupUiState("优惠券", formatHandoverAmount(couponAmount), titleResId = CoreR.string.core_common_coupon),
            ShiftHandoverAmountGroupUiState("抹零", formatHandoverAmount(eraseAmount)),
        ),
        titleResId = R.string.pos_discount_amount,
    )

    // Sales composition: turnover by dining style, plus service, additional fees and tax.
    val salesComposition = ShiftHandoverGroupedAmountSectionUiState(
        title = "销售构成",
        totalText = formatHandoverAmount(turnover),
        groups = typeTabs.map { type ->
            val typeOrders = byType.getValue(type)
            ShiftHandoverAmountGroupUiState(
                title = type.handoverLabel(),
                amountText = formatHandoverAmount(typeOrders.sumAmount { it.totalAmount }),
                detailItems = listOf(
                    ShiftHandoverAmountDetailItemUiState("服务费", formatHandoverAmount(typeOrders.sumAmount { it.serviceFee })),
                    ShiftHandoverAmountDetailItemUiState("附加费", formatHandoverAmount(typeOrders.sumAmount { it.additionalFee })),
                    ShiftHandoverAmountDetailItemUiState("税费", formatHandoverAmount(typeOrders.sumAmount { it.taxAmount })),
                ),
            )
        },
    )

    // Member section: member orders and balance payments, and top-ups.
    val memberOrders = orders.filter { it.vipMemId != null }
    val memberBalance = memberOrders.fold(BigDecimal.ZERO) { sum, order ->
        sum + (netById[order.id]?.memberBalanceNetAmount ?: BigDecimal.ZERO)
    }
    val memberTabs = listOf("消费", "充值")
    val memberSection = ShiftHandoverMetricBoardUiState(
        title = "",
        tabs = memberTabs,
        pages = mapOf(
            "消费" to listOf(
                ShiftHandoverKeyValueMetricUiState("会员消费笔数", memberOrders.size.toString()),
                ShiftHandoverKeyValueMetricUiState("会员消费金额", formatHandoverAmount(memberOrders.sumAmount { it.actualAmount })),
                ShiftHandoverKeyValueMetricUiState("会员余额消费", formatHandoverAmount(memberBalance)),
                ShiftHandoverKeyValueMetricUiState("", formatHandoverAmount(memberRefundAmount), R.string.pos_refund_amount),
            ),
            "充值" to listOf(
                ShiftHandoverKeyValueMetricUiState("充值笔数", rechargeRecords.size.toString()),
                ShiftHandoverKeyValueMetricUiState(
                    "",
                    formatHandoverAmount(rechargeRecords.fold(BigDecimal.ZERO) { sum, record ->
                        sum + normalizeShiftHandoverRechargeAmount(record.amount)
                    }),
                    R.string.pos_top_up_amount,
                ),
            ),
        ),
        titleResId = R.string.pos_member,
    )

    // Order operations: whole-order discounts and rounding.
    val discountedOrders = orders.filter { (it.discountDiffAmount ?: BigDecimal.ZERO).signum() > 0 }
    val erasedOrders = orders.filter { (it.eraseAmount ?: BigDecimal.ZERO).signum() != 0 }
    val operationStats = ShiftHandoverOperationStatsUiState(
        title = "操作统计",
        tabs = listOf("订单"),
        pages = mapOf(
            "订单" to listOf(
                ShiftHandoverOperationStatCardUiState(
                    title = "",
                    countLabel = "单数",
                    countValue = discountedOrders.size.toString(),
                    amountLabel = "金额",
                    amountValue = CoreMoneyFormatter.format(discountedOrders.sumAmount { it.discountDiffAmount }),
                    titleResId = R.string.pos_whole_order_manual_discount,
                ),
                ShiftHandoverOperationStatCardUiState(
                    title = "订单抹零",
                    countLabel = "单数",
                    countValue = erasedOrders.size.toString(),
                    amountLabel = "金额",
                    amountValue = CoreMoneyFormatter.format(erasedOrders.sumAmount { it.eraseAmount }),
                ),
            ),
        ),
    )
    return ShiftHandoverBusinessStats(
        businessSummary = businessSummary,
        businessMetrics = businessMetrics,
        discountDetail = discountDetail,
        salesComposition = salesComposition,
        memberSection = memberSection,
        operationStats = operationStats,
    )
}

/**
 * The when covers every order type, so adding a new type will not compile until it gets a label.
 */
private fun OrderType.handoverLabel(): String = when (this) {
    OrderType.DINE_IN -> "堂食"
    OrderType.TAKE_OUT -> "外带"
    OrderType.NO_TABLE_IN -> "快餐"
}

/**
 * Sums the chosen amount over the orders, treating null as zero.
 */
private inline fun List<OrderInfoEntity>.sumAmount(amount: (OrderInfoEntity) -> BigDecimal?): BigDecimal =
    fold(BigDecimal.ZERO) { sum, order -> sum + (amount(order) ?: BigDecimal.ZERO) }

/**
 * The average is rounded half-up to 2 decimals, so 100 over 3 orders gives 33.33; a count of 0 or
 * less gives 0 instead of dividing by zero.
 */
private fun BigDecimal.averageOver(count: Int): BigDecimal =
    if (count <= 0) BigDecimal.ZERO else divide(BigDecimal.valueOf(count.toLong()), 2, RoundingMode.HALF_UP)
