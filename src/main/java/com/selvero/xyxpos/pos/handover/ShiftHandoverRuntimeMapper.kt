/*
 * Turns locally stored shift sessions and checkout data into screen state for three screens: the
 * shift handover page, one shift's handover detail and the daily settlement detail. Each builder
 * switches to Dispatchers.IO and loads the shift or daily scope. It computes checkout statistics
 * and then business statistics inside a single data snapshot, so both sets of figures come from
 * the same data. Finally it fills UI state objects with formatted money, date and duration text.
 * The handover page calls ensureShiftHandoverRuntimeScopeActive at the start and again once the
 * state is built.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftAlertUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeAction
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftInfoCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftProfileUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSummaryMetricUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the handover page for the fixed shift in runtimeScope. It loads and matches the shift,
 * picks the overlapping session cards, computes the totals and maps everything to cards and
 * metrics.
 */
internal suspend fun buildRuntimeShiftHandoverUiState(
    runtimeScope: ShiftHandoverRuntimeScope
): ShiftHandoverUiState = withContext(Dispatchers.IO) {
    ensureShiftHandoverRuntimeScopeActive(runtimeScope)
    // A missing shift throws IllegalArgumentException instead of falling back to the current or
    // another staff member's shift.
    val shift = PosShiftSession.loadShiftById(runtimeScope.shiftId)
        ?: throw IllegalArgumentException("交班页面固定班次不存在，拒绝切换到其它员工班次")
    requireShiftHandoverScopeMatchesShift(runtimeScope, shift)
    // The account is kept only when the signed-in staff id equals the scope's staffId. Otherwise
    // it is null and the profile has no avatar.
    val account = PosStaffSession.loadCurrentStaff()?.takeIf { it.id == runtimeScope.staffId }
    val handedOverAt = shift.displayHandoverAtMillis()
    val includeMemberBalanceInHandover = ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover
    val workDuration = formatShiftDuration(shift.startAtMillis, handedOverAt)
    // Cards cover every stored shift that intersects this shift's window, from its start to
    // handedOverAt, including shifts of other staff.
    val cardRecords = selectShiftHandoverCardRecords(
        records = PosShiftSession.loadIntersectingShifts(
            beginAtMillis = shift.startAtMillis,
            endAtMillis = handedOverAt
        ),
        currentShiftId = shift.shiftId,
        currentStaffId = shift.staffId
    )
    // Each card's end time is computed once here. For shifts not yet handed over,
    // displayHandoverAtMillis returns "now", so reading it again later would give card totals and
    // durations slightly different end times.
    val cardHandedOverAtByShiftId = cardRecords.associate { record ->
        record.shiftId to record.displayHandoverAtMillis()
    }

    // The snapshot wraps both the checkout stats and the other cards' totals, so all amounts on
    // the page come from one data view.
    val overview = withShiftHandoverCheckoutDataSnapshot(shift) { checkoutDataSnapshot ->
        val checkout = buildShiftHandoverCheckoutStats(
            shift = shift,
            endAtMillis = handedOverAt,
            "",
            includeMemberBalance = includeMemberBalanceInHandover,
            dataSnapshot = checkoutDataSnapshot
        )
        // Only other shifts with no stored totalPayment are computed here; the current shift uses
        // checkout.totalPayment. When the shift has a handoverId, its snapshot is passed keyed by
        // that id, otherwise the map is empty.
        val cardTotalPayments = buildShiftHandoverCardTotalPayments(
            shifts = cardRecords.asSequence().filter { it.shiftId != shift.shiftId && it.totalPayment == null }.toList(),
            endAtMillisByShiftId = cardHandedOverAtByShiftId,
            includeMemberBalance = includeMemberBalanceInHandover,
            sharedDataSnapshotsByHandoverId = shift.handoverId?.let { mapOf(it to checkoutDataSnapshot) }.orEmpty()
        )
        RuntimeShiftHandoverOverviewStatsSnapshot(
            checkout = checkout,
            cardTotalPayments = cardTotalPayments
        )
    }
    val checkoutStats = overview.checkout
    val cardTotalPayments = overview.cardTotalPayments

    // The summaryOperators are laid out between the three metrics in order: total, "=", cashier,
    // "+", other.
    ShiftHandoverUiState(
        profile = ShiftProfileUiState(
            name = shift.staffName,
            role = shift.staffRole,
            avatarUrl = account?.avatarUrl
        ),
        infoCards = listOf(
            ShiftInfoCardUiState("", formatShiftDateTime(shift.startAtMillis), R.string.pos_working_hours),
            ShiftInfoCardUiState("", formatShiftDateTime(handedOverAt), R.string.pos_shift_handover_time),
            ShiftInfoCardUiState("", workDuration, R.string.pos_length_of_work)
        ),
        summaryMetrics = listOf(
            ShiftSummaryMetricUiState(
                "",
                CoreMoneyFormatter.format(checkoutStats.totalPayment),
                R.string.pos_total_amount_collected_by_shift
            ),
            ShiftSummaryMetricUiState(
                "",
                CoreMoneyFormatter.format(checkoutStats.cashierPayment),
                R.string.pos_cashier_takings
            ),
            ShiftSummaryMetricUiState(
                "",
                CoreMoneyFormatter.format(checkoutStats.otherPayment),
                R.string.pos_other_takings
            )
        ),
        summaryOperators = listOf("=", "+"),
        alert = ShiftAlertUiState(
            "",
            checkoutStats.unpaidOrderCount.toString(),
            "",
            "",
            R.string.pos_unsettled_orders,
            R.string.pos_excluded_from_shift_sales_totals,
            R.string.pos_checkout_2.takeIf { checkoutStats.unpaidOrderCount > 0 }
        ),
        sessionCards = cardRecords.map { record ->
            val handedOverAt = cardHandedOverAtByShiftId[record.shiftId]
                ?: throw IllegalArgumentException("班次 ${record.shiftId} 缺少交班截止时间，禁止生成不完整的交班卡片")
            // The current shift always shows the freshly computed total. Other shifts prefer their
            // stored totalPayment, then the computed one; if both are missing it throws rather
            // than show zero.
            val cardTotalPayment = when {
                record.shiftId == shift.shiftId -> checkoutStats.totalPayment
                else -> record.totalPayment
                    ?: cardTotalPayments[record.shiftId]
                    ?: throw IllegalArgumentException("班次 ${record.shiftId} 缺少卡片金额，禁止静默显示为零")
            }
            // durationText uses the card's own end time from the map, not the current shift's
            // handedOverAt.
            record.toShiftCard(
                amountText = CoreMoneyFormatter.format(cardTotalPayment),
                durationText = formatShiftDuration(record.startAtMillis, handedOverAt),
                currentShiftId = shift.shiftId
            )
        }
    ).also {
        // The scope is checked again after building, so state built across a scope change goes
        // through the same check as at the start.
        ensureShiftHandoverRuntimeScopeActive(runtimeScope)
    }
}

