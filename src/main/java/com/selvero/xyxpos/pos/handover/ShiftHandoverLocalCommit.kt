package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverLocalCommitSnapshot
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity

/**
 * The handing-over staff comes from staffId, not from the prepared submit.
 */
internal fun PreparedShiftHandoverSubmit.toLocalCommitSnapshot(staffId: Long): HandoverLocalCommitSnapshot {
    return HandoverLocalCommitSnapshot(
        record = HandoverRecordEntity(
            handoverId = handoverId,
            shopId = shopId,
            handoverStaffId = staffId,
            beginTimeText = beginTimeText,
            endTimeText = endTimeText,
            cashReserve = stats.cashReserve,
            originalCashReserve = stats.cashReserve,
            originalHandoverCash = stats.originalHandoverCash,
            handoverCash = stats.handoverCash,
            cashierPaymentAmount = stats.cashierPayment,
            otherPaymentAmount = stats.otherPayment,
            createTimeText = createTimeText,
        ),
        orderIds = stats.trackedOrderIds.toList(),
        paymentIds = stats.trackedPaymentIds.toList(),
        rechargeIds = stats.trackedRechargeRecordIds.toList(),
        syncOrderIds = stats.syncOrderIds.toList(),
    )
}
