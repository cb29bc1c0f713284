package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentCompletion
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.VerifiedCurrentDeviceBinding
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {

    companion object {
    }

    private var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null

    private suspend fun routeAfterBindingPrepared(
        activation: ActivationCheckResult.Active,
        token: ShopDataScopeToken
    ) {
        val purpose = fixedAppDevicePurpose
        if (purpose == null) {
            // Opens manual assignment only while the shop scope still matches the token; with no
            // fixed purpose the user must pick one.
            ShopDataScope.withUnchanged(token) {
                openDeviceAssignmentActivity()
            }
            return
        }
        // Saving the fixed purpose runs on IO; on success the next page blocks for the initial
        // sync, unlike the resume path, which passes false.
        runCatching {
            withContext(Dispatchers.IO) {
                assignFixedDevicePurpose(this@ActivationActivity, token, activation, purpose)
            }
        }.onSuccess { assignmentToken ->
            dispatchToNextPage(purpose, blockForInitialSync = true, assignmentToken)
        }.onFailure { throwable ->
            // Cancellation must propagate instead of being reported as a failure
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "ActivationActivity",
                "独立安装包用途保存失败 token=$token purpose=$purpose",
                throwable
            )
            // Prefers the request's own failure text, falling back to the generic save-failed
            // message.
            showAuthoritativeDeviceStateBlocked(
                throwable.requestFailureTextOrNull()?.let { it.resolve(this) }
                    ?: getString(R.string.app_synchronization_configuration_failed_to_save)
            )
        }
    }

    private suspend fun resumeLocalAssignment(binding: VerifiedCurrentDeviceBinding) {
        runCatching {
            withContext(Dispatchers.IO) {
                val scopedToken =
                    DeviceShopBindingReconciler.refreshCurrentBinding(this@ActivationActivity, binding)
                        .shopToken
                val store = SyncLocalConfigStore(this@ActivationActivity)
                val deviceType = ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
                // No locally stored device type means assignment never finished, so the user is
                // sent back to choose one.
                if (deviceType == null) {
                    Pair(scopedToken, null)
                } else {
                    val config = store.load(DeviceIdentifierUtils.defaultDeviceDisplayName())
                    // Fails the whole load if the shop scope changed while the binding was
                    // refreshed and the config was read, so a stale completion is never built.
                    ShopDataScope.requireUnchanged(scopedToken)
                    Pair(scopedToken, DeviceAssignmentCompletion(config, deviceType, scopedToken))
                }
            }
        }.onSuccess { (scopedToken, assignmentCompletion) ->
            ShopDataScope.requireUnchanged(scopedToken)
            if (assignmentCompletion == null) {
                openDeviceAssignmentActivity()
            } else {
                pendingAssignmentCompletion = assignmentCompletion
                dispatchToNextPage(assignmentCompletion.deviceType, blockForInitialSync = false)
            }
        }.onFailure { throwable ->
            // Cancellation must propagate instead of being reported as a failure
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "ActivationActivity",
                "local assignment startup failed sn=${binding.remoteDevice.sn}",
                throwable
            )
            showFetchFailedState(
                throwable.requestFailureTextOrNull()?.resolve(this)
                    ?: getString(R.string.app_sync_operation_failed)
            )
        }
    }
}