/**
 * Asks ShiftBusinessCommands to refresh data from the shift start up to now. The end is clamped so
 * the range is never inverted; for example, start 1,000 with a clock reading 900 gives the range
 * 1,000 to 1,000.
 */
internal suspend fun requestRuntimeShiftHandoverRemoteSnapshots(
    runtimeScope: ShiftHandoverRuntimeScope
): Unit = withContext(Dispatchers.IO) {
    ensureShiftHandoverRuntimeScopeActive(runtimeScope)
    // requireNotNull throws IllegalArgumentException if the shift is not stored.
    val shift = requireNotNull(PosShiftSession.loadShiftById(runtimeScope.shiftId))
    requireShiftHandoverScopeMatchesShift(runtimeScope, shift)
    ShiftBusinessCommands.refreshRange(
        begin = shift.startAtMillis,
        end = System.currentTimeMillis().coerceAtLeast(shift.startAtMillis)
    )
    ensureShiftHandoverRuntimeScopeActive(runtimeScope)
}

/**
 * A null or blank shiftId, or an id with no stored shift, falls back to loadDisplayShift. So this
 * builder never fails for an unknown id; it shows the current shift instead.
 */
internal suspend fun buildRuntimeShiftHandoverDetailUiState(
    shiftId: String? = null,
    includeMemberBalance: Boolean
): ShiftHandoverDetailUiState = withContext(Dispatchers.IO) {
    val targetShift = shiftId?.takeIf { it.isNotBlank() }?.let { PosShiftSession.loadShiftById(it) } ?: loadDisplayShift()
    val handedOverAt = targetShift.displayHandoverAtMillis()

    // Checkout stats must come first because the business stats take checkout.memberRefundAmount.
    val displayStats = withShiftHandoverCheckoutDataSnapshot(targetShift) { checkoutDataSnapshot ->
        val checkout = buildShiftHandoverCheckoutStats(
            shift = targetShift,
            endAtMillis = handedOverAt,
            "",
            includeMemberBalance = includeMemberBalance,
            dataSnapshot = checkoutDataSnapshot
        )
        RuntimeShiftHandoverStatsSnapshot(
            checkout = checkout,
            business = buildShiftHandoverBusinessStats(
                shift = targetShift,
                handedOverAt = handedOverAt,
                memberRefundAmount = checkout.memberRefundAmount,
                checkoutDataSnapshot = checkoutDataSnapshot
            )
        )
    }
    val checkoutStats = displayStats.checkout
    val businessStats = displayStats.business

    // periodText stays empty and the period is rendered from periodTextResId with the start and
    // end times as arguments.
    emptyShiftHandoverDetailUiState.copy(
        settleUserName = targetShift.staffName,
        periodText = "",
        notices = checkoutStats.notices,
        tips = checkoutStats.tips,
        checkoutSections = checkoutStats.checkoutSections,
        checkoutTables = checkoutStats.checkoutTables,
        businessSummary = businessStats.businessSummary,
        businessMetrics = businessStats.businessMetrics,
        discountDetail = businessStats.discountDetail,
        salesComposition = businessStats.salesComposition,
        memberSection = businessStats.memberSection,
        operationStats = businessStats.operationStats,
        shiftId = targetShift.shiftId,
        handoverCashAmount = checkoutStats.handoverCash,
        periodTextResId = R.string.pos_to_format,
        periodArguments = listOf(
            formatShiftDateTime(targetShift.startAtMillis),
            formatShiftDateTime(handedOverAt)
        )
    )
}

