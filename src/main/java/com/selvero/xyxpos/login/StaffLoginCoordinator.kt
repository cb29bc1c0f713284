/*
 * Runs a staff login on this device as a series of steps. createPendingLogin fixes the requester
 * SN and device name. findOnlineConflicts lists the same staff member's sessions on other online
 * devices. activateLogin force-logs-out those sessions and publishes the new session into
 * PosStaffSession and StaffLoginSessionRegistry memory, returning rollback tokens. The caller then
 * either hands the result to persistActivatedLogin or undoes it with rollbackActivatedLogin. All
 * shared state lives in those two stores and in OrderSyncTaskService.
 */
package com.selvero.xyxpos.login

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForceLogoutPayload
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.data.staff.isCurrentStaffLoginAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 员工登录协调入口。
 *
 * 统一串联共享账号缓存、进程本地注册表和同步服务。
 */
object StaffLoginCoordinator {
    private const val TAG = "StaffLoginCoordinator"

    /** 创建等待本机确认的员工登录请求，不提前发送踢人指令。 */
    suspend fun createPendingLogin(context: Context, staff: PosStaffAccount): PendingStaffLogin = withContext(Dispatchers.IO) {
        // The sync service's SN takes priority, and the hardware identifier is read only when it
        // is blank.
        val requesterSn = OrderSyncTaskService.currentLocalSn().ifBlank {
            DeviceIdentifierUtils.getDeviceSn(context.applicationContext)
        }
        val requesterDeviceName = OrderSyncTaskService.currentLocalDisplayName().ifBlank {
            DeviceIdentifierUtils.defaultDeviceDisplayName()
        }
        PendingStaffLogin(staff = staff, requesterSn = requesterSn, requesterDeviceName = requesterDeviceName)
    }

    /** 查询当前服务端在线且同员工的旧会话。 */
    suspend fun findOnlineConflicts(pendingLogin: PendingStaffLogin): List<StaffLoginConflictDevice> = withContext(Dispatchers.IO) {
        val startedAt = SystemClock.elapsedRealtime()
        // With no requester SN there is no local identity to compare against, so this returns no
        // conflicts and leaves the registry uninitialized.
        if (pendingLogin.requesterSn.isBlank()) return@withContext emptyList()
        // The registry is initialized on every query, before it is read.
        StaffLoginSessionRegistry.initialize()
        val onlineSns = OrderSyncTaskService.currentOnlineSns()
        val conflicts = StaffLoginSessionRegistry.findOnlineConflicts(
            staffId = pendingLogin.staff.id,
            onlineSns = onlineSns,
            localSn = pendingLogin.requesterSn
        ).map { session ->
            StaffLoginConflictDevice(
                sn = session.sn,
                deviceName = session.deviceName,
                sessionId = session.sessionId
            )
        }
        // The cost is the elapsed wall time, in milliseconds, since startedAt, which includes the
        // blank-SN check and the registry initialization.
        CoreLogger.perf(TAG, "员工登录注册表查询 cost=${SystemClock.elapsedRealtime() - startedAt}ms staffId=${pendingLogin.staff.id} online=${onlineSns.size} conflicts=${conflicts.size}")
        conflicts
    }

    /** 执行踢旧会话和新会话内存激活，异常时由调用方触发统一回滚。 */
    suspend fun activateLogin(
        pendingLogin: PendingStaffLogin,
        conflictDevices: List<StaffLoginConflictDevice>
    ): ActivatedStaffLogin {
        // This first check fails a stale account before any session is built or any remote message
        // is sent.
        requireCurrentAccount(pendingLogin.staff)
        val requesterSn = pendingLogin.requesterSn
        val requesterDeviceName = pendingLogin.requesterDeviceName.ifBlank {
            DeviceIdentifierUtils.defaultDeviceDisplayName()
        }
        val session = PosStaffSession.createLoginSession(
            staff = pendingLogin.staff,
            sn = requesterSn,
            deviceName = requesterDeviceName
        )

        // conflictDevices only decides whether remote work happens at all. Its contents are not
        // used as targets, and an empty list skips the fresh lookup entirely.
        val targets = if (conflictDevices.isEmpty()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                // 用户确认后重新读取在线快照，避免弹窗期间设备已经离线仍被作为远程目标发送。
                val onlineSns = OrderSyncTaskService.currentOnlineSns()
                val conflicts = StaffLoginSessionRegistry.findOnlineConflicts(
                    staffId = pendingLogin.staff.id,
                    onlineSns = onlineSns,
                    localSn = requesterSn
                ).map { session ->
                    StaffLoginConflictDevice(
                        sn = session.sn,
                        deviceName = session.deviceName,
                        sessionId = session.sessionId
                    )
                }.distinctBy { it.sn }

                // For each device, the old session is removed through the sync service before the
                // force-logout message is sent.
                conflicts.forEach { target ->
                    OrderSyncTaskService.removeStaffLoginSession(
                        staffId = pendingLogin.staff.id,
                        sessionId = target.sessionId,
                        sn = target.sn,
                        reason = "SUPERSEDED"
                    )
                    val payload = StaffForceLogoutPayload(
                        staffId = pendingLogin.staff.id,
                        staffName = pendingLogin.staff.name,
                        expectedSessionId = target.sessionId,
                        loginSessionId = session.sessionId,
                        loginSn = session.sn,
                        loginDeviceName = session.deviceName
                    )
                    // Every target in one request shares the same key. For example, staffId 7 with
                    // requestId "r1" gives "staff-login-7-r1".
                    val businessKey = buildBusinessKey(pendingLogin.staff.id, pendingLogin.requestId)
                    // Send failures are swallowed, so one unreachable device does not stop the
                    // loop or the login.
                    sendForceLogout(target.sn, payload, businessKey)
                }
                conflicts
            }
        }

