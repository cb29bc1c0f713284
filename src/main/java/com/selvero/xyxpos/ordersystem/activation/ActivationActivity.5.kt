package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {

    companion object {
        private const val TAG = "ActivationActivity"
    }

    private val serverDeactivationRecovery = ServerDeactivationRecovery()

    /**
     * Finishes activation from a verified current binding.
     *
     * Checks the backend device identity against this device's hardware SN, then either resumes
     * a saved local assignment or prepares the shop binding and routes on to assignment.
     */
    private suspend fun dispatchAfterActivated(
        activation: ActivationCheckResult.Active,
        freshActivationRequired: Boolean,
    ) {
        val dispatchStartedAt = SystemClock.elapsedRealtime()
        CoreLogger.i(TAG, "dispatchAfterActivated start freshSetup=$freshActivationRequired")
        val bindingGeneration = activation.bindingGeneration
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) { }
        val localIdentitySn = DeviceIdentifierUtils.getDeviceSn(this).trim()
        val remoteInfo = activation.verifiedBinding.toLocalBindingInfo()
        // Both identifiers must be positive and both serial numbers non-blank, and the trimmed
        // serials must match. Any failure blocks the screen before anything local is read or
        // written.
        if (
            remoteInfo.id == null || remoteInfo.id <= 0L ||
            remoteInfo.deptId == null || remoteInfo.deptId <= 0L ||
            localIdentitySn.isBlank() ||
            remoteInfo.sn.isBlank() ||
            remoteInfo.sn.trim() != localIdentitySn
        ) {
            CoreLogger.w(
                TAG,
                "remote device identity mismatch backendSn=${remoteInfo.sn} hardwareSn=$localIdentitySn id=${remoteInfo.id} shopId=${remoteInfo.deptId} host=${remoteInfo.host}",
            )
            showAuthoritativeDeviceStateBlocked("后台当前设备与本机硬件身份不一致")
            return
        }

        val pendingShopRebindResumed = if (freshActivationRequired) {
            // Resuming a pending rebind only happens on fresh activation and runs off the main
            // thread. Otherwise it counts as not resumed.
            withContext(Dispatchers.IO) {
                resumePendingShopRebind(
                    generation = bindingGeneration,
                    context = this@ActivationActivity,
                    remoteInfo = remoteInfo,
                )
            }
        } else {
            false
        }
        // A fresh setup is needed when recovery demands it or no pending rebind was resumed.
        val shouldMaterializeScopedSetup = freshActivationRequired &&
            (serverDeactivationRecovery.requiresFreshActivation || !pendingShopRebindResumed)
        if (!shouldMaterializeScopedSetup) {
            val existingBinding = withContext(Dispatchers.IO) { DeviceBindingStore.load(this@ActivationActivity) }
            // The saved device type only counts when the local binding matches the remote one.
            val savedDeviceType = withContext(Dispatchers.IO) {
                ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)?.takeIf {
                    existingBinding != null &&
                        existingBinding.bind == true &&
                        existingBinding.deptId == remoteInfo.deptId &&
                        existingBinding.id == remoteInfo.id &&
                        existingBinding.sn == remoteInfo.sn
                }
            }
            // A matching saved device type skips binding preparation and resumes the stored
            // assignment directly.
            if (savedDeviceType != null) {
                resumeLocalAssignment(binding = activation.verifiedBinding)
                CoreLogger.i(
                    TAG,
                    "dispatchAfterActivated end totalCost=${SystemClock.elapsedRealtime() - dispatchStartedAt}ms",
                )
                return
            }
            CoreLogger.i(
                TAG,
                "local device type unassigned, save shop binding then open assignment totalCost=${SystemClock.elapsedRealtime() - dispatchStartedAt}ms",
            )
            // An unassigned device type still has a valid binding, so only the purpose is prepared
            // before routing on.
            val prepared = try {
                preparePendingPurpose(activation, this@ActivationActivity)
            } catch (error: Throwable) {
                // Cancellation is passed on so the coroutine stops rather than reporting a save
                // failure.
                if (error is CancellationException) {
                    throw error
                }
                CoreLogger.e(TAG, "prepare pending device purpose failed", error)
                showAuthoritativeDeviceStateBlocked(getString(R.string.app_synchronization_configuration_failed_to_save))
                return
            }
            routeAfterBindingPrepared(activation, prepared)
            return
        }
        // Fresh setup: store the backend binding locally, then open assignment.
        val bindingResult = runCatching {
            withContext(Dispatchers.IO) {
                freshBindingResult(
                    activation,
                    this@ActivationActivity,
                )
            }
        }.getOrElse { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(
                TAG,
                "fresh activation setup failed sn=${remoteInfo.sn}",
                error,
            )
            showAuthoritativeDeviceStateBlocked(
                requestFailureTextOrNull(error)?.resolve(this) ?: getString(R.string.app_sync_operation_failed),
            )
            return
        }
        CoreLogger.i(
            TAG,
            "fresh activation setup complete deptId=${bindingResult.shopId} sn=${remoteInfo.sn}, open assignment",
        )
        routeAfterBindingPrepared(activation, bindingResult)
    }

}
