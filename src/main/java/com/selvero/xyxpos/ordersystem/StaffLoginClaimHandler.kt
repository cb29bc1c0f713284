/*
 * Resolves a login claim broadcast by another device when the same staff member is logged in here
 * under a different session. After filtering out claims that do not apply, it decides which side
 * gives up. If the local side loses, this device logs itself out; otherwise it sends a
 * force-logout back to the claiming device's sn.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForceLogoutPayload
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.requiresStaffLogin
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

class StaffLoginClaimHandler(
    private val application: PosApplication
) : BusinessMessageHandler {

    override suspend fun handle(message: BusinessMessage) {
        val deviceType = OrderSyncTaskService.currentLocalDeviceType() ?: return
        if (!deviceType.requiresStaffLogin()) return
        val payload = StaffLoginMessageCodec.decodeClaim(message.body) ?: return
        // Ignores a claim whose payload sn differs from the sender's sn.
        if (payload.sn != message.sourceSn) {
            return
        }
        val localSn = application.currentStaffLoginSn()
        // Claims from this device itself, or arriving while no local sn is known, are ignored.
        if (localSn.isBlank() || message.sourceSn == localSn) return

        val localSession = PosStaffSession.loadCurrentLoginSession()
        if (localSession == null) {
            return
        }
        val activeLocalSession = PosStaffSession.ensureCurrentLoginSession(
            localSn,
            application.currentStaffLoginDeviceName()
        ) ?: return
        // The device type is read again after the session step, and the claim is dropped if the
        // device no longer requires staff login.
        val currentDeviceType = OrderSyncTaskService.currentLocalDeviceType()
        if (currentDeviceType == null || !currentDeviceType.requiresStaffLogin()) return
        // Only one case counts as a conflict: the same staff member on a different session; a
        // claim for another staff member or for this same session is ignored.
        if (activeLocalSession.staffId != payload.staffId || activeLocalSession.sessionId == payload.sessionId) return

        val remoteSession = PosStaffLoginSession(
            message.shopId,
            payload.staffId,
            payload.staffName,
            payload.sessionId,
            payload.sn,
            payload.deviceName,
            payload.startedAtMillis
        )
        // The local session loses if the claim explicitly supersedes it or the remote session wins the conflict.
        val shouldLocalLoseByClaim = payload.supersededSessionIds.contains(activeLocalSession.sessionId)
        val shouldLocalLose = shouldLocalLoseByClaim || application.winsStaffLoginConflictAgainst(remoteSession, activeLocalSession)
        if (shouldLocalLose) {
            // Ends the local session, naming the claim's session and device as its replacement.
            application.applyStaffForcedLogout(
                StaffForceLogoutPayload(
                    payload.staffId,
                    payload.staffName,
                    activeLocalSession.sessionId,
                    payload.sessionId,
                    payload.sn,
                    payload.deviceName
                )
            )
            return
        }

        // The session ids are swapped relative to the branch above, and the business key is built
        // from the claim's staff id and request id.
        application.sendStaffForceLogout(
            payload.sn,
            StaffForceLogoutPayload(
                activeLocalSession.staffId,
                activeLocalSession.staffName,
                payload.sessionId,
                activeLocalSession.sessionId,
                activeLocalSession.sn,
                activeLocalSession.deviceName
            ),
            application.buildStaffLoginBusinessKey(
                payload.staffId,
                payload.requestId
            )
        )
    }

}
