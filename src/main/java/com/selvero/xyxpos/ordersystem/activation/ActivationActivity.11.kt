package com.selvero.xyxpos.ordersystem.activation

import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentCompletion
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentPostRouteCoordinator
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

class ActivationActivity : BaseActivity() {
    private var syncPageSession: ActivationSyncPageSession? = null

    private var realDataSyncCompletionJob: Job? = null

    private var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null

    /**
     * 校验导入流程仍然有效，且店铺数据范围未发生变化
     */
    private fun finishImportThenOpenHomeValidateImport(
        token: ShopDataScopeToken,
        context: CoroutineContext,
        origin: MasterDataRefreshOrigin
    ) {
        // The import flow is validated first, then the shop scope; both must pass or the call
        // throws.
        finishImportThenOpenHomeValidate(context, origin)
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * 根据设备类型跳转到对应的首页
     */
    private fun openHomeActivity(type: SyncDeviceType) {
        val pendingCompletion = pendingAssignmentCompletion
        // A pending assignment completion is honoured only if the shop scope is unchanged and its
        // device type matches the requested one. Otherwise routing is blocked.
        pendingCompletion?.also { completion ->
            val scopeMatched = try {
                ShopDataScope.requireUnchanged(completion.shopToken)
                check(completion.deviceType == type)
                true
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (throwable: Throwable) {
                false
            }
            if (!scopeMatched) {
                showAuthoritativeDeviceStateBlocked(getString(R.string.app_sync_operation_failed))
                return
            }
        }
        CoreLogger.i("ActivationActivity", "open home by deviceType=$type")
        when (type) {
            SyncDeviceType.POS,
            SyncDeviceType.WAITER -> {
                openLoginActivity()
            }

            SyncDeviceType.SELF_ORDER -> {
                val result = JumpCenter.dispatch(this, RouterConfig.selfOrderChooseActivityUri())
                // If the route did not start, the activity stays open and the pending completion
                // is kept, so a later call can retry.
                if (result != JumpDispatchResult.STARTED) {
                    return
                }
                finish()
            }

            SyncDeviceType.SUB_DEVICE -> {
                CoreLogger.perf("PageTrace", "activation_route_call destination=KDS_HOME")
                val result = JumpCenter.dispatch(this, RouterConfig.kdsMainActivityUri())
                if (result != JumpDispatchResult.STARTED) {
                    return
                }
                finish()
            }

            SyncDeviceType.AD_DISPLAY -> {
                // A failed advertisement route returns without showing the blocked state, unlike
                // the dining queue route.
                if (!openAdvertisementHome()) {
                    return
                }
            }

            SyncDeviceType.DINING_QUEUE -> {
                if (!openDiningQueueHome()) {
                    return
                }
            }
        }
        // This is reached only after a route started. The field is cleared before scheduling, so
        // post-route work is scheduled at most once per completion.
        pendingCompletion?.also { completion ->
            pendingAssignmentCompletion = null
            DeviceAssignmentPostRouteCoordinator.schedule(
                this,
                completion.config,
                completion.shopToken
            )
        }
    }

    private fun openDiningQueueHome(): Boolean {
        val extras = Bundle().apply {
            putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
        }
        val result = JumpCenter.dispatch(
            this,
            RouterConfig.diningQueueTerminalActivityUri(),
            extras
        )
        if (result != JumpDispatchResult.STARTED) {
            showAuthoritativeDeviceStateBlocked(getString(R.string.app_sync_operation_failed))
            return false
        }
        finish()
        return true
    }

    private fun openAdvertisementHome(): Boolean {
        CoreLogger.perf("PageTrace", "activation_route_call destination=AD_HOME")
        val result = JumpCenter.dispatch(this, RouterConfig.adMainActivityUri())
        if (result != JumpDispatchResult.STARTED) {
            return false
        }
        finish()
        return true
    }

    /**
     * 判断是否要进入真实数据同步页
     * 本地尚无同步配置时先按分配的设备类型写入默认配置；只有本机角色为主机时才执行同步
     */
    private suspend fun shouldRunActivationRealDataSync(type: SyncDeviceType): Boolean {
        val decisionBeganAt = SystemClock.elapsedRealtime()
        return try {
            var runtimeSnapshot = OrderSyncTaskService.loadRuntimeSnapshot(this)
            // A default config is written only when none exists, using the assigned device type.
            // An existing config is left as is.
            if (runtimeSnapshot.localConfig == null) {
                val defaultConfig = OrderSyncTaskService.loadEditableLocalConfig(this).copy(deviceType = type)
                CoreLogger.i("ActivationActivity", "init default sync config before activation real data sync sn=${defaultConfig.sn}, deviceType=$type")
                runtimeSnapshot = OrderSyncTaskService.applyLocalConfig(this, defaultConfig)
            }
            val localConfig = runtimeSnapshot.localConfig
            val roleDecision = runtimeSnapshot.roleDecision
            val host = roleDecision?.localProfile?.isHost
            // A missing role decision or profile counts as not host, so sync is skipped.
            val shouldRun = host == true
            CoreLogger.i(
                "ActivationActivity",
                "activation real data sync decision assignedDeviceType=$type, localDeviceType=${localConfig?.deviceType}, role=$host, ready=${roleDecision?.ready}, shouldRun=$shouldRun, cost=${SystemClock.elapsedRealtime() - decisionBeganAt}ms"
            )
            shouldRun
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            val elapsedMs = SystemClock.elapsedRealtime() - decisionBeganAt
            CoreLogger.w("ActivationActivity", "activation real data sync decision failed cost=${elapsedMs}ms, error=${throwable.message}")
            false
        }
    }

    /**
     * 按当前同步来源重新发起同步；来源失效时重新检查激活状态。
     */
    private fun refreshSyncPage() {
        val session = syncPageSession ?: return
        // Refresh is ignored while no sync page state exists, another action is running, or a sync
        // is still in progress.
        if (uiState.syncState == null || uiState.syncActionRunning || uiState.syncState?.running == true) {
            return
        }
        try {
            session.origin.validate()
            startActivationRealDataSync(
                realDataSyncTargetDeviceType = session.deviceType,
                canSkip = session.canSkip,
                manualRefresh = true
            )
        } catch (processSessionException: Exception) {
            CoreLogger.e("ActivationActivity", "数据更新页面刷新来源失效", processSessionException)
            clearRealDataSyncReceiver()
            // This marks an action as running so further refresh or skip taps are ignored while
            // the activation status is rechecked.
            uiState = uiState.copy(syncActionRunning = true)
            lifecycleScope.launchIsolated {
                try {
                    refreshActivationStatus(true)
                } catch (fallbackException: Exception) {
                    // If the scope was cancelled, this throws here, so no failure state is shown
                    // for a cancelled check.
                    coroutineContext.ensureActive()
                    CoreLogger.e("ActivationActivity", "数据更新页面重新检查身份失败", fallbackException)
                    showRealDataSyncFailedState(getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message))
                }
            }
        }
    }

    /**
     * 跳过数据同步页，继续后续流程。
     */
    private fun skipSyncPage() {
        val session = syncPageSession ?: return
        if (uiState.syncState == null || uiState.syncActionRunning || !session.canSkip) {
            return
        }
        // Records whether the sync had already stopped when the user skipped. It is read before
        // the receiver is released.
        val shouldContinue = uiState.syncState?.running != true
        // 用户主动跳过时先释放同步接收器
        clearRealDataSyncReceiver()
        uiState = uiState.copy(syncActionRunning = true)
        // The skip work is kept as the completion job for this page.
        realDataSyncCompletionJob = lifecycleScope.launchIsolated(
            block = skipSyncPageBlock(session, shouldContinue, this)
        )
    }

    companion object
}