        // These IDs come from the fresh lookup, not from conflictDevices. They feed the registry
        // publication and, later, persistence.
        val supersededSessionIds = targets.map { it.sessionId }.toSet()
        // A second check is needed because the IO block may have suspended while the shared
        // account cache was refreshed.
        requireCurrentAccount(pendingLogin.staff)
        // The returned publication is the token that rollbackLoginSessionInMemory later needs to
        // undo exactly this write.
        val staffMemoryPublication = PosStaffSession.publishLoginSessionInMemoryWithRollback(
            staff = pendingLogin.staff,
            session = session
        )
        // A null result or an exception from the registry undoes the staff-memory write before
        // rethrowing, so the two stores stay consistent. Messages already sent to other devices
        // are not undone here.
        val registryMemoryPublication = try {
            StaffLoginSessionRegistry.publishLocalLoginInMemoryWithRollback(
                session = session,
                supersededSessionIds = supersededSessionIds
            ) ?: throw IllegalStateException("员工登录会话无法发布到进程注册表 sessionId=${session.sessionId}")
        } catch (error: Throwable) {
            PosStaffSession.rollbackLoginSessionInMemory(staffMemoryPublication)
            throw error
        }
        // This result is what persistActivatedLogin and rollbackActivatedLogin both consume.
        return ActivatedStaffLogin(
            session = session,
            staffMemoryPublication = staffMemoryPublication,
            registryMemoryPublication = registryMemoryPublication,
            supersededSessionIds = supersededSessionIds
        )
    }

    /** 仅回滚由当前登录尝试写入的两份内存状态。 */
    fun rollbackActivatedLogin(activatedLogin: ActivatedStaffLogin): Boolean {
        // Rollback runs in the reverse order of publication. Both rollbacks run even if the first
        // one reports false.
        val registryRolledBack = StaffLoginSessionRegistry.rollbackLocalLoginInMemory(
            publication = activatedLogin.registryMemoryPublication
        )
        val staffRolledBack = PosStaffSession.rollbackLoginSessionInMemory(
            publication = activatedLogin.staffMemoryPublication
        )
        CoreLogger.i(
            TAG,
            "员工登录内存回滚 sessionId=${activatedLogin.session.sessionId} staff=$staffRolledBack registry=$registryRolledBack"
        )
        // The result is true only when both stores confirm their rollback.
        return staffRolledBack && registryRolledBack
    }

    /** 将已确认的员工登录会话交给同步服务记录。 */
    suspend fun persistActivatedLogin(activatedLogin: ActivatedStaffLogin) {
        // This step only records the session. It changes neither in-memory store, so it can be
        // retried without republishing.
        OrderSyncTaskService.recordStaffLoginSession(
            session = activatedLogin.session,
            supersededSessionIds = activatedLogin.supersededSessionIds
        )
    }

    /** 给冲突 SN 发送踢下线消息；发送失败只记录日志，取消则继续向上抛出。 */
    private suspend fun sendForceLogout(targetSn: String, payload: StaffForceLogoutPayload, businessKey: String) {
        val startedAt = SystemClock.elapsedRealtime()
        // runCatching also catches coroutine cancellation, which is why the failure handler
        // rethrows CancellationException instead of logging it.
        runCatching {
            OrderSyncTaskService.dispatchBusinessMessage(
                type = BusinessMessageType.STAFF_FORCE_LOGOUT,
                body = StaffLoginMessageCodec.encodeForceLogout(payload),
                businessKey = businessKey,
                targetSns = setOf(targetSn)
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // The logged cost covers encoding plus dispatch, up to the failure.
            CoreLogger.w(
                TAG,
                "员工登录踢人消息发送失败 cost=${SystemClock.elapsedRealtime() - startedAt}ms target=$targetSn staffId=${payload.staffId} error=${error.message.orEmpty()}"
            )
        }
    }

    /** 构造员工登录踢人业务键。 */
    internal fun buildBusinessKey(staffId: Long, requestId: String): String {
        return "staff-login-$staffId-$requestId"
    }

    /** 重新确认账号仍存在且可用，避免共享账号刷新期间激活已经失效的员工会话。 */
    private fun requireCurrentAccount(staff: PosStaffAccount) {
        // check throws IllegalStateException when the account is missing or unusable in the
        // current cache. Whether the cache is ready is also passed to isCurrentStaffLoginAccount.
        check(
            isCurrentStaffLoginAccount(
                attemptedAccount = staff,
                currentAccounts = PosStaffSession.getLoginStaffAccounts(),
                cacheReady = PosStaffSession.isLoginStaffAccountsCacheReady()
            )
        ) {
            "员工登录资料已更新或账号不可用 staffId=${staff.id}"
        }
    }
}
