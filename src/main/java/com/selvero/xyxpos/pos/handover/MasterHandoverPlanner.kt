/*
 * Installs the prepare command that turns an open shift into a recovery record before the handover
 * is sent. It builds the submit from the database and derives the report request from it. The
 * request JSON, local commit snapshot and print payload are stored together, with the record
 * marked as not yet accepted remotely, so the handover can be resumed.
 */
package com.selvero.xyxpos.pos.handover

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.handover.HandoverBusinessCommands
import com.selvero.xyxpos.core.data.handover.HandoverRecoveryRecord

internal object MasterHandoverPlanner {

    /**
     * Must run before HandoverBusinessCommands.prepare is used; calling it again replaces the
     * handler.
     */
    fun install() {
        HandoverBusinessCommands.prepare = { database, token, shift, source, includeMemberBalance ->
            val recoveryDraftCreateTimeMillis = System.currentTimeMillis()
            val submit = shift.prepareHandoverReportSubmitBlocking(
                database,
                token,
                recoveryDraftCreateTimeMillis,
                includeMemberBalance,
            )
            val request = submit.toHandoverReportRequest(shift, source)
            HandoverRecoveryRecord(
                shopId = shift.shopId,
                shiftId = shift.shiftId,
                staffId = shift.staffId,
                sourceSn = source.sn,
                sessionId = source.sessionId,
                shiftStartAtMillis = shift.startAtMillis,
                handoverId = submit.handoverId,
                handoverAtMillis = recoveryDraftCreateTimeMillis,
                totalPayment = submit.stats.totalPayment,
                includeMemberBalance = submit.includeMemberBalance,
                createTimeText = submit.createTimeText,
                beginTimeText = submit.beginTimeText,
                endTimeText = submit.endTimeText,
                reportRequestJson = JSON.toJSONString(request),
                remoteAccepted = false,
                localCommitJson = submit.toLocalCommitSnapshot(shift.staffId).toJson(),
                printPayload = submit.toHandoverPrintPayload(shift).encode(),
            )
        }
    }
}