/**
 * Builds the daily settlement detail for businessDate, or for the current business day when it is
 * null.
 */
internal suspend fun buildRuntimeDailySettlementDetailUiState(
    includeMemberBalance: Boolean,
    businessDate: String? = null,
    staffName: String? = null
): ShiftHandoverDetailUiState = withContext(Dispatchers.IO) {
    // The shop data scope token is taken before any reads and checked with requireUnchanged after
    // the staff lookup. That way the figures and the staff name are tied to the same shop scope.
    val checkoutDataScopeToken = ShopDataScope.captureToken()
    val dailySettlementScope = resolveCurrentDailySettlementScope(businessDate = businessDate)

    // The order inside the snapshot is checkout, then business (which needs memberRefundAmount),
    // then the dish sales table, which is limited to business.settledOrderIds.
    val displayStats = withDailySettlementDataSnapshot(dailySettlementScope) { checkoutDataSnapshot ->
        val checkout = buildDailySettlementCheckoutStats(
            scope = dailySettlementScope,
            includeMemberBalance = includeMemberBalance,
            dataSnapshot = checkoutDataSnapshot
        )
        val business = buildDailySettlementBusinessStats(
            scope = dailySettlementScope,
            memberRefundAmount = checkout.memberRefundAmount,
            checkoutDataSnapshot = checkoutDataSnapshot
        )
        RuntimeDailySettlementStatsSnapshot(
            checkout = checkout,
            business = business,
            dishSalesTable = buildDailyDishSalesTable(
                settledOrderIds = business.settledOrderIds
            )
        )
    }
    val checkoutStats = displayStats.checkout
    val businessStats = displayStats.business.stats
    // An explicit staffName wins. Otherwise the staff is loaded for the captured scope, and an
    // empty name is used if none is found.
    val displayStaffName = staffName ?: loadDailySettlementStaff(checkoutDataScopeToken)?.name.orEmpty()
    ShopDataScope.requireUnchanged(checkoutDataScopeToken)

    // Only the open-unsettled-orders notice gets the daily wording; every other notice passes
    // through unchanged.
    val notices = checkoutStats.notices.map { notice ->
        if (notice.actionType == ShiftHandoverNoticeAction.OPEN_UNSETTLED_ORDERS) {
            notice.copy(descriptionResId = R.string.pos_daily_unsettled_orders_format)
        } else {
            notice
        }
    }
    // There is no real shift here. shiftId becomes "daily:" plus the business date, handover cash
    // is zero and detailScope marks the state as daily.
    emptyShiftHandoverDetailUiState.copy(
        settleUserName = displayStaffName,
        periodText = "",
        notices = notices,
        tips = checkoutStats.tips,
        checkoutSections = checkoutStats.checkoutSections,
        checkoutTables = checkoutStats.checkoutTables,
        businessSummary = businessStats.businessSummary,
        businessMetrics = businessStats.businessMetrics,
        discountDetail = businessStats.discountDetail,
        salesComposition = businessStats.salesComposition,
        memberSection = businessStats.memberSection,
        operationStats = businessStats.operationStats,
        refreshing = false,
        shiftId = "daily:${dailySettlementScope.businessDate}",
        handoverCashAmount = BigDecimal.ZERO,
        detailScope = ShiftHandoverDetailScope.DAILY,
        dishSalesTable = displayStats.dishSalesTable,
        periodTextResId = R.string.pos_to_format,
        periodArguments = formatDailySettlementPeriodArguments(dailySettlementScope)
    )
}

