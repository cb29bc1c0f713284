/*
 * Gathers what a daily settlement works from: orders under the scope's business date, their
 * payments, and positive member recharges for the current shop. Orders are picked by business
 * date. Recharges are first narrowed by stored date strings, then filtered in memory by event
 * time. loadDailySettlementDataSnapshot only reads the data, while withDailySettlementDataSnapshot
 * loads it and runs the caller's block inside one runInTransaction call.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.CoreTimeManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.concurrent.Callable

internal fun resolveDailySettlementStorageDateWindow(
    scope: DailySettlementScope
): DailySettlementStorageDateWindow {
    // Start of the day after the last millisecond in scope, so the window end is exclusive.
    val endDateCalendar =
        Calendar.getInstance(CoreTimeManager.utcTimeZone()).apply {
            // Example: a scope from midnight UTC of day D to midnight of D+1 gives end minus one
            // at 23:59:59.999 on D. That is truncated to midnight of D and moved one day on, so
            // the window is D to D+1 exclusive. When the end is not after the start, coerceAtLeast
            // uses the start instead, so the window still spans one day.
            timeInMillis = (scope.endAtMillisExclusive - 1L).coerceAtLeast(scope.startAtMillis)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_MONTH, 1)
        }
    return DailySettlementStorageDateWindow(
        startDate = CoreTimeManager.formatUtcDateTime(scope.startAtMillis, "yyyy-MM-dd"),
        endDateExclusive =
            CoreTimeManager.formatUtcDateTime(endDateCalendar.timeInMillis, "yyyy-MM-dd")
    )
}

internal fun resolveDailySettlementRechargeRecords(
    scope: DailySettlementScope,
    shopId: Long,
    candidates: List<MemberRechargeRecordEntity>
): List<MemberRechargeRecordEntity> {
    // The date-string query only narrows by day, so this keeps records for this shop whose amount
    // is strictly above zero and whose createTime the scope accepts; compareTo ignores BigDecimal
    // scale, so 0.00 is dropped like 0.
    return candidates
        .filter { entity ->
            entity.deptId == shopId &&
                entity.amount.compareTo(BigDecimal.ZERO) > 0 &&
                scope.containsEventTime(entity.createTime)
        }
}

internal fun loadDailySettlementDataSnapshot(
    scope: DailySettlementScope
): DailySettlementDataSnapshot {
    val database = CoreDatabaseManager.database
    return loadDailySettlementDataSnapshot(
        database = database,
        scope = scope
    )
}

internal fun <T> withDailySettlementDataSnapshot(
    scope: DailySettlementScope,
    block: (DailySettlementDataSnapshot) -> T
): T {
    val database = CoreDatabaseManager.database
    return database.runInTransaction(
        Callable {
            block(
                loadDailySettlementDataSnapshot(
                    database = database,
                    scope = scope
                )
            )
        }
    )
}

private fun loadDailySettlementDataSnapshot(
    database: CoreRoomDatabase,
    scope: DailySettlementScope
): DailySettlementDataSnapshot {
    // The shop id is read once and reused for every query, so orders, payments and recharges all
    // refer to the same shop.
    val shopId = ShopDataScope.requireCurrentShopId()
    val candidates =
        loadDailySettlementOrderCandidates(
            database = database,
            shopId = shopId,
            scope = scope
        )
    val storageDateWindow = resolveDailySettlementStorageDateWindow(scope)
    // Recharge dates may be stored with either '-' or '/' separators.
    val rechargeCandidates =
        database.memberRechargeRecordDao().getStoreRechargeRangeCandidates(
            shopId = shopId,
            startDate = storageDateWindow.startDate,
            endDateExclusive = storageDateWindow.endDateExclusive,
            startDateSlash = storageDateWindow.startDate.replace('-', '/'),
            endDateExclusiveSlash = storageDateWindow.endDateExclusive.replace('-', '/')
        )
    val rechargeRecords =
        resolveDailySettlementRechargeRecords(
            scope = scope,
            shopId = shopId,
            candidates = rechargeCandidates
        )
    return DailySettlementDataSnapshot(
        orderCandidates = candidates,
        rechargeRecords = rechargeRecords
    )
}

private fun loadDailySettlementOrderCandidates(
    database: CoreRoomDatabase,
    shopId: Long,
    scope: DailySettlementScope
): DailySettlementOrderCandidateSnapshot {
    val orders = database.orderInfoDao().getByBusinessDate(
        businessDate = scope.businessDate,
        shopId = shopId
    )
    // Orders without an id are left out of the payment lookup, and when no ids remain the payment
    // query is skipped and the list stays empty.
    val orderIds = orders.mapNotNull(OrderInfoEntity::id)
    val payments =
        if (orderIds.isEmpty()) {
            emptyList()
        } else {
            database.orderPaymentDao().getByOrderIds(
                orderIds = orderIds,
                shopId = shopId
            )
        }
    return DailySettlementOrderCandidateSnapshot(
        orders = orders,
        payments = payments
    )
}
