package com.selvero.xyxpos.ordersystem.activation

import android.content.BroadcastReceiver
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentCompletion
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ActivationActivity : BaseActivity() {

    private val serverDeactivationRecovery = ServerDeactivationRecovery()

    private var activationEntryJob: Job? = null
    private var activationStatusPollingJob: Job? = null
    private var connectivityRefreshJob: Job? = null
    private var hadLocalActivationOnEntry: Boolean = false
    private var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null
    private var realDataSyncCompletionJob: Job? = null
    private var realDataSyncEnqueueJob: Job? = null
    private var realDataSyncOrigin: MasterDataRefreshOrigin? = null
    private var realDataSyncReceiver: BroadcastReceiver? = null
    private var realDataSyncTargetDeviceType: SyncDeviceType? = null
    private var syncPageSession: ActivationSyncPageSession? = null
    internal var uiState by mutableStateOf(ActivationUiState())
    private var importUiState: ActivationImportState? by mutableStateOf(null)
    private var importShopToken: ShopDataScopeToken? = null
    private var waitingForInitialMaster by mutableStateOf(false)
    private var importStartedAt: Long? = null
    private var importFinishingJob: Job? = null
    /**
     * The recovery object toggles this Compose state, which also flips allowsMasterRecovery.
     */
    private val initialImportRecovery = ActivationInitialImportRecovery { active ->
        waitingForInitialMaster = active
    }
    private var realDataSyncReadiness: ActivationBusinessDataReadiness? = null
    /**
     * "--" is shown until a device SN or build info string is available.
     */
    private var deviceSnText by mutableStateOf("--")
    private var buildInfoText by mutableStateOf("--")
    internal var entryStage by mutableStateOf(ActivationEntryStage.PRECHECK)
    private var pendingActivationLanguage: AppLanguage? by mutableStateOf(null)
    internal var networkDialogDismissed by mutableStateOf(false)
    private val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            refreshDeviceSnText(newSn, "SysApi刷新")
        }
    }

    /**
     * Master recovery is refused while the initial import waits for master data, so the two never
     * run together.
     */
    override val allowsMasterRecovery: Boolean
        get() = !waitingForInitialMaster

    override var marksStartupDestinationReady: Boolean = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), "页面初始化")
        activationEntryJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // Local activation flag and build info are read off the main thread.
            val entrySnapshot = withContext(Dispatchers.IO) {
                buildEntrySnapshot(this@ActivationActivity)
            }
            // The activity may have finished during the IO read; skip applying the snapshot and
            // starting the entry flow then.
            if (isFinishing || isDestroyed) return@launchIsolated
            hadLocalActivationOnEntry = entrySnapshot.first
            buildInfoText = entrySnapshot.second
            startActivationEntryFlow()
        }
    }

    override fun onResume() {
        super.onResume()
        // Cancel any earlier refresh so repeated resumes never leave more than one pending job.
        connectivityRefreshJob?.cancel()
        connectivityRefreshJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            if (!isFinishing && !isDestroyed) {
                CoreConnectivityMonitor.refresh(this@ActivationActivity)
            }
        }
        // Each resume re-shows the network dialog if activation is still blocked on connectivity.
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK) {
            networkDialogDismissed = false
        }
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), "页面恢复")
        resumeInitialImportAfterMasterRecovery()
    }

    override fun onDestroy() {
        // Jobs are cancelled before super.onDestroy so no entry or refresh work resumes against a
        // destroyed activity.
        activationEntryJob?.cancel()
        connectivityRefreshJob?.cancel()
        // The listener registered in onCreate must be removed here, or the static registry keeps
        // this destroyed activity reachable.
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener)
        stopActivationStatusPolling()
        clearRealDataSyncReceiver()
        super.onDestroy()
    }

    companion object {
        /**
         * 15_000 ms, so status is polled every 15 seconds.
         */
        const val ACTIVATION_STATUS_POLL_INTERVAL_MILLIS = 15_000L
        /**
         * 1_500 ms, a 1.5 second delay.
         */
        private const val BACKGROUND_REAL_DATA_SYNC_DELAY_MILLIS = 1_500L
        private const val PAGE_TRACE_TAG = "PageTrace"
        private const val TAG = "ActivationActivity"
    }
}