/**
 * Uses the current shift if one is loaded; otherwise ensureCurrentShift supplies one.
 */
private suspend fun loadDisplayShift(): PosShiftSessionSnapshot {
    return PosShiftSession.loadCurrentShift() ?: PosShiftSession.ensureCurrentShift()
}

/**
 * A handover time of 0 or less counts as unset even when handedOver is true, so "now" is used in
 * that case.
 */
private fun PosShiftSessionSnapshot.displayHandoverAtMillis(): Long {
    return if (handedOver && handoverAtMillis > 0L) handoverAtMillis else System.currentTimeMillis()
}

/**
 * Drops records with a blank shiftId or a staffId of 0 or less, and keeps the first record per
 * shiftId. The sort relies on false ordering before true: the current shift first, then the same
 * staff's shifts, then open shifts before handed-over ones, then newest start first. For example,
 * for staff 7 with current shift A, another open shift B of staff 7 comes before staff 9's shift
 * C.
 */
internal fun selectShiftHandoverCardRecords(
    records: List<PosShiftSessionSnapshot>,
    currentShiftId: String,
    currentStaffId: Long
): List<PosShiftSessionSnapshot> {
    return records
        .asSequence()
        .filter { it.shiftId.isNotBlank() && it.staffId > 0L }
        .distinctBy { it.shiftId }
        .sortedWith(
            compareBy<PosShiftSessionSnapshot> { it.shiftId != currentShiftId }
                .thenBy { it.staffId != currentStaffId }
                // 未交班的班次排在已交班的班次之前
                .thenBy { it.handedOver }
                .thenByDescending { it.startAtMillis }
        )
        .toList()
}

private fun PosShiftSessionSnapshot.toShiftCard(amountText: String, durationText: String, currentShiftId: String): ShiftSessionCardUiState {
    // Only the current shift, while still open, gets the filled handover action. Every other card,
    // including the current shift once it is handed over, gets a details action.
    val isCurrentUnhandedShift = !handedOver && shiftId == currentShiftId
    return ShiftSessionCardUiState(
        shiftId = shiftId,
        statusText = "",
        statusColor = Color(if (handedOver) 0xFF13C91BL else 0xFFF54900L),
        amountText = amountText,
        starterName = staffName,
        durationText = durationText,
        actionText = "",
        actionFilled = isCurrentUnhandedShift,
        currentShift = isCurrentUnhandedShift,
        canHandover = isCurrentUnhandedShift,
        statusTextResId = if (handedOver) R.string.pos_shift_has_been_handed_over else R.string.pos_not_handed_over,
        actionTextResId = if (isCurrentUnhandedShift) R.string.pos_handover else R.string.pos_details
    )
}

/**
 * Negative times are clamped to 0 and formatted through CoreTimeManager.formatShopDateTime with a
 * fixed day/month/year 24-hour pattern in Locale.US.
 */
internal fun formatShiftDateTime(timeMillis: Long): String {
    return CoreTimeManager.formatShopDateTime(
        timestampMillis = timeMillis.coerceAtLeast(0L),
        pattern = "dd/MM/yyyy HH:mm:ss",
        locale = Locale.US
    )
}

/**
 * The end is exclusive, so 1 ms is taken off. An end at next midnight therefore displays as
 * 23:59:59 of the business date.
 */
internal fun formatDailySettlementPeriodArguments(scope: DailySettlementScope): List<String> = listOf(
    formatShiftDateTime(scope.startAtMillis, scope.timeZone),
    formatShiftDateTime(scope.endAtMillisExclusive - 1, scope.timeZone)
)

/**
 * Same pattern as the shop-time overload, but in the given time zone, and negative times are
 * clamped to 0.
 */
private fun formatShiftDateTime(timeMillis: Long, timeZone: TimeZone): String {
    return CoreDateTimeFormatter.formatInTimeZone(
        date = Date(timeMillis.coerceAtLeast(0L)),
        pattern = "dd/MM/yyyy HH:mm:ss",
        timeZone = timeZone,
        locale = Locale.US
    )
}

/**
 * Whole minutes are truncated, and a negative span becomes 0. For example, 3,725,000 ms is 62
 * minutes, which shows as "1h 2min", while 59 minutes shows as "59min".
 */
private fun formatShiftDuration(startAtMillis: Long, endAtMillis: Long): String {
    val totalMinutes = ((endAtMillis - startAtMillis).coerceAtLeast(0L) / 60_000L).toInt()
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return if (hours > 0) "${hours}h ${minutes}min" else "${minutes}min"
}
