package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverOtherPaymentRequest
import com.selvero.xyxpos.core.data.handover.HandoverPaymentDetailRequest
import com.selvero.xyxpos.core.data.handover.HandoverPaymentRequest
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState
import java.math.BigDecimal
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentChannelIdentity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaAction
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeAction
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableRowUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionType
import java.util.Locale
import java.util.concurrent.Callable
import kotlin.math.absoluteValue

/**
 * Result of buildShiftHandoverCheckoutStats. cashPayment is the net cash that cashier payments and
 * cash recharges move into the drawer. originalHandoverCash is the opening reserve plus that cash,
 * and handoverCash is the caller's override, else the snapshot's override, else the expected
 * value. syncOrderIds holds every order touched by an included non-zero payment, and
 * trackedOrderIds holds the subset whose order row has no handoverId yet. The two member-balance
 * amounts default to zero and are filled from the receipt and refund parts of member-balance
 * payments.
 */
internal data class ShiftHandoverCheckoutStats(
    val totalPayment: BigDecimal,
    val cashierPayment: BigDecimal,
    val otherPayment: BigDecimal,
    val cashReserve: BigDecimal,
    val cashPayment: BigDecimal,
    val originalHandoverCash: BigDecimal,
    val handoverCash: BigDecimal,
    val memberBalanceAmount: BigDecimal,
    val memberRefundAmount: BigDecimal,
    val unpaidOrderCount: Int,
    val notices: List<ShiftHandoverNoticeUiState>,
    val tips: List<ShiftHandoverTextTipUiState>,
    val checkoutSections: List<ShiftHandoverFormulaSectionUiState>,
    val checkoutTables: List<ShiftHandoverTableSectionUiState>,
    val reportPayments: List<HandoverPaymentRequest>,
    val reportPaymentDetails: List<HandoverPaymentDetailRequest>,
    val reportOtherPayments: List<HandoverOtherPaymentRequest>,
    val printSummary: ShiftHandoverPrintSummary,
    val syncOrderIds: Set<Long>,
    val trackedOrderIds: Set<Long>,
    val trackedPaymentIds: Set<Long>,
    val trackedRechargeRecordIds: Set<Long>,
    val memberBalancePayAmount: BigDecimal = BigDecimal.ZERO,
    val memberBalanceRefundAmount: BigDecimal = BigDecimal.ZERO,
)

/**
 * Clamps a recharge amount to be non-negative: 12.50 stays 12.50, while -5 or 0 becomes 0. Callers
 * then skip zero results, so a non-positive recharge never reaches a group or a total.
 */
fun normalizeShiftHandoverRechargeAmount(amount: BigDecimal): BigDecimal {
    return amount.takeIf { it > BigDecimal.ZERO } ?: BigDecimal.ZERO
}

/**
 * Counts a refund toward the member refund total only when it is flagged as a refund and either
 * the payment or its order carries a member id. The sign is dropped, so a refund scope amount of
 * -30 on an order with a member gives 30, and any non-refund gives zero.
 */
fun resolveShiftHandoverMemberRefundAmount(
    paymentAmount: BigDecimal,
    refund: Boolean,
    paymentMemberId: Long?,
    orderMemberId: Long?
): BigDecimal {
    return if (refund && (paymentMemberId != null || orderMemberId != null)) {
        paymentAmount.abs()
    } else {
        BigDecimal.ZERO
    }
}

/**
 * Builds the full handover statistics for one shift up to endAtMillis. The default snapshot is
 * loaded from the shift only when the caller passes none. With handoverId left at 0 the print
 * summary stays EMPTY and report rows carry that id unchanged.
 */
