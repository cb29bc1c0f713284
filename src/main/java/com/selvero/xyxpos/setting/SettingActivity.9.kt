package com.selvero.xyxpos.setting

import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.screenlock.AppScreenLockBridge
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import com.selvero.xyxpos.setting.bean.localSnapshotParts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class SettingActivity : BasePosActivity() {
    private var waitlistRefreshJob: Job? = null
    private var storeConfigurationSyncJob: Job? = null
    /**
     * A linked set ignores repeated retries of the same task and keeps them in the order they were
     * requested.
     */
    private val storeConfigurationSyncRetries = linkedSetOf<RealDataSyncTask>()
    private val localContentStates = mutableStateMapOf<SettingLocalSnapshotPart, SettingContentLoadState>()
    private var kdsStallLoadJob: Job? = null

    private fun loadKdsStalls(onLoaded: () -> Unit) {
        // The earlier load is cancelled so an older response cannot overwrite kdsStalls or call
        // onLoaded after a newer request.
        kdsStallLoadJob?.cancel()
        kdsStallLoadJob = lifecycleScope.launchIsolated {
            // Cancellation must propagate; any other failure becomes a failed result.
            val result = try {
                Result.success(shopRepository.loadShopStallsAsync())
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            result.onSuccess { stalls ->
                kdsStalls = stalls.filter { item -> item.id > 0L && !item.name.isNullOrBlank() }
                onLoaded()
            }.onFailure { error ->
                CoreLogger.e("SettingActivity", "KDS档口列表加载失败", error)
                CoreProminentNoticeManager.showError(
                    error.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(CoreBaseR.string.core_action_stall_load_failed)
                )
            }
        }
    }

    private fun openDeviceTypeSwitchDialog() {
        if (fixedDevicePurpose) {
            return
        }
        val localDevice = SettingShopDeviceRepository.currentDeviceSnapshot(this)
        if (localDevice == null) {
            showToast(getString(R.string.setting_device_type_local_missing))
            return
        }
        if (!canSwitchSettingDeviceType(
                BackendDeviceType.fromValue(localDevice.deviceTypeCode),
                true,
                localDevice.isHost,
                fixedDevicePurpose
            )
        ) {
            return
        }
        shopDeviceTypeSwitchTarget = localDevice
    }

    private fun refreshWaitlistData() {
        // Taps while a refresh is running are ignored, so at most one refresh runs at a time.
        if (waitlistRefreshJob?.isActive == true) {
            return
        }
        // A null capture means no job is started and the error notice is shown right away.
        val capture = CoreDevicePurposeLifecycle.capture(BackendDeviceType.DINING_QUEUE)
        if (capture == null) {
            CoreProminentNoticeManager.showError(getString(R.string.setting_waitlist_data_refresh_failed))
            return
        }
        waitlistRefreshJob = lifecycleScope.launchIsolated {
            capture.waitlistRefresh(this@SettingActivity)
                .onFailure { error ->
                    CoreLogger.e("SettingActivity", "叫号数据刷新失败", error)
                    // Failures caused by owner invalidation are logged but not shown to the user.
                    if (!CoreDevicePurposeLifecycle.isOwnerInvalidated(error)) {
                        CoreProminentNoticeManager.showError(getString(R.string.setting_waitlist_data_refresh_failed))
                    }
                }
        }
    }

    private fun syncStoreConfig() {
        // The panel is shown before the active-job check, so tapping again while a sync runs
        // reopens it and keeps the current progress instead of resetting it.
        storeConfigurationSyncVisible = true
        if (storeConfigurationSyncJob?.isActive == true) {
            return
        }
        // The state is reset only when no sync is running. A running job keeps the progress it has
        // already reported.
        storeConfigurationSyncState = StoreConfigurationSyncUiState()
        startStoreConfigurationSync(initialFailedItems = null)
    }

    fun retryStoreConfigurationItem(task: RealDataSyncTask) {
        if (!storeConfigurationSyncState.canRetry(task)) {
            return
        }
        // The task is marked WAITING before the job check, so the UI shows it as pending whether
        // it is queued or started now.
        storeConfigurationSyncState = storeConfigurationSyncState.update(
            StoreConfigurationSyncProgress(
                item = task,
                status = StoreConfigurationSyncStatus.WAITING
            )
        )
        // While a run is active, the retry is only recorded here. No second sync job is started
        // alongside it.
        if (storeConfigurationSyncJob?.isActive == true) {
            storeConfigurationSyncRetries += task
            return
        }
        // With no run active, a new run starts with only this task as its initial failed set.
        startStoreConfigurationSync(initialFailedItems = setOf(task))
    }

    private fun startStoreConfigurationSync(initialFailedItems: Set<RealDataSyncTask>?) {
        storeConfigurationSyncJob = lifecycleScope.launchIsolated {
            runStoreConfigurationSync(initialFailedItems)
        }
    }

    private fun rebootDevice() {
        lifecycleScope.launchIsolated {
            val started = withContext(Dispatchers.IO) {
                rebooted(this@SettingActivity)
            }
            // The toast appears only when the restart could not be started.
            if (!started) {
                showToast(getString(CoreR.string.core_common_restart_unavailable_use_the_device_power_button))
            }
        }
    }

    private fun toggleScreenLock() {
        AppScreenLockStore.setEnabled(this, !AppScreenLockStore.isEnabled())
    }

    private fun lockScreen() {
        if (!AppScreenLockBridge.requestLock(this)) {
            showToast(getString(CoreR.string.core_common_screen_lock_unavailable))
        }
    }

    private fun showHttpEnvConfigDialog() {
        CoreHttpEnvConfigDialogLauncher.show(
            activity = this,
            appName = "POS",
            dialogConfig = PosNetworkConfig.dialogConfig(this)
        ) { config ->
            val saved = PosNetworkConfig.saveDialogConfig(this, config)
            if (saved) {
                showToast(getString(CoreR.string.core_common_network_settings_saved))
            }
            // The launcher receives the save result. The toast is shown only on success.
            saved
        }
    }

    fun selectSection(section: SettingSection) {
        // Without permission to manage the receipt printer, the printer section cannot be selected
        // and the current selection stays.
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) {
            return
        }
        // Reselecting the current section reloads only when one of its local snapshot parts
        // failed. Otherwise it does nothing.
        if (selectedSection == section) {
            val failedParts = localSnapshotParts(section)
                .filter { part -> localContentStates[part]?.failed == true }
            if (failedParts.isNotEmpty()) {
                refreshSelectedSection(section)
            }
            return
        }
        selectedSection = section
        refreshSelectedSection(section)
    }

    private fun refreshSelectedSection(section: SettingSection) {
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) {
            return
        }
        refreshLocalSettingSnapshots(section)
        when (section) {
            SettingSection.PRINTER, SettingSection.CASH_DRAWER -> loadPrinterConfigs()
            // The loading indicator is shown only when there are no devices yet, so a refresh
            // keeps the existing list visible.
            SettingSection.DEVICE -> loadShopDevicePage(
                showLoading = shopDevicePageUiState.devices.isEmpty()
            )
            else -> Unit
        }
    }

}
