/*
 * Runs the cold-start data path for PosApplication: after the startup frame, a fixed two-second
 * pause and database readiness, it captures the committed device assignment token and verifies
 * activation. Each later step compares the shop data scope with that token, so a result produced
 * under an older scope is dropped rather than applied. Every verification outcome sets the shared
 * orderReportingBlockedByAuthoritativeCheck flag and then either switches to an activation screen
 * on the main dispatcher or continues. Only with a stored binding, offline continuation allowed
 * and a cached device type does it reconcile realtime refresh, schedule the host report and
 * recover master data.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.ordersystem.activation.ActivationCheckResult
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.ordersystem.device.DeviceAuthoritativeUnboundException
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.awaitCommittedDeviceAssignment
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.recoverStartupMasterData
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 冷启数据通道：等待首帧与数据库就绪后校验当前设备激活与店级绑定，
 * 通过后启动实时刷新并恢复启动主数据；校验不通过时阻断上报并停止实时刷新。
 */
internal suspend fun PosApplication.runStartupDataChannel(scope: CoroutineScope) {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    delay(2000L)
    try {
        // A failed database wait is only logged and startup continues; cancellation is rethrown so
        // that coroutine cancellation still propagates.
        CoreDatabaseManager.awaitInitialized()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CoreLogger.w("AppStartupTrace", "data channel: db init wait failed ${e.message}")
    }
    // Captured before the network check so that requireUnchanged can later tell whether the shop
    // scope moved while verification was in flight.
    val startupToken = awaitCommittedDeviceAssignment(this)
    // Read before verification so the Inactive branch can tell a device that was locally active
    // from one that never was.
    val cachedActivationActive = CorePreferenceCache.getCachedActivationActive(this)
    val startupCheck = try {
        // Any non-cancellation failure becomes null and is handled by the null branch below; on
        // the JVM this CancellationException is the same type as the imported one.
        ActivationRepository.verifyActivationForStartupDataChannel(this)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Throwable) {
        CoreLogger.w("AppStartupTrace", "startup binding check exception: ${e.message}")
        null
    }
    // runCatching would otherwise swallow cancellation, so onFailure rethrows it; the result is
    // true only when requireUnchanged returns normally.
    val tokenIsCurrent = runCatching { ShopDataScope.requireUnchanged(startupToken) }
        .onFailure { if (it is CancellationException) throw it }
        .fold(onSuccess = { true }, onFailure = { false })
    if (!tokenIsCurrent) {
        // Only an Active result whose bindingRefresh reports a shop change qualifies; Inactive,
        // Failed, null or an unchanged refresh just log and return.
        val changedActiveShop = (startupCheck as? ActivationCheckResult.Active)
            ?.bindingRefresh
            ?.takeIf { it.shopBindingChanged }
        if (changedActiveShop != null) {
            val newScopeIsCurrent = runCatching {
                ShopDataScope.requireUnchanged(changedActiveShop.shopToken)
            }.onFailure {
                if (it is CancellationException) throw it
            }.fold(
                onSuccess = { true },
                onFailure = { false },
            )
            // Example: the startup token is A and the check moved the scope to token B; if B is
            // now current, realtime refresh stops and activation opens, but if B is also stale
            // nothing is done.
            if (newScopeIsCurrent) {
                RealDataMqttRefreshService.stop(this)
                withContext(Dispatchers.Main.immediate) {
                    openActivationAfterShopChange(this@runStartupDataChannel)
                }
            }
        }
        // 店级 scope 已变化，旧校验结果已过期。
        CoreLogger.i("AppStartupTrace", "skip stale startup activation result")
        // Returns without touching orderReportingBlockedByAuthoritativeCheck.
        return
    }

    // Yields a refreshed binding or null; the returns inside the inline runCatching lambdas exit
    // the whole function.
    val refreshedBinding = when (startupCheck) {
        is ActivationCheckResult.Active -> {
            runCatching {
                // Uses the refresh bundled with the check when present, otherwise asks the
                // reconciler using the verified binding.
                startupCheck.bindingRefresh
                    ?: DeviceShopBindingReconciler.refreshCurrentBinding(
                        context = this,
                        verifiedBinding = startupCheck.verifiedBinding,
                    )
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val stillCurrent = runCatching { ShopDataScope.requireUnchanged(startupToken) }
                    .onFailure { if (it is CancellationException) throw it }
                    .isSuccess
                // If the scope changed during the refresh, the failure belongs to an old scope and
                // is dropped without blocking reporting.
                if (!stillCurrent) {
                    CoreLogger.i("AppStartupTrace", "skip stale startup binding failure")
                    return
                }
                CoreLogger.w("AppStartupTrace", "startup binding refresh failed: ${error.message}")
                // 合同错误与权威解绑不允许离线继续；其余失败在允许离线时沿用本地绑定。
                val allowOffline = error !is DeviceContractViolationException &&
                    error !is DeviceAuthoritativeUnboundException &&
                    ActivationRepository.canContinueOffline(this)
                // Example: a timeout with offline allowed clears the flag and getOrNull gives
                // null, while a contract violation blocks even when offline is allowed.
                if (!allowOffline) {
                    orderReportingBlockedByAuthoritativeCheck = true
                    // Local data is cleared only for an authoritative unbind; the generation comes
                    // from the startup token.
                    leaveAuthoritativelyBlockedDevice(
                        clearData = error is DeviceAuthoritativeUnboundException,
                        expectedGeneration = startupToken.generation,
                    )
                    return
                }
                orderReportingBlockedByAuthoritativeCheck = false
            }.getOrNull()
        }
        is ActivationCheckResult.Inactive -> {
            orderReportingBlockedByAuthoritativeCheck = true
            CoreLogger.w("AppStartupTrace", "startup binding check: INACTIVE")
            // Server says inactive but the local cache says active, so the device leaves and
            // clears data using the generation carried by the check.
            if (cachedActivationActive) {
                leaveAuthoritativelyBlockedDevice(
                    clearData = true,
                    expectedGeneration = startupCheck.bindingGeneration,
                )
                return
            }
            // 本地缓存也未激活时只阻断上报。
            null
        }
        is ActivationCheckResult.Failed -> {
            CoreLogger.w(
                "AppStartupTrace",
                "startup binding check failed, keep cached binding: ${startupCheck.message}",
            )
            // Failed and the null branch below both block and stop refresh, but they open
            // different screens: openActivation here, reopenActivation there.
            if (!ActivationRepository.canContinueOffline(this)) {
                orderReportingBlockedByAuthoritativeCheck = true
                RealDataMqttRefreshService.stop(this)
                withContext(Dispatchers.Main.immediate) {
                    openActivation()
                }
                return
            }
            orderReportingBlockedByAuthoritativeCheck = false
            null
        }
        null -> {
            if (!ActivationRepository.canContinueOffline(this)) {
                orderReportingBlockedByAuthoritativeCheck = true
                RealDataMqttRefreshService.stop(this)
                withContext(Dispatchers.Main.immediate) {
                    reopenActivation()
                }
                return
            }
            orderReportingBlockedByAuthoritativeCheck = false
            null
        }
    }
    // A null binding here sends every path, including a successful Active check, to the
    // incomplete-identity exit below.
    val binding = DeviceBindingStore.load(this)
    // A shop change whose token differs from the startup token counts as a new assignment, not as
    // a reuse of the current scope.
    if (refreshedBinding?.shopBindingChanged == true &&
        refreshedBinding.shopToken != startupToken
    ) {
        orderReportingBlockedByAuthoritativeCheck = true
        CoreLogger.i(
            "AppStartupTrace",
            "data channel: authoritative assignment changed shopChanged=${refreshedBinding.shopBindingChanged} " +
                "oldShopId=${refreshedBinding.oldShopId} newShopId=${refreshedBinding.newShopId}, " +
                "return to activation",
        )
        RealDataMqttRefreshService.stop(this)
        withContext(Dispatchers.Main.immediate) {
            openActivationAfterAssignmentChange(this@runStartupDataChannel)
        }
        return
    }
    // Offline continuation is checked again here for all paths, so an Inactive result without
    // cached activation also ends here when it is not allowed.
    if (binding == null || !ActivationRepository.canContinueOffline(this)) {
        orderReportingBlockedByAuthoritativeCheck = true
        CoreLogger.w("AppStartupTrace", "data channel: blocked by incomplete current-device identity")
        RealDataMqttRefreshService.stop(this)
        withContext(Dispatchers.Main.immediate) {
            openActivationForIncompleteIdentity(this@runStartupDataChannel)
        }
        return
    }
    // The flag is cleared only after the binding and offline checks both pass.
    orderReportingBlockedByAuthoritativeCheck = false
    // 店级身份已确认或允许离线复用，再读取本地角色；无 deviceType 直接放弃。
    val deviceType = OrderSyncTaskService.currentLocalDeviceType() ?: run {
        CoreLogger.i("AppStartupTrace", "data channel: skip — no device type cached")
        return
    }
    val snapshot = OrderSyncTaskService.loadRuntimeSnapshot(this)
    // 捕获已发布的主数据来源；失败时跳过后续主数据恢复。
    val revision = try {
        // A missing revision still lets reconcile and the host report run; only the recovery at
        // the end is skipped.
        MasterDataRefreshOrigin.capturePublished(coroutineContext)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        CoreLogger.e("AppStartupTrace", "启动主数据原角色尚未发布", e)
        null
    }
    val decision = snapshot.roleDecision
    // 本地角色从 snapshot 的 roleDecision 派生。
    val isHost = decision?.localProfile?.isHost
    // 网络未确认断开时协调实时刷新服务。
    if (CoreConnectivityMonitor.state.value.connected != false) {
        RealDataMqttRefreshService.reconcile(this)
    }
    DeviceBackendHostReporter.schedule(this, "startup_role_resolved")
    CoreLogger.i(
        "AppStartupTrace",
        "data channel: deviceType=$deviceType isHost=$isHost roleReady=${decision?.ready} " +
            "shopChanged=${refreshedBinding?.shopBindingChanged} shopNameChanged=${refreshedBinding?.shopNameChanged}",
    )
    // Without a captured revision there is nothing to recover from.
    if (revision == null) return
    // 等首帧与页面切换稳定后再恢复主数据。
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    // Waits for the page transition to go idle after the frame gate, so that recovery starts only
    // after both.
    CorePageTransitionGate.awaitTransitionIdle()
    recoverStartupMasterData(this, revision)
}