internal fun buildShiftHandoverCheckoutStats(
    shift: PosShiftSessionSnapshot,
    endAtMillis: Long,
    createTimeText: String,
    handoverId: Long = 0L,
    includeMemberBalance: Boolean = false,
    modifiedHandoverCash: BigDecimal? = null,
        dataSnapshot: ShiftHandoverCheckoutDataSnapshot = loadShiftHandoverCheckoutDataSnapshot(shift)
): ShiftHandoverCheckoutStats {
    // Stats cannot be computed without a shop context, so a missing shop id throws here before any
    // snapshot data is read.
    val currentShopId = ShopDataScope.currentShopIdOrNull()
        ?: throw IllegalArgumentException("当前门店编号为空，禁止生成交班收款统计")
    // Both checks run before any filtering, so a snapshot that fails requireMatches or belongs to
    // another shop raises an exception instead of producing totals.
    dataSnapshot.requireMatches(shift)
    require(dataSnapshot.shopId == currentShopId) {
        "交班收款快照不属于当前门店"
    }
    // Each payment is looked up in this order map. shouldIncludeInHandover rejects a payment whose
    // order is absent, so the loop below can rely on a non-null order for every remaining payment.
    val paymentOrderMap = dataSnapshot.paymentOrderMap
    val payments = dataSnapshot.paymentCandidates
        .filter { item -> item.shouldIncludeInHandover(shift, endAtMillis, paymentOrderMap[item.orderId]) }
    // A recharge passes only if it has the shift's handover id, the shift's staff id, a positive
    // amount and a creation time inside the shift window.
    val recharges = dataSnapshot.rechargeCandidates
        .filter { item -> item.shouldIncludeInHandover(shift, endAtMillis) }

    // Linked maps keep type codes in first-seen order, and that order fixes the table rows and the
    // 1-based sequence numbers of the report requests built at the end.
    val cashierGroups = linkedMapOf<String, HandoverCashierPaymentAccumulator>()
    val otherGroups = linkedMapOf<String, HandoverOtherPaymentAccumulator>()
    val includedOrderIds = linkedSetOf<Long>()
    // Collects orders whose stored order row has no handoverId yet; it is returned as
    // trackedOrderIds.
    val fallbackOrderIds = linkedSetOf<Long>()
    val includedPaymentIds = linkedSetOf<Long>()
    val includedRechargeIds = linkedSetOf<Long>()
    // Member-balance net is summed even when member balance is excluded from the groups, so the
    // notice can still show how much was left out.
    var memberBalanceNetAmount = BigDecimal.ZERO
    var memberRefundAmount = BigDecimal.ZERO
    var memberBalanceReceiptAmount = BigDecimal.ZERO
    var memberBalanceRefundAmount = BigDecimal.ZERO
    // Running cash drawer movement for this shift. It is added to the opening reserve to get the
    // expected handover cash.
    var cashierNetCash = BigDecimal.ZERO

    payments.forEach { payment ->
        val order = paymentOrderMap[payment.orderId]
        val paymentTypeCode = payment.displayTypeCode()
        val methodName = payment.displayMethodName()
        val methodNameResId = payment.displayMethodNameResId()
        val amount = payment.totalAmount ?: BigDecimal.ZERO
        // A zero amount is skipped entirely, so it is neither counted nor added to any of the id
        // sets.
        if (amount.signum() == 0) return@forEach
        payment.id?.let(includedPaymentIds::add)
        payment.orderId?.let(includedOrderIds::add)
        // order is never null at this point because the filter required it, so this adds only
        // payments whose order has no handoverId.
        if (order?.handoverId == null) {
            payment.orderId?.let(fallbackOrderIds::add)
        }

        // A payment counts as a refund either by its REFUND status or by a negative amount, so a
        // PAID row with -20 is also treated as a refund.
        val isRefund = payment.isRefundPayment() || amount < BigDecimal.ZERO
        val isMemberBalancePayment = payment.isMemberBalancePayment()
        // The original receipt is checked only for status refunds. It is in scope when it belongs
        // to this shift's staff, or the payment is not a cashier payment, and its receipt time
        // falls inside the shift window.
        val paymentScope = resolveHandoverPaymentScopeAccounting(
            paymentAmount = amount,
            refund = isRefund,
            originalReceiptInScope = payment.isRefundPayment() && payment.isOriginalReceiptInShift(
                shift = shift,
                order = order,
                startAtMillis = shift.startAtMillis,
                endAtMillis = endAtMillis,
                orderSettleTime = order?.settleTime
            ),
            confirmedChangeAmount = payment.confirmedChangeAmount,
            refundedAmount = payment.refundedAmount
        )
        // Member refunds are counted for every refunding payment that has a member id on the
        // payment or its order, whatever the payment type and even when member balance is excluded
        // below.
        memberRefundAmount += resolveShiftHandoverMemberRefundAmount(
            paymentAmount = paymentScope.refundAmount,
            refund = isRefund,
            paymentMemberId = payment.vipMemId,
            orderMemberId = order?.vipMemId
        )

        val source = order.resolveHandoverPaymentSource(payment)
        // Only cashier payments move drawer cash. A cash payment adds its scoped net amount, and
        // member-balance or other non-cash payments subtract only their change amount. For
        // example, a cash receipt with net 100 adds 100, and a card payment with change 5
        // subtracts 5; scan and kiosk payments add nothing.
        when (source) {
            HandoverPaymentSource.CASHIER -> {
                cashierNetCash += when {
                    isMemberBalancePayment -> paymentScope.changeAmount.negate()
                    payment.isCashPayment() -> paymentScope.netAmount
                    else -> paymentScope.changeAmount.negate()
                }
            }
            HandoverPaymentSource.SCAN,
            HandoverPaymentSource.KIOSK -> Unit
        }

        // Member-balance totals are updated before the include check, and the cash change above
        // has already been applied, so an excluded member-balance payment still affects the notice
        // and the drawer cash but not the groups.
        if (isMemberBalancePayment) {
            memberBalanceNetAmount += paymentScope.netAmount
            memberBalanceReceiptAmount += paymentScope.receiptAmount
            memberBalanceRefundAmount += paymentScope.refundAmount
            if (!shouldIncludeShiftHandoverPayment(isMemberBalancePayment, includeMemberBalance)) {
                return@forEach
            }
        }

        // The group key is the display type code, so two payments with the same code but different
        // sources fall into different maps. A cashier group and an other group may therefore share
        // a code.
        when (source) {
            HandoverPaymentSource.CASHIER -> {
                cashierGroups.getOrPut(paymentTypeCode) {
                    HandoverCashierPaymentAccumulator(paymentTypeCode, methodName, methodNameResId)
                }.add(paymentScope)
            }
            HandoverPaymentSource.SCAN -> {
                otherGroups.getOrPut(paymentTypeCode) {
                    HandoverOtherPaymentAccumulator(paymentTypeCode, methodName, methodNameResId)
                }.addScan(paymentScope)
            }
            HandoverPaymentSource.KIOSK -> {
                otherGroups.getOrPut(paymentTypeCode) {
                    HandoverOtherPaymentAccumulator(paymentTypeCode, methodName, methodNameResId)
                }.addKiosk(paymentScope)
            }
        }
    }

    // Recharges go into the cashier groups keyed by their pay type code, with null or blank codes
    // grouped as MEMBER_RECHARGE. Cash and member-pay recharges get an empty name so their
    // resource label is shown, and a blank name with any other code falls back to the unknown
    // label.
    recharges.forEach { recharge ->
        val amount = normalizeShiftHandoverRechargeAmount(recharge.amount)
        if (amount.signum() == 0) return@forEach
        includedRechargeIds += recharge.id
        val typeCode = recharge.payTypeCode?.ifBlank { "MEMBER_RECHARGE" }
            ?: "MEMBER_RECHARGE"
        val paymentTypeName = recharge.payTypeName.orEmpty()
        val knownChannelCode = PaymentChannelCode.fromValue(typeCode)
        val methodName = if (knownChannelCode == PaymentChannelCode.CASH ||
            knownChannelCode == PaymentChannelCode.MEMBER_PAY
        ) {
            ""
        } else {
            paymentTypeName
        }
        val methodNameResId = when (knownChannelCode) {
            PaymentChannelCode.CASH -> R.string.pos_cash
            PaymentChannelCode.MEMBER_PAY -> CoreR.string.core_common_member_payment
            else -> if (paymentTypeName.isBlank()) CoreR.string.core_common_unknown else null
        }
        cashierGroups.getOrPut(typeCode) {
            HandoverCashierPaymentAccumulator(typeCode, methodName, methodNameResId)
        }.addMemberRecharge(amount)
        // Recharge cash reaches the drawer only when the group reports isCashMethod. Other
        // recharge channels appear in the tables but not in the cash formula.
        if (cashierGroups.getValue(typeCode).isCashMethod()) {
            cashierNetCash += amount
        }
    }

    // Cashier takings are all business net amounts plus all member stored-value net amounts,
    // summed across the cashier groups.
    val cashierPaymentAmount = calculateShiftHandoverCashierPayment(
        businessAmounts = cashierGroups.values.map(HandoverCashierPaymentAccumulator::businessNetAmount),
        memberRechargeAmounts = cashierGroups.values.map(HandoverCashierPaymentAccumulator::vipNetAmount)
    )
    val otherPaymentAmount = sumShiftHandoverAmounts(otherGroups.values.map(HandoverOtherPaymentAccumulator::netAmount))
    val handoverCashReserve = dataSnapshot.cashReserve
    // For example, a reserve of 200 plus 350 net cash minus 10 change gives an expected handover
    // cash of 540.
    val expectedHandoverCash = handoverCashReserve + cashierNetCash
    // Precedence is explicit argument, then the value stored in the snapshot, then the computed
    // expectation. The cash difference shown is therefore zero unless someone edited it.
    val actualHandoverCash = modifiedHandoverCash
        ?: dataSnapshot.modifiedHandoverCash
        ?: expectedHandoverCash
    val totalPaymentAmount = cashierPaymentAmount + otherPaymentAmount
    // Counts open orders from the snapshot that were created no later than the shift end.
    val unpaidOrderCount = dataSnapshot.unsettledOrders
        .count { order -> order.shouldCountAsUnsettledHandoverOrder(endAtMillis) }

    // The print summary is built only for a real handover id (greater than zero). The arguments
    // are positional, so their order must match the ShiftHandoverPrintSummary constructor.
    val summary = if (handoverId > 0) {
        ShiftHandoverPrintSummary(
            cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessNetAmount },
            cashierGroups.values.sumOf(HandoverCashierPaymentAccumulator::businessNetCount),
            cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.vipNetAmount },
            cashierGroups.values.sumOf(HandoverCashierPaymentAccumulator::vipNetCount),
            cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessReceiptAmount },
            cashierGroups.values.sumOf(HandoverCashierPaymentAccumulator::businessReceiptCount),
            cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessRefundAmount },
            cashierGroups.values.sumOf(HandoverCashierPaymentAccumulator::businessRefundCount),
            cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessNetAmount },
            otherGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.scanNetAmount },
            otherGroups.values.sumOf(HandoverOtherPaymentAccumulator::scanNetCount),
            otherGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.kioskNetAmount },
            otherGroups.values.sumOf(HandoverOtherPaymentAccumulator::kioskNetCount)
        )
    } else {
        ShiftHandoverPrintSummary.EMPTY
    }

    val notices = buildCheckoutNotices(
        memberBalanceAmount = memberBalanceNetAmount,
        unpaidOrderCount = unpaidOrderCount,
        includeMemberBalance = includeMemberBalance
    )
    val tips = buildCheckoutTips()
    val formulaSections = buildCheckoutSections(
        totalPayment = totalPaymentAmount,
        cashierPayment = cashierPaymentAmount,
        otherPayment = otherPaymentAmount,
        cashReserve = handoverCashReserve,
        cashPayment = cashierNetCash,
        expectedHandoverCash = expectedHandoverCash,
        actualHandoverCash = actualHandoverCash
    )
    val tables = buildCheckoutTables(
        cashierGroups = cashierGroups.values.toList(),
        otherGroups = otherGroups.values.toList(),
        includeMemberBalance = includeMemberBalance
    )
    // The three report lists each number their rows from 1 in the linked-map order. Cashier
    // payments and cashier details share the same numbering, and the other payments list starts
    // again from 1.
    val reportCashierPayments = cashierGroups.values.mapIndexed { index, item ->
        item.toReportPayment(
            (index + 1).toLong(),
            handoverId,
            shift.staffName,
            createTimeText
        )
    }
    val reportCashierPaymentDetails = cashierGroups.values.mapIndexed { index, item ->
        item.toReportPaymentDetail(
            (index + 1).toLong(),
            handoverId,
            shift.staffName,
            createTimeText
        )
    }
    val reportOtherPayments = otherGroups.values.mapIndexed { index, item ->
        item.toReportOtherPayment(
            (index + 1).toLong(),
            handoverId,
            shift.staffName,
            createTimeText
        )
    }

    return ShiftHandoverCheckoutStats(
        totalPayment = totalPaymentAmount,
        cashierPayment = cashierPaymentAmount,
        otherPayment = otherPaymentAmount,
        cashReserve = handoverCashReserve,
        cashPayment = cashierNetCash,
        originalHandoverCash = expectedHandoverCash,
        handoverCash = actualHandoverCash,
        memberBalanceAmount = memberBalanceNetAmount,
        memberRefundAmount = memberRefundAmount,
        unpaidOrderCount = unpaidOrderCount,
        notices = notices,
        tips = tips,
        checkoutSections = formulaSections,
        checkoutTables = tables,
        reportPayments = reportCashierPayments,
        reportPaymentDetails = reportCashierPaymentDetails,
        reportOtherPayments = reportOtherPayments,
        printSummary = summary,
        syncOrderIds = includedOrderIds,
        trackedOrderIds = fallbackOrderIds,
        trackedPaymentIds = includedPaymentIds,
        trackedRechargeRecordIds = includedRechargeIds,
        memberBalancePayAmount = memberBalanceReceiptAmount,
        memberBalanceRefundAmount = memberBalanceRefundAmount
    )
}

