/*
 * Schedules background uploads of locally queued device records for the current shop scope. Each
 * schedule captures a shop-scope token and requests up to three coalescing tasks with it:
 * confirmed-unbind cleanup, the unbind flush and the device-type upload. Each task checks that the
 * token still matches before and during its work. observeMasterConnection schedules all three at
 * startup and again whenever the master connection reports connected. The device-type upload reads
 * stored records and keeps those that still match an assigned runtime device, then either
 * acknowledges them directly on a local-host route or forwards them to the master before
 * acknowledging.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DeviceLocalUploadManager {
    private const val TAG = "DeviceLocalUploadManager"
    /**
     * SupervisorJob keeps one failed upload from cancelling its siblings in this scope, and
     * uncaught failures go to the shared handler under TAG.
     */
    private val uploadScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )
    /**
     * Each kind of work has its own task, so repeated requests of one kind coalesce without
     * holding up the other kinds. The first lambda logs a failed run and the trailing one logs the
     * end of a round.
     */
    private val typeUpload = CoalescingRecoveryTask(uploadScope, { error ->
        CoreLogger.e(TAG, "设备用途上报失败，保留待办", error)
    }) {
        CoreLogger.w(TAG, "设备用途本轮结束，保留待办等待后续同步或重连")
    }
    private val unbindUpload = CoalescingRecoveryTask(uploadScope, { error ->
        CoreLogger.e(TAG, "设备解绑补报失败，保留待办", error)
    }) {
        CoreLogger.w(TAG, "设备解绑本轮结束，保留待办等待后续同步或重连")
    }
    private val unbindCleanup =
        CoalescingRecoveryTask(uploadScope, { error -> CoreLogger.e(TAG, "已确认解绑清理失败，保留待办", error) }) {
            CoreLogger.w(TAG, "已确认解绑清理本轮结束，保留待办")
        }

    fun observeMasterConnection(context: Context) {
        val appContext = context.applicationContext
        schedulePendingLocalDeviceUpload(appContext, includeUnbind = true)
        // The collection lives as long as uploadScope. Only an emitted true triggers a reschedule,
        // so false and null are ignored.
        uploadScope.launch {
            OrderSyncBridge.masterCommunicationConnectedState.collectIsolated {
                    connected ->
                if (connected == true) {
                    schedulePendingLocalDeviceUpload(appContext, includeUnbind = true)
                }
            }
        }
    }

    fun schedulePendingLocalDeviceUpload(
        context: Context,
        includeUnbind: Boolean = false,
        expectedToken: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull()
    ) {
        val appContext = context.applicationContext
        // The token defaults to the scope captured at call time, so with no active shop scope
        // nothing is scheduled.
        val token = expectedToken ?: return
        // Cancels the queued work once the shop scope no longer matches the one it was scheduled for.
        val requireSourceToken: () -> Unit = {
            val current = ShopDataScope.captureTokenOrNull()
            if (current != token) {
                throw CancellationException("用途/解绑调度来源失效 expected=$token current=$current")
            }
        }
        // With includeUnbind, cleanup is requested first, then the unbind flush, then the type
        // upload. A CancellationException from any request skips the later requests and is logged
        // as healthy rather than as a failure.
        try {
            if (includeUnbind) {
                unbindCleanup.request(identity = token, validateOrigin = requireSourceToken) {
                    DeviceUnbindUploader.cleanupConfirmed(appContext, token)
                }
                unbindUpload.request(identity = token, validateOrigin = requireSourceToken) {
                    ShopDataScope.requireUnchanged(token)
                    DeviceUnbindUploader.flush(appContext, token)
                }
            }
            typeUpload.request(identity = token, validateOrigin = requireSourceToken) {
                ShopDataScope.requireUnchanged(token)
                uploadPendingLocalDevices(appContext, token)
            }
        } catch (error: CancellationException) {
            CoreLogger.network(
                TAG,
                "用途/解绑调度来源失效 token=$token includeUnbind=$includeUnbind\n${error.stackTraceToString()}",
                healthy = true
            )
        }
    }

    private suspend fun uploadPendingLocalDevices(
        context: Context,
        token: ShopDataScopeToken
    ): Boolean {
        return withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // The task may start after the shop has changed, so cancellation and the scope are
            // checked before any state is read.
            coroutineContext.ensureActive()
            ShopDataScope.requireUnchanged(token)
            val state = OrderSyncTaskService.currentLocalRuntimeState()
            // With no route for this token and runtime, nothing can be uploaded this round, which
            // is reported as false.
            val route = resolveDeviceBackendRoute(
                token = token,
                runtime = state,
                connectedMasterSn = OrderSyncTaskService::currentConnectedMasterSn
            ) ?: return@withContext false
            val runtimeContext = OrderSyncTaskService.captureRuntimeReadContext(token)
            runtimeContext.requireCurrent()
            // On a local-host route the full device list is uploaded first, and its result becomes
            // the snapshot used for filtering. A null result ends the round with false. Remote
            // routes skip the snapshot filter.
            val currentSnapshot = if (route.localHost) {
                DeviceRemoteRepository.uploadFullDeviceList(appContext) ?: return@withContext false
            } else {
                null
            }
            val batch = DeviceTypeUploadStore.read(appContext, token)
            val retryList = batch.records
            // An empty batch counts as success only if the store reports it fully resolved.
            if (retryList.isEmpty()) {
                return@withContext batch.isFullyResolved
            }
            val assigned = CoreDeviceRuntimeBridge.loadRuntimeDevices(
                token = token,
                validateOrigin = runtimeContext::requireCurrent
            ).filterAssignedDevicesForUpload()
            // A record is kept only if the snapshot, when present, contains its sn and deviceId,
            // and an assigned device matches it. That device's sn must equal sourceSn exactly and
            // the record's sn ignoring case, with the same deviceId and a type equal to
            // targetType. Example: sourceSn "AB1" and sn "ab1" match a device with sn "AB1", but
            // sourceSn "ab1" does not.
            val pending = retryList.mapNotNull { json ->
                if (currentSnapshot != null && !currentSnapshot.contains(
                        DeviceUploadIdentity(
                            json.getString("sn"),
                            json.getLong("deviceId")
                        )
                    )
                ) {
                    return@mapNotNull null
                }
                val match = assigned.any { device ->
                    device.sn == json.getString("sourceSn") &&
                            device.deviceId == json.getLong("deviceId") &&
                            device.sn.equals(json.getString("sn"), ignoreCase = true) &&
                            device.deviceTypeCode == json.getString("targetType")
                }
                json.takeIf { match }
            }
            if (pending.isEmpty()) return@withContext false
            return@withContext if (!route.localHost) {
                // Only records whose sourceSn is this runtime's own sn are forwarded. The route is
                // rechecked during forwarding, and sending and acknowledging each recheck the
                // runtime context.
                val remotePending = pending.filter { it.getString("sourceSn") == state?.sn }
                val forwarded = forwardPendingDeviceTypes(
                    requests = remotePending,
                    routeStillCurrent = {
                        ShopDataScope.captureTokenOrNull() == token &&
                                resolveDeviceBackendRoute(
                                    token = token,
                                    runtime = OrderSyncTaskService.currentLocalRuntimeState(),
                                    connectedMasterSn = OrderSyncTaskService::currentConnectedMasterSn
                                ) == route
                    },
                    sendToMaster = { json ->
                        runtimeContext.requireCurrent()
                        CoreDeviceRuntimeBridge.requestLocalDeviceTypeChange(json.toJSONString(), token)
                    },
                    acknowledge = { json ->
                        runtimeContext.requireCurrent()
                        DeviceTypeUploadStore.acknowledge(appContext, token, listOf(json))
                    }
                )
                // The result is true only when every stored record was forwarded and the batch is
                // fully resolved. Example: 3 stored records with 2 remote-pending give false even
                // if forwarding succeeded.
                forwarded && remotePending.size == retryList.size && batch.isFullyResolved
            } else {
                runtimeContext.requireCurrent()
                // On a local-host route the kept records are acknowledged directly, and the same
                // completeness rule decides the result.
                DeviceTypeUploadStore.acknowledge(appContext, token, pending)
                pending.size == retryList.size && batch.isFullyResolved
            }
        }
    }

}
