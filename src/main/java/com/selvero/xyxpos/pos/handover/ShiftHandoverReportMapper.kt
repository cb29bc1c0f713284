/*
 * Builds a handover submit from a shift snapshot and turns it into the backend report request.
 * prepareHandoverReportSubmitBlocking prepares the submit and pins the shift's original open
 * request onto it. toHandoverReportRequest then checks that the submit still matches that shift
 * and open request before it copies times and stats across.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.handover.HandoverCommandSource
import com.selvero.xyxpos.core.data.handover.HandoverReportRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.util.CoreTimeManager

internal fun PosShiftSessionSnapshot.prepareHandoverReportSubmitBlocking(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    endAtMillis: Long,
    includeMemberBalance: Boolean
): PreparedShiftHandoverSubmit {
    // Throws IllegalArgumentException when the snapshot has no backend open request.
    val openRequest = requireNotNull(backendOpenRequest)
    // The formatted end time fills two argument positions, with the open request's beginTime
    // between them, and the result's backendOpenRequest is replaced by the one read above.
    return prepareShiftHandoverSubmit(
        database,
        token,
        this,
        endAtMillis,
        formatHandoverReportTime(endAtMillis),
        openRequest.beginTime,
        formatHandoverReportTime(endAtMillis),
        includeMemberBalance
    ).copy(backendOpenRequest = openRequest)
}

internal fun PreparedShiftHandoverSubmit.toHandoverReportRequest(
    shift: PosShiftSessionSnapshot,
    source: HandoverCommandSource
): HandoverReportRequest {
    require(shift.shopId == shopId && shift.shiftId == shiftId) {
        "交班提交快照与固定门店或班次不匹配"
    }
    // The open request pinned on the submit wins, and the shift's own is used only when none is
    // pinned.
    val resolvedBackendOpenRequest = backendOpenRequest ?: shift.backendOpenRequest
    require(resolvedBackendOpenRequest != null) { "交班缺少原开班身份" }
    // Shift id, staff id and begin time text must all equal the open request's, so a report cannot
    // be filed against a different opening.
    require(
        resolvedBackendOpenRequest.sourceShiftId == shiftId &&
            resolvedBackendOpenRequest.empId == shift.staffId &&
            resolvedBackendOpenRequest.beginTime == beginTimeText
    ) {
        "交班请求与原开班身份不一致"
    }
    // A report must come from a real device serial, never the local placeholder.
    require(source.sn.isNotBlank() && source.sn != "local")
    return HandoverReportRequest(
        sourceSn = source.sn,
        sourceShiftId = shift.shiftId,
        deviceId = source.deviceId,
        deviceSn = source.deviceSn,
        empId = shift.staffId,
        deptId = shopId,
        createTime = createTimeText,
        beginTime = beginTimeText,
        endTime = endTimeText,
        cashReserve = stats.cashReserve,
        cash = stats.handoverCash,
        cashierPayment = stats.cashierPayment,
        otherPayment = stats.otherPayment,
        expectedCashReserve = stats.cashReserve,
        expectedCashPayment = stats.cashPayment,
        actualCashPayment = stats.handoverCash.subtract(stats.cashReserve),
        memberBalancePayAmount = stats.memberBalancePayAmount,
        memberBalanceRefundAmount = stats.memberBalanceRefundAmount,
        unsettledOrderCount = stats.unpaidOrderCount,
        payments = stats.reportPayments,
        paymentDetails = stats.reportPaymentDetails,
        otherPayments = stats.reportOtherPayments
    )
}

private fun formatHandoverReportTime(timeMillis: Long): String {
    // Negative times are clamped, so -1 formats the same as 0.
    return CoreTimeManager.formatUtcDateTime(timeMillis.coerceAtLeast(0L))
}