/**
 * Computes one total per shift for the handover cards without building tables. Shifts are grouped
 * by handover id so payments, orders and recharges are loaded once per group, either from a
 * supplied snapshot or from the database scoped to the current shop. Each shift then applies the
 * same inclusion filter and net scope calculation as the full builder, with member-balance
 * exclusion folded into the filter. A shift without an end time in endAtMillisByShiftId throws,
 * and duplicate shift ids overwrite each other in the result.
 */
internal fun buildShiftHandoverCardTotalPayments(
    shifts: List<PosShiftSessionSnapshot>,
    endAtMillisByShiftId: Map<String, Long>,
    includeMemberBalance: Boolean,
    sharedDataSnapshotsByHandoverId: Map<Long, ShiftHandoverCheckoutDataSnapshot> = emptyMap()
): Map<String, BigDecimal> {
    // An empty input returns at once, without touching the database or checking the shop.
    if (shifts.isEmpty()) return emptyMap()
    val database = CoreDatabaseManager.getDatabase()
    val currentShopId = ShopDataScope.requireCurrentShopId()
    shifts.forEach { shift ->
        require(shift.shopId == currentShopId) {
            "交班班次不属于当前店铺：expected=$currentShopId, actual=${shift.shopId}"
        }
    }
    val totals = linkedMapOf<String, BigDecimal>()
    // A supplied snapshot must belong to the current shop and match every shift in its group.
    // Otherwise data is queried by handover id and shop.
    shifts.groupBy(PosShiftSessionSnapshot::handoverId).forEach { (handoverId, groupedShifts) ->
        val dataSnapshot = sharedDataSnapshotsByHandoverId[handoverId]?.also { snapshot ->
            require(snapshot.shopId == currentShopId) { "交班卡片快照不属于当前门店" }
            groupedShifts.forEach(snapshot::requireMatches)
        }
        val cachedPayments = dataSnapshot?.paymentCandidates ?: database
            .orderPaymentDao()
            .getByHandoverId(handoverId, currentShopId)
            .withHandoverRefundActors(database, currentShopId)
        // Orders are queried only when at least one payment has an order id. With none, the map is
        // empty and every payment then fails the order-required filter.
        val cachedPaymentOrders = dataSnapshot?.paymentOrderMap ?: cachedPayments
            .mapNotNull(OrderPaymentEntity::orderId)
            .distinct()
            .takeIf(List<Long>::isNotEmpty)
            ?.let { orderIds ->
                database.orderInfoDao()
                    .getByIdsForShop(orderIds, currentShopId)
                    .mapNotNull { order -> order.id?.let { it to order } }
                    .toMap()
            }
            .orEmpty()
        val cachedRecharges = dataSnapshot?.rechargeCandidates ?: database
            .memberRechargeRecordDao()
            .getByHandoverId(handoverId, currentShopId)
        groupedShifts.forEach { shift ->
            val endAtMillis = endAtMillisByShiftId[shift.shiftId] ?: throw IllegalArgumentException(
                "班次 ${shift.shiftId} 缺少交班截止时间，禁止生成不完整的卡片金额"
            )
            // Unlike the full builder, scan, kiosk and cashier payments are all summed into one
            // figure here, with no split by source.
            val paymentAmount = cachedPayments
                .filter { payment ->
                    payment.shouldIncludeInHandover(
                        shift = shift,
                        endAtMillis = endAtMillis,
                        order = cachedPaymentOrders[payment.orderId]
                    ) &&
                        shouldIncludeShiftHandoverPayment(
                            isMemberBalancePayment = payment.isMemberBalancePayment(),
                            includeMemberBalance = includeMemberBalance
                        )
                }
                .fold(BigDecimal.ZERO) { acc, payment ->
                    val amount = payment.totalAmount ?: BigDecimal.ZERO
                    // Zero amounts leave the running total unchanged, matching the skip in the
                    // full builder.
                    if (amount.signum() == 0) return@fold acc
                    val paymentScope = resolveHandoverPaymentScopeAccounting(
                        paymentAmount = amount,
                        refund = payment.isRefundPayment() || amount < BigDecimal.ZERO,
                        originalReceiptInScope = payment.isRefundPayment() && payment.isOriginalReceiptInShift(
                            shift = shift,
                            order = cachedPaymentOrders[payment.orderId],
                            startAtMillis = shift.startAtMillis,
                            endAtMillis = endAtMillis,
                            orderSettleTime = cachedPaymentOrders[payment.orderId]?.settleTime
                        ),
                        confirmedChangeAmount = payment.confirmedChangeAmount,
                        refundedAmount = payment.refundedAmount
                    )
                    acc + paymentScope.netAmount
                }
            // Recharges pass through normalizeShiftHandoverRechargeAmount and are added to the
            // payment sum, so a shift's card total equals its payments' net plus its recharges.
            val rechargeAmount = cachedRecharges
                .filter { recharge -> recharge.shouldIncludeInHandover(shift, endAtMillis) }
                .fold(BigDecimal.ZERO) { acc, recharge ->
                    acc + normalizeShiftHandoverRechargeAmount(recharge.amount)
                }
            totals[shift.shiftId] = paymentAmount + rechargeAmount
        }
    }
    // The shop is checked again after all reads, so if the shop changed while totals were computed
    // an exception is raised instead of returning them.
    ShopDataScope.requireUnchanged(currentShopId)
    return totals
}

