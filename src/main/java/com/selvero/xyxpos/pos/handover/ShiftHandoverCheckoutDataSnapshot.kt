package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot

import java.math.BigDecimal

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
     * Call before using the snapshot for a shift. Shop and handoverId must both match, and a null
     * handoverId matches only null. A mismatch throws IllegalArgumentException.
     */
    fun requireMatches(shift: PosShiftSessionSnapshot) {
        require(shopId == shift.shopId && handoverId == shift.handoverId) { "交班数据快照与目标班次不一致" }
    }
}
