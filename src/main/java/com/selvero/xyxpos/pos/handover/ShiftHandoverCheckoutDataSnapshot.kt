/*
 * Loads everything one shift's handover calculation reads: the shift's payments with refund actors
 * restored, the orders behind them, the pending recharge records, the shop's unsettled orders, and
 * the reserve and modified cash from the cashbook. Every query uses one shop token captured up
 * front, and the token is rechecked after the DAO reads and after the cashbook read. The
 * with-variant runs the load and the caller's block in one Room transaction. requireMatches guards
 * that a snapshot is used only for its own shift.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot

import java.math.BigDecimal
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.restoreOrderRefundActors
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.Callable

/**
 * 交班核算使用的数据快照，绑定到某个门店的某个班次。
 */
internal data class ShiftHandoverCheckoutDataSnapshot(
    val shopId: Long,
    val handoverId: Long?,
    val paymentCandidates: List<OrderPaymentEntity>,
    val paymentOrderMap: Map<Long, OrderInfoEntity>,
    val rechargeCandidates: List<MemberRechargeRecordEntity>,
    val unsettledOrders: List<OrderInfoEntity>,
    val cashReserve: BigDecimal,
    val modifiedHandoverCash: BigDecimal?,
) {
    /**
     * Throws IllegalArgumentException if the shop id or the handover id differs. A null handoverId
     * on both sides counts as a match.
     */
    fun requireMatches(shift: PosShiftSessionSnapshot) {
        require(shopId == shift.shopId && handoverId == shift.handoverId) { "交班数据快照与目标班次不一致" }
    }
}

/**
 * 一次性加载交班所需的交易数据与现金流水快照。
 *
 * 快照读取时带同一店铺令牌，并在读取后复核令牌，避免切店期间把旧店数据混进交班摘要。
 */
internal fun loadShiftHandoverCheckoutDataSnapshot(
    shift: PosShiftSessionSnapshot
): ShiftHandoverCheckoutDataSnapshot {
    return loadShiftHandoverCheckoutDataSnapshot(
        database = CoreDatabaseManager.getDatabase(),
        shift = shift
    )
}

/**
 * 在同一个 Room 事务中加载快照并交给 [block] 处理，
 * 使支付流水、订单头和现金流水读自同一提交点。
 */
internal fun <T> withShiftHandoverCheckoutDataSnapshot(
    shift: PosShiftSessionSnapshot,
    block: (ShiftHandoverCheckoutDataSnapshot) -> T
): T {
    val database = CoreDatabaseManager.getDatabase()
    // The caller's block runs inside the transaction too, so the transaction stays open until it
    // finishes. Its result or exception passes through runInTransaction.
    return database.runInTransaction(
        Callable { block(loadShiftHandoverCheckoutDataSnapshot(database, shift)) }
    )
}

internal fun loadShiftHandoverCheckoutDataSnapshot(
    database: CoreRoomDatabase,
    shift: PosShiftSessionSnapshot,
    shopToken: ShopDataScopeToken = ShopDataScope.captureToken()
): ShiftHandoverCheckoutDataSnapshot {
    // Fails before any query when, say, shift.shopId is 7 but the token's shopId is 8.
    require(shift.shopId == shopToken.shopId) {
        "交班班次不属于当前门店：expected=${shopToken.shopId}, actual=${shift.shopId}"
    }
    val payments = database.orderPaymentDao()
        .getByHandoverId(handoverId = shift.handoverId, shopId = shopToken.shopId)
        .withHandoverRefundActors(database, shopToken.shopId)
    // Payments without an orderId are skipped and duplicate ids collapse, so three payments on
    // order 5 give one lookup id. Orders that come back without an id are dropped from the map.
    val orders = payments
        .mapNotNull { payment -> payment.orderId }
        .distinct()
        .let { orderIds ->
            if (orderIds.isEmpty()) {
                // No payment references an order, so the IN query is skipped.
                emptyMap()
            } else {
                database.orderInfoDao().getByIdsForShop(orderIds, shopToken.shopId)
                    .mapNotNull { order -> order.id?.let { orderId -> orderId to order } }
                    .toMap()
            }
        }
    val pendingRechargeOrders = database.memberRechargeRecordDao().getByHandoverId(
        handoverId = shift.handoverId,
        shopId = shopToken.shopId
    )
    // Not limited to this handover: it returns every order of the shop that is in an unsettled
    // status.
    val unsettledOrders = database.orderInfoDao().getByStatuses(
        orderStatuses = OrderLifecycleStatus.unsettledStorageValues,
        shopId = shopToken.shopId
    )
    // A shop switch during either read stage aborts the load instead of mixing two shops' data
    // into the snapshot.
    ShopDataScope.requireUnchanged(shopToken)
    val cashbook = ShiftCashStore.snapshot(
        database = database,
        shiftId = shift.shiftId,
        shopId = shopToken.shopId
    )
    ShopDataScope.requireUnchanged(shopToken)
    // A missing reserve becomes zero. A missing modified value stays null, which keeps it distinct
    // from an explicit zero.
    return ShiftHandoverCheckoutDataSnapshot(
        shopId = shopToken.shopId,
        handoverId = shift.handoverId,
        paymentCandidates = payments,
        paymentOrderMap = orders,
        rechargeCandidates = pendingRechargeOrders,
        unsettledOrders = unsettledOrders,
        cashReserve = cashbook.getBigDecimal("reserve") ?: BigDecimal.ZERO,
        modifiedHandoverCash = cashbook.getBigDecimal("modified")
    )
}

/**
 * Only this shop's payments with status REFUND (case-insensitive) and no refundStaffId trigger a
 * lookup. Their order ids are deduplicated, and the matching order-process rows go to
 * restoreOrderRefundActors together with the full list.
 */
internal fun List<OrderPaymentEntity>.withHandoverRefundActors(
    database: CoreRoomDatabase,
    shopId: Long
): List<OrderPaymentEntity> {
    // 本店退款但缺少退款人的支付记录，需要按订单流程补回退款人
    val refundOrderIds = asSequence()
        .filter { payment ->
            payment.deptId == shopId &&
                payment.payStatus.equals("REFUND", ignoreCase = true) &&
                payment.refundStaffId == null
        }
        .mapNotNull { payment -> payment.orderId }
        .distinct()
        .toList()
    // Nothing needs restoring, so the same list is returned and no process query runs.
    if (refundOrderIds.isEmpty()) return this

    return restoreOrderRefundActors(
        this,
        database.orderProcessDao().getByOrderIds(refundOrderIds, shopId),
        shopId
    )
}