/**
 * Freezes handover statistics for submission. The caller must already hold a database transaction,
 * and the token's shop must still be current. The handover id is derived from staff id and end
 * time, and the snapshot is then loaded and the stats built inside runInTransaction. Building them
 * there keeps the stats consistent with the other writes of that transaction.
 */
internal fun prepareShiftHandoverSubmit(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    shift: PosShiftSessionSnapshot,
    endAtMillis: Long,
    createTimeText: String,
    beginTimeText: String,
    endTimeText: String,
    includeMemberBalance: Boolean
): PreparedShiftHandoverSubmit {
    ShopDataScope.requireUnchanged(token)
    // Fails fast when called outside a transaction, so the snapshot load below is always part of
    // the caller's transaction.
    check(database.inTransaction()) { "交班统计必须与流水归属和班次关闭同事务冻结" }
    val currentShopId = token.shopId
    require(shift.shopId == currentShopId) {
        "交班班次不属于当前门店：expected=$currentShopId, actual=${shift.shopId}"
    }
    // The id packs the end time and the low six digits of the staff id. For endAtMillis 5_000 and
    // staffId 1_234_567 it gives 5_000 * 1_000_000 + 234_567 = 5_000_234_567, and a negative staff
    // id contributes its absolute remainder.
    val handoverId = generateLocalHandoverId(shift.staffId, endAtMillis)
    return database.runInTransaction(Callable {
        val dataSnapshot = loadShiftHandoverCheckoutDataSnapshot(database, shift, token)
        PreparedShiftHandoverSubmit(
            shopId = currentShopId,
            shiftId = shift.shiftId,
            handoverId = handoverId,
            createTimeText = createTimeText,
            beginTimeText = beginTimeText,
            endTimeText = endTimeText,
            includeMemberBalance = includeMemberBalance,
            stats = buildShiftHandoverCheckoutStats(
                shift = shift,
                endAtMillis = endAtMillis,
                createTimeText = createTimeText,
                handoverId = handoverId,
                includeMemberBalance = includeMemberBalance,
                dataSnapshot = dataSnapshot
            )
        )
    })
}

/**
 * Builds daily settlement statistics for one business date. Orders are kept by shop, billing date
 * and non-VOID status. Payments must belong to a kept order and to the shop, be paid or refunded,
 * and either be a refund or have an order with a parsable settle time. All kept payments go into
 * cashier groups and recharges are added as stored value, with no cash drawer formula. Recharge
 * records are used as the snapshot provides them, with no extra filter.
 */
internal fun buildDailySettlementCheckoutStats(
    scope: DailySettlementScope,
    includeMemberBalance: Boolean,
    dataSnapshot: DailySettlementDataSnapshot = loadDailySettlementDataSnapshot(scope)
): DailySettlementCheckoutStats {
    val currentShopId = ShopDataScope.requireCurrentShopId()
    val rawOrders = dataSnapshot.orderCandidates.orders
    val orders = rawOrders
        .filter { order ->
            order.deptId == currentShopId &&
                order.billingDate == scope.businessDate &&
                order.orderStatus != "VOID"
        }
    val orderMap = orders.mapNotNull { order -> order.id?.let { it to order } }.toMap()
    val allPayments = dataSnapshot.orderCandidates.payments
    val payments = allPayments.filter { payment ->
        val order = orderMap[payment.orderId]
        val valid = payment.id != null &&
                payment.deptId == currentShopId &&
            order != null &&
                payment.isPaidOrRefundPayment() &&
                (payment.isRefundPayment() ||
                    parseHandoverSettlementTimeMillis(order.settleTime) != null)
        valid
    }
    val recharges = dataSnapshot.rechargeRecords

    val cashierGroups = linkedMapOf<String, HandoverCashierPaymentAccumulator>()
    var memberBalanceNetAmount = BigDecimal.ZERO
    var memberRefundAmount = BigDecimal.ZERO
    payments.forEach { payment ->
        val order = orderMap[payment.orderId] ?: return@forEach
        val paymentTypeCode = payment.displayTypeCode()
        val amount = payment.totalAmount ?: BigDecimal.ZERO
        // The amount is made positive before scoping, so a refund of -20 enters as 20 with the
        // refund flag set. This differs from the shift builder, which passes the signed amount.
        val netAmount = amount.abs()
        if (netAmount.signum() == 0) return@forEach
        val isMemberBalancePayment = payment.isMemberBalancePayment()
        val isRefund = payment.isRefundPayment() || amount < BigDecimal.ZERO
        val paymentScope = resolveHandoverPaymentScopeAccounting(
            paymentAmount = netAmount,
            refund = isRefund,
            originalReceiptInScope = payment.isRefundPayment() &&
                payment.originalReceiptAccountingTimeMillis(order.settleTime) != null,
            confirmedChangeAmount = payment.confirmedChangeAmount,
            refundedAmount = payment.refundedAmount
        )
        memberRefundAmount += resolveShiftHandoverMemberRefundAmount(
            paymentAmount = paymentScope.refundAmount,
            refund = isRefund,
            paymentMemberId = payment.vipMemId,
            orderMemberId = order.vipMemId
        )
        // Member-balance net is always summed for the notice. When member balance is excluded, the
        // payment stops here and never reaches a group.
        if (isMemberBalancePayment) {
            memberBalanceNetAmount += paymentScope.netAmount
            if (!includeMemberBalance) return@forEach
        }
        cashierGroups.getOrPut(paymentTypeCode) {
            HandoverCashierPaymentAccumulator(paymentTypeCode, payment.displayMethodName(), payment.displayMethodNameResId())
        }.add(paymentScope)
    }
    recharges.forEach { recharge ->
        val amount = normalizeShiftHandoverRechargeAmount(recharge.amount)
        if (amount.signum() == 0) return@forEach
        val typeCode = recharge.payTypeCode?.ifBlank { "MEMBER_RECHARGE" }
            ?: "MEMBER_RECHARGE"
        val paymentTypeName = recharge.payTypeName.orEmpty()
        val knownChannelCode = PaymentChannelCode.fromValue(typeCode)
        val methodName = if (knownChannelCode == PaymentChannelCode.CASH ||
            knownChannelCode == PaymentChannelCode.MEMBER_PAY
        ) {
            ""
        } else {
            paymentTypeName
        }
        val methodNameResId = when (knownChannelCode) {
            PaymentChannelCode.CASH -> R.string.pos_cash
            PaymentChannelCode.MEMBER_PAY -> CoreR.string.core_common_member_payment
            else -> if (paymentTypeName.isBlank()) CoreR.string.core_common_unknown else null
        }
        cashierGroups.getOrPut(typeCode) {
            HandoverCashierPaymentAccumulator(typeCode, methodName, methodNameResId)
        }.addMemberRecharge(amount)
    }

    val businessPaymentAmount = cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessNetAmount }
    val memberRechargeAmount = cashierGroups.values.fold(BigDecimal.ZERO) { acc, item -> acc + item.vipNetAmount }
    val totalPaymentAmount = businessPaymentAmount + memberRechargeAmount
    // The scope end is exclusive while the unsettled check is inclusive, so 1 is subtracted. For
    // example, an exclusive end of 86_400_000 becomes an inclusive bound of 86_399_999.
    val unpaidOrderCount = orders.count { it.shouldCountAsUnsettledHandoverOrder(scope.endAtMillisExclusive - 1) }
    val notices = buildCheckoutNotices(
        memberBalanceAmount = memberBalanceNetAmount,
        unpaidOrderCount = unpaidOrderCount,
        includeMemberBalance = includeMemberBalance
    )
    val tips = listOf(
        ShiftHandoverTextTipUiState(
            content = "",
            title = "",
            titleResId = R.string.pos_payment_reconciliation,
            contentResId = R.string.pos_daily_payment_reconciliation_description
        ),
        ShiftHandoverTextTipUiState(
            content = "",
            title = "",
            titleResId = R.string.pos_statistics,
            contentResId = R.string.pos_only_order_data_that_has_completed_checkout_will_be_counted
        )
    )
    // Shows a single formula, total payment = business receipts + member stored value, using the
    // sums computed above.
    val formulaSections = listOf(
        ShiftHandoverFormulaSectionUiState(
            title = "",
            titleResId = R.string.pos_total_payment_amount,
            metrics = listOf(
                runtimeCheckoutFormulaMetric(R.string.pos_total_payment_amount, totalPaymentAmount),
                runtimeCheckoutFormulaMetric(R.string.pos_business_receipt_amount, businessPaymentAmount),
                runtimeCheckoutFormulaMetric(R.string.pos_member_stored_value_collection_amount, memberRechargeAmount)
            ),
            operators = listOf("=", "+")
        )
    )
    val tables = buildDailyCheckoutTables(
        storeGroups = cashierGroups.values.toList(),
        includeMemberBalance = includeMemberBalance
    )

    return DailySettlementCheckoutStats(
        notices = notices,
        tips = tips,
        checkoutSections = formulaSections,
        checkoutTables = tables,
        unpaidOrderCount = unpaidOrderCount,
        memberRefundAmount = memberRefundAmount
    )
}

