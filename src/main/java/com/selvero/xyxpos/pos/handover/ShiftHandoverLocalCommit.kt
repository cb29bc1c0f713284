/*
 * Turns a prepared handover submission into a snapshot for local commit. The snapshot holds one
 * record built from the submission's ids, time texts and cash stats, plus lists of the order,
 * payment, recharge and sync-order ids it tracks.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.handover.HandoverLocalCommitSnapshot
import com.selvero.xyxpos.core.data.handover.HandoverRecordEntity

internal fun PreparedShiftHandoverSubmit.toLocalCommitSnapshot(staffId: Long): HandoverLocalCommitSnapshot {
    // The original and modified cash reserve both take stats.cashReserve, while cash keeps
    // separate original and modified figures. Each tracked id collection is converted to a list.
    return HandoverLocalCommitSnapshot(
        record = HandoverRecordEntity(
            id = handoverId,
            deptId = shopId,
            empId = staffId,
            beginTime = beginTimeText,
            endTime = endTimeText,
            modifiedCashReserve = stats.cashReserve,
            originalCashReserve = stats.cashReserve,
            originalCash = stats.originalHandoverCash,
            modifiedCash = stats.handoverCash,
            cashierPayment = stats.cashierPayment,
            otherPayment = stats.otherPayment,
            createTime = createTimeText,
        ),
        orderIds = stats.trackedOrderIds.toList(),
        paymentIds = stats.trackedPaymentIds.toList(),
        rechargeIds = stats.trackedRechargeRecordIds.toList(),
        syncOrderIds = stats.syncOrderIds.toList(),
    )
}
