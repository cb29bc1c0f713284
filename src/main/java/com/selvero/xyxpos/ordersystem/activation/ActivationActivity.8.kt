package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.TransferredImageIndexLoader
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {

    companion object {
        private const val TAG = "ActivationActivity"
    }

    private var importStartedAt: Long? = null
    private var importShopToken: ShopDataScopeToken? = null

    private suspend fun dispatchToNextPageOnce(
        deviceType: SyncDeviceType,
        requireInitialDataImport: Boolean,
        shopToken: ShopDataScopeToken
    ) {
        // Checked before any navigation so a stale token never opens a page.
        ShopDataScope.requireUnchanged(shopToken)
        if (deviceType == SyncDeviceType.DINING_QUEUE) {
            openHomeActivity(deviceType)
            return
        }
        if (deviceType == SyncDeviceType.AD_DISPLAY) {
            // Home opens first, and ad initialization is then scheduled with the same shop token.
            openHomeActivity(deviceType)
            IndependentAdvertisementInitialization.schedule(this, shopToken)
            return
        }
        // Image index loading is scheduled for every other device type, whether or not an import
        // is needed.
        TransferredImageIndexLoader.schedule(this, shopToken)
        val needImport = withContext(Dispatchers.IO) {
            requiresImport(requireInitialDataImport, this@ActivationActivity, shopToken)
        }
        // The shop may change while suspended on IO, so the token is rechecked after every
        // suspension before acting on its result.
        ShopDataScope.requireUnchanged(shopToken)
        var recoveryAction: BusinessRecoveryAction? = null
        if (needImport) {
            importShopToken = shopToken
            // Only the first attempt sets the start time, so a repeated dispatch keeps the
            // original import start.
            if (importStartedAt == null) {
                importStartedAt = SystemClock.elapsedRealtime()
            }
            val connectingMessage = getString(R.string.activation_import_connecting)
            setImportUiState(
                ActivationImportState(connectingMessage)
            )
            val initResult = runCatching {
                withContext(Dispatchers.IO) {
                    // 导入时传入门店校验，确认仍是当前门店的数据。
                    InitialDataImportStore.begin(this@ActivationActivity, shopToken.shopId) {
                        ShopDataScope.requireUnchanged(shopToken)
                    }
                    CoreDatabaseManager.awaitInitialized()
                    val editable = OrderSyncTaskService.loadEditableLocalConfig(this@ActivationActivity)
                    OrderSyncTaskService.restoreCommittedLocalConfig(
                        this@ActivationActivity,
                        editable,
                        shopToken
                    )
                }
            }
            // runCatching also catches coroutine cancellation, so it is rethrown here; otherwise a
            // cancelled dispatch would be logged as a failure and the blocked screen would still
            // be shown.
            initResult.exceptionOrNull()?.let { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                CoreLogger.e(TAG, "激活数据通道初始化失败", throwable)
            }
            // On failure the blocked state replaces the connecting state, and dispatch stops
            // before MQTT reconciliation or any sync.
            if (initResult.isFailure) {
                val failedTitle = getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_title)
                val failedMessage = getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message)
                showBusinessRecoveryBlockedState(failedTitle, failedMessage, null)
                return
            }
        }
        ShopDataScope.requireUnchanged(shopToken)
        CoreLogger.perf(
            "PageTrace",
            "activation_dispatch deviceType=$deviceType blockForInitialSync=$requireInitialDataImport"
        )
        RealDataMqttRefreshService.reconcile(this)
        if (needImport) {
            // A null recovery action ends dispatch here, leaving whatever state the restore step
            // showed.
            recoveryAction = restoreBusinessDataBeforeInitialSync(shopToken) ?: return
        }
        ShopDataScope.requireUnchanged(shopToken)
        val shouldRunRealDataSync = shouldRunActivationRealDataSync(deviceType)
        if (!shouldRunRealDataSync) {
            CoreLogger.i(
                TAG,
                "skip activation real data sync and request master data from current master " +
                    "deviceType=$deviceType"
            )
            // Without an import, or when restoring from the master, home opens directly.
            if (needImport && recoveryAction != BusinessRecoveryAction.RESTORE_FROM_MASTER) {
                // 不是从主机恢复时保持等待状态，不进入业务主页。
                val waitingTitle = getString(com.selvero.xyxpos.core.R.string.activation_recovery_waiting_title)
                val waitingMessage = getString(com.selvero.xyxpos.core.R.string.activation_recovery_waiting_message)
                showBusinessRecoveryBlockedState(waitingTitle, waitingMessage, null)
                return
            }
            finishImportThenOpenHome(deviceType)
            return
        }
        if (needImport) {
            startActivationRealDataSync(
                deviceType,
                recoveryAction == BusinessRecoveryAction.USE_LOCAL_DATA ||
                    recoveryAction == BusinessRecoveryAction.RESTORE_FROM_MASTER
            )
        } else {
            // 无需导入时先进入业务页，再延迟后台同步。
            RealDataSyncService.startDelayed(
                this,
                1500L,
                reason = "app_start"
            )
            CoreLogger.perf(
                "PageTrace",
                "activation_background_sync scheduled delay=1500ms"
            )
            openHomeActivity(deviceType)
        }
    }

}