/**
 * Builds one row per payment method with the combined business and stored-value net amount and the
 * sum of both counts, followed by a summary row. The total cell uses core_common_total and column
 * 1 is right-aligned.
 */
private fun buildDailyPaymentTotalTable(
    storeGroups: List<HandoverCashierPaymentAccumulator>
): ShiftHandoverTableSectionUiState {
    val rows = storeGroups.map { group ->
        ShiftHandoverTableRowUiState(
            cells = listOf(
                group.methodName,
                formatHandoverAmount(group.totalNetAmount),
                (group.businessNetCount + group.vipNetCount).toString()
            ),
            cellResIds = listOfNotNull(group.methodNameResId)
        )
    }
    val totalRow = ShiftHandoverTableRowUiState(
        cells = listOf(
            "",
            formatHandoverAmount(storeGroups.fold(BigDecimal.ZERO) { acc, item -> acc + item.totalNetAmount }),
            storeGroups.sumOf { it.businessNetCount + it.vipNetCount }.toString()
        ),
        rightAlignedColumns = setOf(1),
        cellResIds = listOf(CoreR.string.core_common_total),
        summaryRow = true
    )
    return ShiftHandoverTableSectionUiState(
        type = ShiftHandoverTableSectionType.DAILY_PAYMENT_TOTAL,
        title = "",
        titleResId = R.string.pos_payment_total,
        columns = List(3) { "" },
        columnResIds = listOf(
            R.string.pos_payment_method,
            R.string.pos_amount_actually_received,
            R.string.pos_number_of_payments_received
        ),
        rows = rows + totalRow
    )
}

/**
 * Returns three daily tables in a fixed order: payment total, collection summary and refund
 * details. The summary carries the excluded-member-balance subtitle only when member balance is
 * left out.
 */
private fun buildDailyCheckoutTables(
    storeGroups: List<HandoverCashierPaymentAccumulator>,
    includeMemberBalance: Boolean
): List<ShiftHandoverTableSectionUiState> {
    val paymentTotalTable = buildDailyPaymentTotalTable(storeGroups)
    val collectionSummaryTable = ShiftHandoverTableSectionUiState(
        type = ShiftHandoverTableSectionType.DAILY_COLLECTION_SUMMARY,
        title = "",
        titleResId = R.string.pos_daily_collection_summary,
        columns = List(5) { "" },
        columnResIds = listOf(
            R.string.pos_payment_method,
            R.string.pos_business_receipt_amount,
            R.string.pos_number_of_business_collections,
            R.string.pos_member_stored_value_collection_amount,
            R.string.pos_number_of_member_stored_value_collections
        ),
        rows = buildCashierPaymentRows(storeGroups),
        subtitleResId = if (includeMemberBalance) null else R.string.pos_excluding_the_amount_received_for_membership_balance_payment
    )
    val refundDetailsTable = ShiftHandoverTableSectionUiState(
        type = ShiftHandoverTableSectionType.DAILY_COLLECTION_REFUND_DETAILS,
        title = "",
        titleResId = R.string.pos_daily_collection_refund_details,
        columns = List(6) { "" },
        columnResIds = listOf(
            R.string.pos_payment_method,
            R.string.pos_payment_amount,
            R.string.pos_number_of_payments_received,
            R.string.pos_refund_amount,
            R.string.pos_number_of_refunds,
            R.string.pos_amount_actually_received
        ),
        rows = buildCashierPaymentDetailRows(storeGroups),
        subtitleResId = R.string.pos_daily_collection_refund_description
    )
    return listOf(
        paymentTotalTable,
        collectionSummaryTable,
        refundDetailsTable
    )
}

/**
 * Always returns the member-balance notice first, with a toggle action that is the opposite of the
 * current includeMemberBalance setting. The unsettled-orders notice is appended only when the
 * count is above zero, so the list holds one or two entries.
 */
fun buildCheckoutNotices(
    memberBalanceAmount: BigDecimal,
    unpaidOrderCount: Int,
    includeMemberBalance: Boolean
): List<ShiftHandoverNoticeUiState> {
    return buildList {
        add(
            ShiftHandoverNoticeUiState(
                title = "",
                highlightText = "",
                description = "",
                actionText = "",
                highlightArguments = listOf(CoreMoneyFormatter.format(memberBalanceAmount)),
                titleResId = R.string.pos_member_balance_net_receipts,
                descriptionResId = if (includeMemberBalance) {
                    R.string.pos_is_included_in_the_payment_format
                } else {
                    R.string.pos_is_not_included_in_the_payment_format
                },
                actionTextResId = if (includeMemberBalance) {
                    R.string.pos_member_balance_exclude
                } else {
                    R.string.pos_member_balance_include
                },
                actionType = if (includeMemberBalance) {
                    ShiftHandoverNoticeAction.EXCLUDE_MEMBER_BALANCE
                } else {
                    ShiftHandoverNoticeAction.INCLUDE_MEMBER_BALANCE
                }
            )
        )
        if (unpaidOrderCount > 0) {
            add(
                ShiftHandoverNoticeUiState(
                    title = "",
                    highlightText = "",
                    description = "",
                    actionText = "",
                    highlightArguments = listOf(unpaidOrderCount.toString()),
                titleResId = R.string.pos_there_are_currently_unsettled_orders,
                highlightTextResId = R.string.pos_exist,
                descriptionResId = R.string.pos_orders_have_not_been_settled_and_are_not_included_in_format,
                actionTextResId = R.string.pos_checkout_2,
                actionType = ShiftHandoverNoticeAction.OPEN_UNSETTLED_ORDERS
                )
            )
        }
    }
}

