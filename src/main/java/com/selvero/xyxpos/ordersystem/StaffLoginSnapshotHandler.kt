/*
 * Resolves a duplicate login of the same staff member when the master device broadcasts a
 * staff-login snapshot, but only on devices whose type requires staff login. handle drops any
 * snapshot that does not come from the current master. It then compares the master's session list
 * with this device's current session and picks the latest-started conflicting session on another
 * online device. Depending on that comparison, it either logs this device out through
 * applyStaffForcedLogout or tells the other device to log out through sendStaffForceLogout.
 * Nothing happens when there is no local session or no conflicting session.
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

/**
 * 员工登录快照处理器。
 */
internal class StaffLoginSnapshotHandler(private val application: PosApplication) : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // Devices whose type is unknown or does not need staff login ignore snapshots entirely.
        val localDeviceType = OrderSyncTaskService.currentLocalDeviceType() ?: return
        if (!localDeviceType.requiresStaffLogin()) {
            return
        }
        val payload = StaffLoginMessageCodec.decodeSnapshot(message.body) ?: return
        // The snapshot is used only when its declared master equals the sender and the sender is
        // still the current master; a snapshot from any other device is dropped.
        if (payload.masterSn != message.sourceSn || !OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)) {
            return
        }
        val currentSession = PosStaffSession.loadCurrentLoginSession() ?: return
        val currentLocalDeviceType = OrderSyncTaskService.currentLocalDeviceType() ?: return
        if (!currentLocalDeviceType.requiresStaffLogin()) {
            return
        }
        // True only when the master's snapshot lists this exact sn and sessionId pair.
        val hasLocalSession = payload.sessions.any {
            it.sn == currentSession.sn &&
                it.sessionId == currentSession.sessionId
        }
        val onlineSns = OrderSyncTaskService.currentOnlineSns()
        // Candidates share the staff id, differ in both sn and sessionId, and sit on a currently
        // online device. The latest startedAtMillis wins, with ties broken by sn and then
        // sessionId. For example, sessions started at 1000 on B and 1500 on C pick C. If there is
        // no candidate, there is no conflict.
        val remoteConflictSession = payload.sessions
            .asSequence()
            .filter { remoteSession ->
                remoteSession.staffId == currentSession.staffId &&
                    remoteSession.sn != currentSession.sn &&
                    remoteSession.sessionId != currentSession.sessionId &&
                    remoteSession.sn in onlineSns
            }
            .maxWithOrNull(
                compareBy<PosStaffLoginSession> { it.startedAtMillis }
                    .thenBy { it.sn }
                    .thenBy { it.sessionId }
            )
            ?: return

        // 快照已包含本机会话且本机不占优时，由本机通知对端下线；否则本机自行下线
        if (!hasLocalSession || application.winsStaffLoginConflictAgainst(remoteConflictSession, currentSession)) {
            // This payload names the remote session as the new login and this device's session as
            // the one expected to end.
            val conflictPayload = StaffForceLogoutPayload(
                staffId = currentSession.staffId,
                staffName = remoteConflictSession.staffName,
                expectedSessionId = currentSession.sessionId,
                loginSessionId = remoteConflictSession.sessionId,
                loginSn = remoteConflictSession.sn,
                loginDeviceName = remoteConflictSession.deviceName
            )
            application.applyStaffForcedLogout(conflictPayload)
            return
        }

        // The other device is told to end its own session and is given this device as the new
        // login; the business key combines the staff id with the snapshot's requestId.
        application.sendStaffForceLogout(
            targetSn = remoteConflictSession.sn,
            payload = StaffForceLogoutPayload(
                staffId = currentSession.staffId,
                staffName = currentSession.staffName,
                expectedSessionId = remoteConflictSession.sessionId,
                loginSessionId = currentSession.sessionId,
                loginSn = currentSession.sn,
                loginDeviceName = currentSession.deviceName
            ),
            businessKey = application.buildStaffLoginBusinessKey(
                staffId = currentSession.staffId,
                requestId = payload.requestId
            )
        )
    }
}
