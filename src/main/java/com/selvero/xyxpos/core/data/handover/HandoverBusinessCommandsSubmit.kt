/*
 * Submits a handover through the shift command channel and checks the reply before it is trusted.
 * The request is validated and sent as a HANDOVER operation. The reply's origin is checked, then
 * the decoded record and the confirmed shift must both match the requested shift, staff and
 * handover. Only a reply not executed locally goes on to commit the local snapshot and apply the
 * remote shift payload.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import org.json.JSONObject

internal suspend fun submitHandover(
    validate: () -> Unit,
    shiftId: String,
    staffId: Long,
    sessionId: String,
    token: ShopDataScopeToken,
): HandoverRecoveryRecord {
    validate()
    val reply = ShiftBusinessCommands.send(
        input = JSONObject().apply {
            put("operation", "HANDOVER")
            put("shiftId", shiftId)
            put("staffId", staffId)
            put("sessionId", sessionId)
        },
        token = token,
        origin = validate,
    )
    val body = reply.body
    reply.validateOrigin()
    val record = HandoverRecoveryStore.decode(body.getString("record")).apply {
        require(matchesShiftIdentity(token.shopId, shiftId, staffId))
    }
    val shiftPayload = body.getString("shift")
    val session = PosShiftSession.decodeConfirmedShift(shiftPayload, token)
    // The session must be marked handed over and carry the record's handoverId, so the record and
    // the shift describe one handover.
    require(
        session.shiftId == shiftId &&
            session.staffId == staffId &&
            session.handedOver &&
            session.handoverId == record.handoverId,
    )
    // A locally executed reply returns here and skips the snapshot commit and the shift payload
    // step below.
    if (reply.executedLocally) return record
    val database = CoreDatabaseManager.database
    HandoverLocalCommitSnapshot.fromJson(record.localCommitJson).commitAccepted(
        database = database,
        remoteHandoverId = record.remoteHandoverId,
        token = token,
    )
    PosShiftSession.applyRemoteShiftPayload(
        rawPayload = shiftPayload,
        expectedShopToken = token,
        validateOrigin = reply.validateOrigin,
    )
    return record
}
