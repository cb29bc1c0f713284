package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryAction
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryTransferResult
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.R as CoreR

class ActivationActivity : BaseActivity() {

    private val initialImportRecovery = ActivationInitialImportRecovery()

    /**
     * Returns the recovery action that completed, or null after a blocked state has been shown and
     * initial sync must not go on.
     */
    private suspend fun restoreBusinessDataBeforeInitialSync(shopToken: ShopDataScopeToken): BusinessRecoveryAction? {
        val snapshotResult: Result<SyncRuntimeSnapshot> = try {
            Result.success(OrderSyncTaskService.loadRuntimeSnapshot(this))
        } catch (error: Throwable) {
            // Coroutine cancellation is rethrown so it is never turned into a failure and shown as
            // a blocked state.
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        val snapshot = snapshotResult.onFailure { error ->
            CoreLogger.e("ActivationActivity", "load runtime snapshot for business recovery failed", error)
        }.getOrElse {
            // A snapshot that cannot be loaded shows the waiting state, not the failed state.
            showBusinessRecoveryBlockedState(
                title = getString(CoreR.string.activation_recovery_waiting_title),
                message = getString(CoreR.string.activation_recovery_waiting_message),
                detail = null
            )
            return null
        }
        val decisionResult: Result<BusinessRecoveryDecision> = try {
            // Checked before deciding, so a shop scope that has changed is never decided on; if
            // the check throws, the error is caught below and ends in the waiting state.
            ShopDataScope.requireUnchanged(shopToken)
            val initialDecision = ActivationBusinessRecoveryCoordinator.decide(snapshot)
            // The waiting UI is set before awaitDecision, which may suspend while it waits for a
            // master.
            if (initialDecision.action == BusinessRecoveryAction.WAIT_FOR_MASTER) {
                setUiState(
                    ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_recovery_waiting_title),
                        getString(CoreR.string.activation_recovery_waiting_message),
                        showSn = false,
                        showConfirm = true
                    )
                )
            }
            // Lets the initial import wait for a master and re-evaluate the decision.
            Result.success(
                initialImportRecovery.awaitDecision(initialDecision) {
                    // Checked again on every re-evaluation because the shop scope can change while
                    // waiting.
                    ShopDataScope.requireUnchanged(shopToken)
                    ActivationBusinessRecoveryCoordinator.decide(
                        OrderSyncTaskService.loadRuntimeSnapshot(this@ActivationActivity)
                    )
                }
            )
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        val decision = decisionResult.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e("ActivationActivity", "decide activation business recovery failed", error)
        }.getOrElse {
            showBusinessRecoveryBlockedState(
                title = getString(CoreR.string.activation_recovery_waiting_title),
                message = getString(CoreR.string.activation_recovery_waiting_message),
                detail = null
            )
            return null
        }
        CoreLogger.i(
            "ActivationActivity",
            "business recovery decision action=${decision.action} master=${decision.masterSn}"
        )

        // Every branch returns, so nothing after the when runs.
        when (decision.action) {
            BusinessRecoveryAction.USE_LOCAL_DATA -> {
                return BusinessRecoveryAction.USE_LOCAL_DATA
            }

            BusinessRecoveryAction.RESTORE_FROM_MASTER -> {
                setImportUiState(ActivationImportState(getString(R.string.activation_import_receiving)))
                setUiState(
                    ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_recovery_syncing_title),
                        getString(CoreR.string.activation_recovery_syncing_message),
                        showSn = false,
                        showConfirm = true
                    )
                )
                // RESTORE_FROM_MASTER needs a master SN; a null here throws IllegalStateException,
                // which this try does not catch.
                val source = checkNotNull(decision.masterSn)
                val transferResult: Result<BusinessRecoveryTransferResult> = try {
                    // The request context is taken against the same shop token right before the
                    // transfer.
                    val requestContext = OrderSyncTaskService.captureDeviceControlRequest(shopToken)
                    Result.success(
                        OrderSyncTaskService.restoreBusinessDataFromMasterNow(
                            sourceSn = source,
                            requestContext = requestContext
                        )
                    )
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                transferResult.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e("ActivationActivity", "激活数据库恢复失败 source=$source", error)
                }
                // A thrown error and a result with success false both fall through to the same
                // failed state; result?.error is null in the thrown case.
                val result = transferResult.getOrNull()
                if (result != null && result.success) {
                    CoreLogger.i(
                        "ActivationActivity",
                        "business recovery from master success source=${result.sourceSn} recoveryId=${result.recoveryId}"
                    )
                    return BusinessRecoveryAction.RESTORE_FROM_MASTER
                }
                CoreLogger.w(
                    "ActivationActivity",
                    "business recovery from master failed source=$source error=${result?.error}"
                )
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_failed_title),
                    message = getString(CoreR.string.activation_recovery_failed_message),
                    detail = null
                )
                return null
            }

            // This restore is not wrapped in try, so anything it throws goes to the caller instead
            // of showing a blocked state.
            BusinessRecoveryAction.RESTORE_DESK_RUNTIME_FROM_BACKEND -> {
                setUiState(
                    ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_sync_in_progress_title),
                        getString(CoreR.string.activation_syncing_detail),
                        showSn = false,
                        showConfirm = true
                    )
                )
                val result = ActivationBusinessRecoveryCoordinator.restoreDeskRuntimeFromBackend()
                if (result.success) {
                    CoreLogger.i(
                        "ActivationActivity",
                        "business recovery from backend desk runtime success rows=${result.rowCount} changed=${result.changed}"
                    )
                    return BusinessRecoveryAction.RESTORE_DESK_RUNTIME_FROM_BACKEND
                }
                CoreLogger.w(
                    "ActivationActivity",
                    "business recovery from backend desk runtime failed error=${result.message}"
                )
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_sync_failed_title),
                    message = getString(CoreR.string.activation_sync_failed_message),
                    detail = getString(CoreR.string.activation_sync_failed_detail, result.message)
                )
                return null
            }

            // Reached when awaitDecision returns WAIT_FOR_MASTER, so the waiting state is shown
            // again and sync stays blocked.
            BusinessRecoveryAction.WAIT_FOR_MASTER -> {
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_waiting_title),
                    message = getString(CoreR.string.activation_recovery_waiting_message),
                    detail = null
                )
                return null
            }

            // BLOCKED uses the backend title and message, not the waiting ones.
            BusinessRecoveryAction.BLOCKED -> {
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_backend_title),
                    message = getString(CoreR.string.activation_recovery_backend_message),
                    detail = null
                )
                return null
            }
        }
    }

    companion object
}
