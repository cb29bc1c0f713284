/*
 * Packages a staff-session removal into a payload, encodes it with the staff login codec and sends
 * it through the order sync service as a STAFF_SESSION_REMOVE business message, then logs how many
 * serial numbers succeeded or failed.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.staff.StaffSessionRemovePayload
import com.selvero.xyxpos.core.log.CoreLogger

internal suspend fun removeStaffLoginSessionDispatch(
    staffId: Long,
    sessionId: String,
    sn: String,
    reason: String,
    removedAtMillis: Long
) {
    val payload = StaffSessionRemovePayload(
        staffId = staffId,
        sessionId = sessionId,
        sn = sn,
        reason = reason,
        removedAtMillis = removedAtMillis
    )
    // The business key joins serial and session id: sn A1 with session s9 gives
    // staff_session_remove_A1_s9.
    val result = OrderSyncTaskService.dispatchBusinessMessage(
        type = BusinessMessageType.STAFF_SESSION_REMOVE,
        body = StaffLoginMessageCodec.encodeRemove(payload),
        businessKey = "staff_session_remove_${sn}_$sessionId"
    )
    CoreLogger.i(
        "OrderSyncTaskService",
        "staff session remove dispatched sn=$sn reason=$reason success=${result.successSns.size} failed=${result.failedSns.size}"
    )
}
