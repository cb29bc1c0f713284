package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {
    private val initialImportRecovery = ActivationInitialImportRecovery()
    private var importShopToken: ShopDataScopeToken? = null

    private suspend fun dispatchByLocalDeviceInfoOrBinding() {
        if (!ActivationRepository.canContinueOffline(this)) {
            showAuthoritativeDeviceStateBlocked("本机缺少完整且可核对的离线设备身份")
            return
        }
        // elapsedRealtime is monotonic, so the measured cost is unaffected by wall-clock changes.
        val dispatchStart = SystemClock.elapsedRealtime()
        val localDeviceType = withContext(Dispatchers.IO) {
            ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
        }
        val localCostMs = SystemClock.elapsedRealtime() - dispatchStart
        CoreLogger.i("ActivationActivity", "dispatchByLocalDeviceInfoOrBinding localDeviceType=$localDeviceType, cost=${localCostMs}ms")
        // A null type means no local assignment exists, so the user assigns one.
        if (localDeviceType == null) {
            openDeviceAssignmentActivity()
            return
        }
        // The startup path blocks for the initial sync.
        dispatchToNextPage(localDeviceType, blockForInitialSync = true)
    }

    fun continueWithLocalAssignment() {
        stopActivationStatusPolling()
        lifecycleScope.launchIsolated {
            if (!ActivationRepository.canContinueOffline(this@ActivationActivity)) {
                showAuthoritativeDeviceStateBlocked("本机缺少完整且可核对的离线设备身份")
                return@launchIsolated
            }
            val localDeviceType = withContext(Dispatchers.IO) {
                ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
            }
            if (localDeviceType != null) {
                // Continuing manually with a local assignment does not block for the initial sync.
                dispatchToNextPage(localDeviceType, blockForInitialSync = false)
            } else {
                openDeviceAssignmentActivity()
            }
        }
    }

    suspend fun dispatchToNextPage(
        deviceType: SyncDeviceType,
        blockForInitialSync: Boolean,
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        // Every dispatch goes through the recovery wrapper rather than calling
        // dispatchToNextPageOnce directly.
        initialImportRecovery.run {
            dispatchToNextPageOnce(deviceType, blockForInitialSync, token)
        }
    }

    fun resumeInitialImportAfterMasterRecovery() {
        // Resumes only while waiting for the initial master, with no recovery run in progress and
        // the activity still alive. Without a stored shop token it does nothing.
        if (!waitingForInitialMaster || initialImportRecovery.running || isFinishing || isDestroyed) return
        val token = importShopToken ?: return
        lifecycleScope.launchIsolated {
            importAfterMasterRecovery(token)
        }
    }

}
