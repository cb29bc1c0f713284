/*
 * Coordinates moving the sync leader role to another shop device and resuming an interrupted
 * leader handoff. initialize must run first: it sets the context, reservation store and release
 * queue, then installs callbacks into the order sync service, the handoff reservation check and
 * the device type manager. A switch holds switchMutex on the IO dispatcher, reloads members,
 * checks them against a second load, checks remote links, commits through OrderSyncTaskService and
 * queues CONFIRM_MASTER requests to remote members. resumeHandoff pings the previous leader, then
 * either closes the session or has the previous leader commit before committing locally.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * 设备设置侧切主的编排层。
 *
 * 这里负责校验当前成员、提交 sync leader、向远端成员发送切主确认，并续接未完成的切主交接。
 */
object DeviceMasterSwitchCoordinator {
    /**
     * Serializes validateMembers and switch, so no other switch can run between reading the member
     * snapshot and committing. resumeHandoff does not take this lock.
     */
    internal val switchMutex = Mutex()

    /**
     * Application context, set once by initialize. Reading this or any other lateinit field before
     * initialize throws.
     */
    internal lateinit var context: Context

    private lateinit var releases: MasterSwitchReleaseQueue

    internal lateinit var reservations: MasterSwitchReservationStore

    /**
     * 初始化切主编排入口。
     *
     * 入参：
     * - application：用于拿 ApplicationContext 的宿主 App。
     *
     * 功能逻辑：
     * 创建切主 reservation 与释放队列，并向 core/sync 注册切主相关的回调。
     */
    fun initialize(application: Context) {
        context = application.applicationContext
        reservations = MasterSwitchReservationStore(context)
        releases = MasterSwitchReleaseQueue(reservations)
        // Recovery notifications from the sync service are forwarded to the release queue's
        // resume.
        OrderSyncTaskService.deviceControlRecoveryListener = releases::resume
        // Reports a reservation only when a shop is in scope and the store has an active
        // reservation for it. With no current shop the result is false.
        MasterBusinessHandoff.isReserved = {
            val shopId = ShopDataScope.currentShopIdOrNull()
            shopId != null && reservations.active(shopId)
        }
        DeviceBackendAuthority.initialize()
        DevicePublicResourceRelay.initialize(context)
        DeviceAppUpdateRelay.initialize(context)
        DeviceDirectoryRepository.initialize(context)
        CoreMasterConnection.openDeviceList = { activity ->
            JumpCenter.dispatch(activity, RouterConfig.deviceSettingActivityUri())
        }
        // The device type manager calls validate, which discards the member list and linked set,
        // so only its thrown failures reach the caller.
        CoreCurrentDeviceTypeManager.validateMasterSwitch = ::validate
        // A new handler instance is built for every incoming device control request.
        OrderSyncTaskService.deviceControlRequestHandler = { sourceSn, action, body, request ->
            DeviceMasterSwitchInitializeHandler()(sourceSn, action, body, request)
        }
    }

    suspend fun validate(targetSn: String) {
        validateMembers(targetSn)
    }

    internal suspend fun validateMembers(
        targetSn: String,
    ): Pair<List<CoreDeviceRuntimeInfo>, Set<String>> = withContext(Dispatchers.IO) {
        switchMutex.withLock {
            val members = activeMembers()
            // Throws IllegalArgumentException with TARGET_DEVICE_NOT_ACTIVE when the target is not
            // an active member, before any link is checked.
            require(members.any { it.sn == targetSn }) {
                "TARGET_DEVICE_NOT_ACTIVE"
            }
            // The set holds the remote members whose presence check passed. A failing target
            // throws instead of being left out.
            members to verifyLinks(members, requiredTarget = targetSn)
        }
    }

    /**
     * 将目标设备切换为 sync leader。
     *
     * 本地先拿 `switchMutex` 排队，校验成员与直连后再经 `OrderSyncTaskService` 提交切主。
     */
    suspend fun switch(
        targetSn: String,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = { ShopDataScope.requireUnchanged(token) },
    ): SyncLeaderFenceToken {
        // The database is fetched on the caller's context, before the IO switch and before the
        // lock is taken.
        val database = CoreDatabaseManager.getDatabase()
        return withContext(Dispatchers.IO) {
            switchMutex.withLock {
                // The origin is checked again after the suspending member and link checks, so a
                // shop scope change during them aborts before the commit.
                validateOrigin()
                val members = activeMembers()
                // The members just loaded are compared with a second load that passes false. Any
                // difference aborts the switch.
                verifyPreparedMembers(token, members)
                verifyLinks(members, requiredTarget = targetSn)
                validateOrigin()
                val controlRequest = DeviceControlRequestContext.capture(token)
                val committed = OrderSyncTaskService.commitMasterSwitch(
                    targetSn,
                    controlRequest,
                    database,
                )
                // Confirmation is queued only after the commit. A scope change detected on the
                // next line still throws, although the commit has already happened.
                scheduleMemberConfirmation(members, committed, controlRequest)
                ShopDataScope.requireUnchanged(token)
                CoreLogger.i(
                    "DeviceMasterSwitch",
                    "\u672c\u5730 sync leader \u5207\u4e3b\u5b8c\u6210 sn=$targetSn",
                )
                committed
            }
        }
    }