/**
 * Returns the two static shift tips. The empty text fields are filled from the resource ids.
 */
private fun buildCheckoutTips(): List<ShiftHandoverTextTipUiState> {
    return listOf(
        ShiftHandoverTextTipUiState(
            content = "",
            title = "",
            titleResId = R.string.pos_payment_reconciliation,
            contentResId = R.string.pos_all_payments_received_during_this_shift_are_counted_regardless_of_2
        ),
        ShiftHandoverTextTipUiState(
            content = "",
            title = "",
            titleResId = R.string.pos_statistics,
            contentResId = R.string.pos_only_order_data_that_has_completed_checkout_will_be_counted
        )
    )
}

/**
 * Returns the takings formula (total = cashier + other) and the cash formula (reserve + cash =
 * expected). The cash formula also carries supplemental metrics for the actual cash and its
 * difference from the expected value, plus an edit action. For example, an expected value of 540
 * and an actual value of 545 give a difference shown as +5.00.
 */
fun buildCheckoutSections(
    totalPayment: BigDecimal,
    cashierPayment: BigDecimal,
    otherPayment: BigDecimal,
    cashReserve: BigDecimal,
    cashPayment: BigDecimal,
    expectedHandoverCash: BigDecimal,
    actualHandoverCash: BigDecimal
): List<ShiftHandoverFormulaSectionUiState> {
    return listOf(
        ShiftHandoverFormulaSectionUiState(
            title = "",
            titleResId = R.string.pos_total_amount_collected_for_this_shift,
            metrics = listOf(
                runtimeCheckoutFormulaMetric(R.string.pos_total_amount_collected_for_this_shift, totalPayment),
                runtimeCheckoutFormulaMetric(R.string.pos_cashier_takings, cashierPayment),
                runtimeCheckoutFormulaMetric(R.string.pos_other_takings, otherPayment)
            ),
            operators = listOf("=", "+")
        ),
        ShiftHandoverFormulaSectionUiState(
            title = "",
            titleResId = R.string.pos_hand_over_cash,
            metrics = listOf(
                runtimeCheckoutFormulaMetric(CoreR.string.core_common_opening_cash, cashReserve),
                runtimeCheckoutFormulaMetric(R.string.pos_cash_collection, cashPayment),
                runtimeCheckoutFormulaMetric(R.string.pos_hand_over_cash, expectedHandoverCash)
            ),
            operators = listOf("+", "="),
            supplementalMetrics = listOf(
                runtimeCheckoutFormulaMetric(R.string.pos_actual_cash_handover, actualHandoverCash),
                runtimeCheckoutFormulaMetric(
                    R.string.pos_cash_difference,
                    actualHandoverCash - expectedHandoverCash,
                    includeSign = true
                )
            ),
            footerActionText = "",
            footerActionTextResId = CoreR.string.core_common_edit,
            footerActionType = ShiftHandoverFormulaAction.EDIT_HANDOVER_CASH,
            suffixTextResId = R.string.pos_local
        )
    )
}

/**
 * Wraps a titled amount for a formula. Signed formatting is used only when asked, so only the cash
 * difference shows a plus sign.
 */
private fun runtimeCheckoutFormulaMetric(
    titleResId: Int,
    amount: BigDecimal,
    includeSign: Boolean = false
): ShiftHandoverFormulaMetricUiState {
    return ShiftHandoverFormulaMetricUiState(
        title = "",
        amountText = if (includeSign) {
            formatSignedHandoverAmount(amount)
        } else {
            formatHandoverAmount(amount)
        },
        titleResId = titleResId,
        amount = amount
    )
}

/**
 * Builds the three shift tables: cashier summary, cashier receipt and refund detail, and
 * non-cashier scan and kiosk summary. Both summary tables show the exclusion subtitle when member
 * balance is left out.
 */
private fun buildCheckoutTables(
    cashierGroups: List<HandoverCashierPaymentAccumulator>,
    otherGroups: List<HandoverOtherPaymentAccumulator>,
    includeMemberBalance: Boolean
): List<ShiftHandoverTableSectionUiState> {
    return listOf(
        ShiftHandoverTableSectionUiState(
            type = ShiftHandoverTableSectionType.CASHIER_COLLECTION_SUMMARY,
            title = "",
            titleResId = CoreR.string.print_cashier_collection_summary,
            columns = List(5) { "" },
            columnResIds = listOf(
                R.string.pos_payment_method,
                R.string.pos_business_receipt_amount,
                R.string.pos_number_of_business_collections,
                R.string.pos_member_stored_value_collection_amount,
                R.string.pos_number_of_member_stored_value_collections
            ),
            rows = buildCashierPaymentRows(cashierGroups),
            subtitleResId = if (includeMemberBalance) null else R.string.pos_excluding_the_amount_received_for_membership_balance_payment
        ),
        ShiftHandoverTableSectionUiState(
            type = ShiftHandoverTableSectionType.CASHIER_COLLECTION_REFUND_DETAILS,
            title = "",
            titleResId = CoreR.string.print_cashier_receipt_refund_details,
            columns = List(6) { "" },
            columnResIds = listOf(
                R.string.pos_payment_method,
                R.string.pos_payment_amount,
                R.string.pos_number_of_payments_received,
                R.string.pos_refund_amount,
                R.string.pos_number_of_refunds,
                R.string.pos_amount_actually_received
            ),
            rows = buildCashierPaymentDetailRows(cashierGroups),
            subtitleResId = R.string.pos_the_amount_collected_for_this_shift_will_be_deducted_from
        ),
        ShiftHandoverTableSectionUiState(
            type = ShiftHandoverTableSectionType.NON_CASHIER_COLLECTION_SUMMARY,
            title = "",
            titleResId = CoreR.string.print_non_cashier_collection_summary,
            columns = List(5) { "" },
            columnResIds = listOf(
                R.string.pos_payment_method,
                R.string.pos_scan_code_to_order_payment_amount,
                R.string.pos_scan_code_to_order_and_receive_payment,
                R.string.pos_kiosk_payment_amount,
                R.string.pos_number_of_payments_received_by_kiosk
            ),
            rows = buildOtherPaymentRows(otherGroups),
            subtitleResId = if (includeMemberBalance) null else R.string.pos_excluding_the_amount_received_for_membership_balance_payment
        )
    )
}

/**
 * Each method row shows a dash and mutes columns 3 and 4 when its stored-value amount or count is
 * zero. The total row always prints numbers, even when they are zero.
 */
