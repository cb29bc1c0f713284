/*
 * Snapshots the device-control request and its published sync role when a master-data refresh
 * starts, and later confirms that both still hold. validate throws CancellationException when the
 * coroutine is cancelled, when the role cannot be read, or when any compared local or master field
 * differs, so the coroutine code unwinds as if it had been cancelled. capturePublished returns
 * null when no usable role exists, while capture throws instead. Both factories validate once,
 * immediately after building.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.CancellationException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.ensureActive

class MasterDataRefreshOrigin private constructor(
    val request: DeviceControlRequestContext,
    internal val role: SyncRoleDecision,
    private val execution: CoroutineContext,
) {
    /**
     * Both factories reject a null isHost beforehand, so requireNotNull cannot throw for any
     * instance they create.
     */
    val isHost: Boolean = requireNotNull(role.localProfile.isHost)

    // Cancels when the currently published role no longer matches the captured one.
    fun validate() {
        execution.ensureActive()
        // An IllegalStateException raised while reading the role is rethrown as a cancellation,
        // with the original exception kept as the cause.
        val current = try {
            request.readPublishedRole()
        } catch (cause: IllegalStateException) {
            throw CancellationException("主数据刷新原来源已失效 token=${request.token}").apply { initCause(cause) }
        }
        val local = role.localProfile
        val currentLocal = current?.localProfile
        val master = role.selectedMasterPeer
        val masterProfile = master?.profile
        val currentMasterProfile = current?.selectedMasterPeer?.profile
        // The comparison covers only sn, isHost, deviceType and masterSinceMillis, so a master
        // whose masterSinceMillis changes from 1000 to 2000 throws, and so does a master that
        // disappears, because null is not equal to its sn.
        if (
            current == null ||
            !current.ready ||
            currentLocal?.sn != local.sn ||
            currentLocal?.isHost != local.isHost ||
            currentLocal?.deviceType != local.deviceType ||
            currentLocal?.masterSinceMillis != local.masterSinceMillis ||
            currentMasterProfile?.sn != masterProfile?.sn ||
            currentMasterProfile?.masterSinceMillis != masterProfile?.masterSinceMillis
        ) {
            throw CancellationException("主数据刷新原角色已变化 token=${request.token} original=$role current=$current")
        }
    }

    companion object {
        fun capturePublished(
            execution: CoroutineContext,
        ): MasterDataRefreshOrigin? {
            val request = OrderSyncTaskService.publishedDeviceControlRequest() ?: return null
            val role = request.readPublishedRole() ?: return null
            // A role that is not ready, or that has an undecided host flag, yields null, which
            // lets recoverOnNetwork defer.
            if (!role.ready || role.localProfile.isHost == null) return null
            return MasterDataRefreshOrigin(request, role, execution).also { it.validate() }
        }

        /**
         * With the default EmptyCoroutineContext there is no Job, so ensureActive inside validate
         * checks nothing.
         */
        fun capture(
            execution: CoroutineContext = EmptyCoroutineContext,
        ): MasterDataRefreshOrigin {
            val request = OrderSyncTaskService.captureDeviceControlRequest()
            val role = request.readPublishedRole()
                ?: error("主数据刷新角色尚未发布 token=${request.token}")
            // Unlike capturePublished, this factory throws IllegalStateException for a role that
            // is not ready or has an undecided host flag.
            check(role.ready && role.localProfile.isHost != null) {
                "主数据刷新角色尚未确认 token=${request.token} role=$role"
            }
            return MasterDataRefreshOrigin(request, role, execution).also { it.validate() }
        }
    }
}