    /**
     * 为所有非本机成员排队切主确认；没有远端成员时不排队。
     */
    internal fun scheduleMemberConfirmation(
        devices: List<CoreDeviceRuntimeInfo>,
        committed: SyncLeaderFenceToken,
        controlRequest: DeviceControlRequestContext,
    ) {
        val memberSns = devices
            .filterNot { it.isLocal }
            .map { it.sn }
        // For example, if the only member is the local device, the list is empty and nothing is
        // scheduled.
        if (memberSns.isEmpty()) return
        OrderSyncTaskService.scheduleMasterSwitchMemberConfirmation(committed, controlRequest) { request ->
            for (sn in memberSns) {
                OrderSyncTaskService.requestDeviceControl(
                    sn,
                    "CONFIRM_MASTER",
                    JSONObject().put("leaderSn", committed.leaderSn),
                    request,
                )
            }
        }
    }

    /**
     * 续接本店未完成的切主交接：先向旧主端确认其当前主端，再决定放弃、补提交或收尾。
     */
    internal suspend fun resumeHandoff(request: DeviceControlRequestContext): SyncLeaderFenceToken? {
        // Without a stored session for the shop, the method returns null and sends nothing.
        val session = reservations.handoff(request.token.shopId) ?: return null
        val confirmation = MasterSwitchConfirmation.decode(
            OrderSyncTaskService.requestDeviceControl(
                session.previous.leaderSn,
                "PING",
                JSONObject(),
                request,
            ),
            request.token.shopId,
        )
        // Worked example with previous A and next B: a reply naming A finishes the session and
        // returns null. A reply naming B leads to finalize and commit. Any other master throws
        // IllegalStateException and leaves the session stored.
        if (confirmation.master == session.previous) {
            // 旧主端仍是主端，交接未生效，直接结束。
            reservations.finishHandoff(session)
            return null
        }
        check(confirmation.master == session.next) {
            "MASTER_HANDOFF_SUPERSEDED session=$session reply=$confirmation"
        }
        // The previous leader must accept COMMIT_MASTER before the local commit. A mismatched
        // reply throws, so no local commit happens.
        finalizeHandoff(session, request)
        val committed = OrderSyncTaskService.commitMasterSwitch(session.next.leaderSn, request, session.next)
        reservations.finishHandoff(session)
        return committed
    }

    /**
     * 让旧主端提交交接，并校验回复来自旧主端且指向新主端。
     */
    internal suspend fun finalizeHandoff(
        session: MasterSwitchHandoffSession,
        request: DeviceControlRequestContext,
    ) {
        val body = OrderSyncTaskService.requestDeviceControl(
            session.previous.leaderSn,
            "COMMIT_MASTER",
            session.encode(),
            request,
        )
        val confirmation = MasterSwitchConfirmation.decode(body, request.token.shopId)
        check(confirmation.deviceSn == session.previous.leaderSn && confirmation.master == session.next) {
            "MASTER_HANDOFF_REPLY_MISMATCH session=$session body=$body"
        }
    }

    /**
     * 逐个检查远端成员的直连；返回直连成功的成员 sn。目标设备检查失败时直接抛出。
     */
    internal suspend fun verifyLinks(
        devices: List<CoreDeviceRuntimeInfo>,
        requiredTarget: String,
    ): Set<String> {
        // An empty list, or any member with a blank sn, fails with OFFLINE_MEMBERS_EXIST. The
        // local device itself is never probed.
        check(devices.isNotEmpty() && devices.none { it.sn.isBlank() }) { "OFFLINE_MEMBERS_EXIST" }
        val linked = LinkedHashSet<String>()
        for (peer in devices.filterNot { it.isLocal }) {
            try {
                OrderSyncTaskService.verifyDevicePresence(peer.sn)
                linked += peer.sn
            } catch (e: Exception) {
                // Rethrowing cancellation keeps a cancelled coroutine from being logged and
                // swallowed as a link failure.
                if (e is CancellationException) throw e
                CoreLogger.e(
                    "DeviceMasterSwitch",
                    "\u5207\u4e3b\u76f4\u8fde\u68c0\u67e5\u5931\u8d25 peer=$peer members=$devices",
                    e,
                )
                // Failures of non-target peers are only logged. For example, with members local, A
                // and B, target A, and B failing, the result is {A}.
                if (peer.sn == requiredTarget) throw e
            }
        }
        return linked
    }

    /**
     * 重新加载成员快照，确认与准备切主时的成员一致。
     */
    internal suspend fun verifyPreparedMembers(
        token: ShopDataScopeToken,
        prepared: List<CoreDeviceRuntimeInfo>,
    ) {
        ShopDataScope.requireUnchanged(token)
        // Scope is checked on both sides of the suspending load, so a snapshot read while the shop
        // changed is never compared.
        val fresh = masterSwitchParticipants(DeviceRuntimeSnapshotRepository.load(context, false))
        ShopDataScope.requireUnchanged(token)
        requireMasterSwitchMembersUnchanged(prepared, fresh)
    }

    /**
     * Loads the current runtime snapshot with the default flag and keeps only
     * masterSwitchParticipants.
     */
    internal suspend fun activeMembers(): List<CoreDeviceRuntimeInfo> =
        masterSwitchParticipants(DeviceRuntimeSnapshotRepository.load(context))
}