private fun buildCashierPaymentRows(groups: List<HandoverCashierPaymentAccumulator>): List<ShiftHandoverTableRowUiState> {
    val rows = groups.map { group ->
        ShiftHandoverTableRowUiState(
            cells = listOf(
                group.methodName,
                formatHandoverAmount(group.businessNetAmount),
                group.businessNetCount.toString(),
                group.vipNetAmount.toAmountOrDash(),
                group.vipNetCount.toCountOrDash()
            ),
            cellResIds = listOfNotNull(group.methodNameResId),
            mutedColumns = buildSet {
                if (group.vipNetAmount.signum() == 0) add(3)
                if (group.vipNetCount == 0) add(4)
            }
        )
    }
    val totalRow = ShiftHandoverTableRowUiState(
        cells = listOf(
            "",
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessNetAmount }),
            groups.sumOf { it.businessNetCount }.toString(),
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.vipNetAmount }),
            groups.sumOf { it.vipNetCount }.toString()
        ),
        rightAlignedColumns = setOf(3),
        cellResIds = listOf(CoreR.string.core_common_total),
        summaryRow = true
    )
    return rows + totalRow
}

/**
 * Refund columns 3 and 4 are muted only when a group has both a zero refund amount and a zero
 * refund count.
 */
private fun buildCashierPaymentDetailRows(groups: List<HandoverCashierPaymentAccumulator>): List<ShiftHandoverTableRowUiState> {
    val rows = groups.map { group ->
        ShiftHandoverTableRowUiState(
            cells = listOf(
                group.methodName,
                formatHandoverAmount(group.businessReceiptAmount),
                group.businessReceiptCount.toString(),
                formatHandoverAmount(group.businessRefundAmount),
                group.businessRefundCount.toString(),
                formatHandoverAmount(group.businessNetAmount)
            ),
            cellResIds = listOfNotNull(group.methodNameResId),
            mutedColumns = if (group.businessRefundAmount.signum() == 0 && group.businessRefundCount == 0) {
                setOf(3, 4)
            } else {
                emptySet()
            }
        )
    }
    val totalRow = ShiftHandoverTableRowUiState(
        cells = listOf(
            "",
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessReceiptAmount }),
            groups.sumOf { it.businessReceiptCount }.toString(),
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessRefundAmount }),
            groups.sumOf { it.businessRefundCount }.toString(),
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.businessNetAmount })
        ),
        rightAlignedColumns = setOf(5),
        cellResIds = listOf(CoreR.string.core_common_total),
        summaryRow = true
    )
    return rows + totalRow
}

/**
 * One row per other-payment group with scan and kiosk net amounts and counts. The summary row
 * right-aligns the two amount columns.
 */
private fun buildOtherPaymentRows(groups: List<HandoverOtherPaymentAccumulator>): List<ShiftHandoverTableRowUiState> {
    val rows = groups.map { group ->
        ShiftHandoverTableRowUiState(
            cells = listOf(
                group.methodName,
                formatHandoverAmount(group.scanNetAmount),
                group.scanNetCount.toString(),
                formatHandoverAmount(group.kioskNetAmount),
                group.kioskNetCount.toString()
            ),
            cellResIds = listOfNotNull(group.methodNameResId)
        )
    }
    val totalRow = ShiftHandoverTableRowUiState(
        cells = listOf(
            "",
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.scanNetAmount }),
            groups.sumOf { it.scanNetCount }.toString(),
            formatHandoverAmount(groups.fold(BigDecimal.ZERO) { acc, item -> acc + item.kioskNetAmount }),
            groups.sumOf { it.kioskNetCount }.toString()
        ),
        rightAlignedColumns = setOf(1, 3),
        cellResIds = listOf(CoreR.string.core_common_total),
        summaryRow = true
    )
    return rows + totalRow
}

/**
 * Chooses the payment event time from pay, create or update time according to payStatus. It then
 * resolves the accounting time from that event and the order settle time, and accepts it inside an
 * inclusive window whose end is raised to the start if it lies before it.
 */
private fun OrderPaymentEntity.isInShift(
    startAtMillis: Long,
    endAtMillis: Long,
    orderSettleTime: String?
): Boolean {
    val paymentTime = parseHandoverPaymentTimeMillis(
        resolveHandoverPaymentEventTimeText(payTime, createTime, updateTime, payStatus)
    )
    val timeMillis = resolveShiftHandoverAccountingTimeMillis(
        orderSettledAtMillis = parseHandoverSettlementTimeMillis(orderSettleTime),
        paymentEventAtMillis = paymentTime,
        refund = isRefundPayment()
    )
    return timeMillis != null && timeMillis in startAtMillis..endAtMillis.coerceAtLeast(startAtMillis)
}

/**
 * A cashier payment whose original collector is not the shift's staff is never treated as an
 * original receipt of this shift. Other sources go straight to the time check.
 */
private fun OrderPaymentEntity.isOriginalReceiptInShift(
    shift: PosShiftSessionSnapshot,
    order: OrderInfoEntity?,
    startAtMillis: Long,
    endAtMillis: Long,
    orderSettleTime: String?
): Boolean {
    if (order.resolveHandoverPaymentSource(this) == HandoverPaymentSource.CASHIER &&
        !isCashierPaymentOwnedByShift(shift.staffId, collectionStaffId)
    ) {
        return false
    }
    val timeMillis = originalReceiptAccountingTimeMillis(orderSettleTime = orderSettleTime)
    return timeMillis != null && timeMillis in startAtMillis..endAtMillis.coerceAtLeast(startAtMillis)
}

/**
 * Uses only payTime and createTime, with update time and status passed as null, so a later update
 * cannot move the original receipt time.
 */
private fun OrderPaymentEntity.originalReceiptAccountingTimeMillis(
    orderSettleTime: String?
): Long? {
    val paymentTime = parseHandoverPaymentTimeMillis(
        resolveHandoverPaymentEventTimeText(payTime, createTime, null, null)
    )
    return resolveHandoverOriginalReceiptTimeMillis(
        orderSettledAtMillis = parseHandoverSettlementTimeMillis(orderSettleTime),
        originalPaymentAtMillis = paymentTime,
        paymentAmount = totalAmount
    )
}

/**
 * Tried in this order. Non-lenient parsing rejects text that matches none of them, and the parse
 * then gives null.
 */
private val HANDOVER_TIME_PATTERNS = listOf(
    "yyyy-MM-dd HH:mm:ss",
    "yyyy/MM/dd HH:mm:ss",
    "dd/MM/yyyy HH:mm:ss"
)

/** 按 UTC 解析订单结算时间，空白或无法解析时返回 null。 */
fun parseHandoverSettlementTimeMillis(rawText: String?): Long? {
    val text = rawText?.trim().orEmpty()
    if (text.isBlank()) return null
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = text,
        patterns = HANDOVER_TIME_PATTERNS,
        timeZone = CoreTimeManager.utcTimeZone(),
        locale = java.util.Locale.US,
        lenient = false,
        normalizeFraction = true
    )?.time
}

/**
 * A payment is included only when it has an id and an order that is not VOID, carries the shift's
 * handover id and is paid or refunded. A cashier payment must also be owned by the shift's staff
 * for its event (collection or refund), and all sources must fall in the shift window.
 */
private fun OrderPaymentEntity.shouldIncludeInHandover(
    shift: PosShiftSessionSnapshot,
    endAtMillis: Long,
    order: OrderInfoEntity?
): Boolean {
    val paymentId = id
    return paymentId != null &&
        order != null &&
        handoverId.belongsToTargetHandover(shift.handoverId) &&
        order.orderStatus != OrderLifecycleStatus.VOID.storageValue &&
        isPaidOrRefundPayment() &&
        order.resolveHandoverPaymentSource(this).let { source ->
            when (source) {
                HandoverPaymentSource.CASHIER -> isCashierPaymentEventOwnedByShift(
                    shiftStaffId = shift.staffId,
                    collectionStaffId = collectionStaffId,
                    refundStaffId = refundStaffId,
                    refund = isRefundPayment() || (totalAmount?.signum() ?: 0) < 0
                )
                HandoverPaymentSource.SCAN,
                HandoverPaymentSource.KIOSK -> true
            }
        } &&
        isInShift(shift.startAtMillis, endAtMillis, order.settleTime)
}

/**
 * The time bounds are inclusive on both ends, and an end before the start is raised to the start.
 * An unparsable createTime excludes the record.
 */
private fun MemberRechargeRecordEntity.shouldIncludeInHandover(
    shift: PosShiftSessionSnapshot,
    endAtMillis: Long
): Boolean {
    val rechargeTime = parseHandoverTimeMillis(createTime)
    return handoverId.belongsToTargetHandover(shift.handoverId) &&
        amount > BigDecimal.ZERO &&
        staffId == shift.staffId &&
        rechargeTime != null &&
        rechargeTime <= endAtMillis.coerceAtLeast(shift.startAtMillis) &&
        shift.startAtMillis <= rechargeTime
}

/**
 * Plain equality, so a null on both sides counts as a match: a record with no handover id belongs
 * to a shift snapshot that also has none.
 */
private fun Long?.belongsToTargetHandover(targetHandoverId: Long?): Boolean {
    return this == targetHandoverId
}

/**
 * Falls back from payType to channelType to payTypeName, skipping blanks, and finally to UNKNOWN.
 * For example, a null payType, blank channelType and name Card give the key Card.
 */
private fun OrderPaymentEntity.displayTypeCode(): String {
    return payType.orEmpty().ifBlank { channelType.orEmpty() }.ifBlank { payTypeName.orEmpty() }.ifBlank { "UNKNOWN" }
}

/**
 * Id-less orders and orders in a terminal state never count. The time falls back from create to
 * update to settle only on null, so a blank createTime is parsed as-is, yields null and the order
 * is not counted.
 */
private fun OrderInfoEntity.shouldCountAsUnsettledHandoverOrder(endAtMillis: Long): Boolean {
    if (id == null || OrderLifecycleStatus.fromStorageValue(orderStatus).isTerminal()) return false
    val createdAt = parseHandoverTimeMillis(createTime ?: updateTime ?: settleTime)
    return createdAt != null && createdAt <= endAtMillis.coerceAtLeast(0L)
}

/**
 * The low six digits of the staff id are kept by HANDOVER_ID_STAFF_MOD and made non-negative, and
 * a negative end time is treated as zero.
 */
private fun generateLocalHandoverId(staffId: Long, endAtMillis: Long): Long {
    return endAtMillis.coerceAtLeast(0L) * HANDOVER_ID_STAFF_MOD + (staffId % HANDOVER_ID_STAFF_MOD).absoluteValue
}

/**
 * A missing order passes a null order source, so the source is then resolved from the payment
 * alone.
 */
private fun OrderInfoEntity?.resolveHandoverPaymentSource(payment: OrderPaymentEntity): HandoverPaymentSource {
    return resolveHandoverPaymentSource(
        paymentSource = payment.source,
        orderSource = this?.orderSource
    )
}

/**
 * Member-balance and cash payments get an empty name so the label comes from
 * displayMethodNameResId instead.
 */
private fun OrderPaymentEntity.displayMethodName(): String {
    if (isMemberBalancePayment()) return ""
    if (isCashPayment()) return ""
    return payTypeName.orEmpty()
}

/**
 * Returns a fixed label for member balance and cash, no label when a pay type name exists, and the
 * unknown label when the name is blank.
 */
private fun OrderPaymentEntity.displayMethodNameResId(): Int? {
    if (isMemberBalancePayment()) return CoreR.string.core_common_member_payment
    if (isCashPayment()) return R.string.pos_cash
    return if (payTypeName.orEmpty().isNotBlank()) null else CoreR.string.core_common_unknown
}

private fun OrderPaymentEntity.isRefundPayment(): Boolean {
    return PayStatus.fromValue(payStatus) == PayStatus.REFUND
}

/**
 * Only PAID and REFUND statuses pass, so pending or failed payments never reach any total.
 */
private fun OrderPaymentEntity.isPaidOrRefundPayment(): Boolean {
    return isRefundPayment() || PayStatus.fromValue(payStatus) == PayStatus.PAID
}

private fun OrderPaymentEntity.isMemberBalancePayment(): Boolean {
    return PaymentChannelIdentity.isMemberBalance(payType)
}

private fun OrderPaymentEntity.isCashPayment(): Boolean {
    return PaymentChannelIdentity.isCash(payType)
}

/**
 * A zero amount is shown as a dash instead of a formatted zero.
 */
private fun BigDecimal.toAmountOrDash(): String {
    return if (signum() == 0) "-" else formatHandoverAmount(this)
}

private fun Int.toCountOrDash(): String {
    return if (this == 0) "-" else toString()
}

/**
 * Multiplier that reserves six decimal digits of the handover id for the staff part.
 */
private const val HANDOVER_ID_STAFF_MOD = 1_000_000L

fun formatHandoverAmount(amount: BigDecimal): String {
    return CoreMoneyFormatter.formatDisplayNumber(amount)
}

/**
 * The amount is rounded before the sign test, so the sign follows the rounded value. Only positive
 * values get a plus sign, and zero gets none.
 */
fun formatSignedHandoverAmount(amount: BigDecimal): String {
    val normalized = CoreMoneyFormatter.round(amount)
    val sign = if (normalized > BigDecimal.ZERO) "+" else ""
    return sign + formatHandoverAmount(normalized)
}

/**
 * Business and stored-value lists are concatenated and summed together. Empty lists give zero.
 */
fun calculateShiftHandoverCashierPayment(
    businessAmounts: List<BigDecimal>,
    memberRechargeAmounts: List<BigDecimal>
): BigDecimal {
    return sumShiftHandoverAmounts(businessAmounts + memberRechargeAmounts)
}

private fun sumShiftHandoverAmounts(amounts: List<BigDecimal>): BigDecimal {
    return amounts.fold(BigDecimal.ZERO) { acc, item -> acc + item }
}

/**
 * Same UTC parsing as the settlement parser. It is used for recharge creation times and order
 * creation times.
 */
private fun parseHandoverTimeMillis(rawText: String?): Long? {
    val text = rawText?.trim().orEmpty()
    if (text.isBlank()) return null
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = text,
        patterns = HANDOVER_TIME_PATTERNS,
        timeZone = CoreTimeManager.utcTimeZone(),
        locale = Locale.US,
        lenient = false,
        normalizeFraction = true
    )?.time
}

/**
 * Same parsing rules, applied to payment event times chosen by
 * resolveHandoverPaymentEventTimeText.
 */
fun parseHandoverPaymentTimeMillis(rawText: String?): Long? {
    val text = rawText?.trim().orEmpty()
    if (text.isBlank()) return null
    return CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value = text,
        patterns = HANDOVER_TIME_PATTERNS,
        timeZone = CoreTimeManager.utcTimeZone(),
        locale = Locale.US,
        lenient = false,
        normalizeFraction = true
    )?.time
}

/**
 * Excludes a payment only when it is a member-balance payment and member balance is not included.
 * All other payments pass.
 */
fun shouldIncludeShiftHandoverPayment(
    isMemberBalancePayment: Boolean,
    includeMemberBalance: Boolean
): Boolean {
    return !isMemberBalancePayment || includeMemberBalance
}
