package com.selvero.xyxpos.setting

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.bean.SettingSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingActivity : BasePosActivity() {
    private var navigationDeviceTypeRefreshJob: Job? = null
    private var printerLoadJob: Job? = null
    private var printerOperationRunning: Boolean = false

    private fun loadPrinterConfigs() {
        // Only one load runs at a time; a call made while one is active is dropped, not queued, so
        // its caller sees the running load's result.
        if (printerLoadJob?.isActive == true) {
            CoreLogger.perf("RefreshTrace", "setting_printer_configs skip reason=running")
            return
        }
        printerLoadJob = lifecycleScope.launchIsolated {
            try {
                val shopToken = ShopDataScope.requireCurrentShopId()
                val start = SystemClock.elapsedRealtime()
                CoreLogger.perf("RefreshTrace", "setting_printer_configs start")
                printerLoadErrorMessage = null
                // Cancellation is passed on, every other failure becomes a failed result
                val result = try {
                    Result.success(withContext(Dispatchers.IO) { loadPrinterSnapshot() })
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                // The shop captured at start must still be current, or the snapshot is thrown away
                // and nothing is written to state or cache.
                result.onSuccess { snapshot ->
                    if (!ShopDataScope.contains(shopToken)) return@launchIsolated
                    printerDevices = PrinterConfigSnapshots.latestDevicesOr(snapshot.first)
                    printerRuntimeStatuses = snapshot.second
                    printerContentReady = true
                    printerLoadErrorMessage = null
                    // The cache is written with the same shop token as the check above, so the
                    // cached entries belong to that shop.
                    SettingPrinterRuntimeCache.update(printerDevices, snapshot.second, shopToken)
                    CoreLogger.perf(
                        "RefreshTrace",
                        "setting_printer_configs finish result=success devices=${printerDevices.size} " +
                            "statuses=${printerRuntimeStatuses.size} cost=${SystemClock.elapsedRealtime() - start}ms"
                    )
                }.onFailure { error ->
                    CoreLogger.e("SettingActivity", "打印机配置加载失败", error)
                    if (error is CancellationException) throw error
                    printerContentReady = true
                    // A readable request failure text is preferred; any other error falls back to
                    // the generic printer failure string. The same text goes to the toast.
                    printerLoadErrorMessage =
                        error.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                            ?: getString(R.string.setting_ui_printer_operation_failed)
                    CoreLogger.perf(
                        "RefreshTrace",
                        "setting_printer_configs finish result=error cost=${SystemClock.elapsedRealtime() - start}ms"
                    )
                    showToast(
                        error.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                            ?: getString(R.string.setting_ui_printer_operation_failed)
                    )
                }
            } finally {
                // Cleared in finally so the next call is not skipped after success, failure or
                // cancellation.
                printerLoadJob = null
            }
        }
    }

    private fun refreshNavigationDeviceType() {
        // Cancelling the previous refresh keeps an older device type read from overwriting a newer
        // one.
        navigationDeviceTypeRefreshJob?.cancel()
        navigationDeviceTypeRefreshJob = lifecycleScope.launchIsolated {
            val deviceType = withContext(Dispatchers.IO) { readDeviceType() }
            generalSystemSummary = generalSystemSummary.copy(
                deviceType = deviceType,
                deviceTypeLoaded = true
            )
            val supportsCashDrawerAndCustomerDisplay =
                supportsCashDrawerAndCustomerDisplaySettings(
                    deviceType = deviceType,
                    deviceTypeLoaded = true,
                    fixedDevicePurpose = fixedDevicePurpose
                )
            // A section the device type does not support falls back to GENERAL, and the return
            // skips the printer load below.
            when (selectedSection) {
                SettingSection.PRINTER -> if (!supportsPrinterSettings(deviceType, true)) {
                    selectedSection = SettingSection.GENERAL
                    return@launchIsolated
                }
                SettingSection.KDS -> if (deviceType != BackendDeviceType.KDS) {
                    selectedSection = SettingSection.GENERAL
                    return@launchIsolated
                }
                SettingSection.CASH_DRAWER,
                SettingSection.CUSTOMER_DISPLAY -> if (!supportsCashDrawerAndCustomerDisplay) {
                    selectedSection = SettingSection.GENERAL
                    return@launchIsolated
                }
                else -> Unit
            }
            // Printer configs load only if the printer section is still selected after the
            // fallback check.
            if (selectedSection == SettingSection.PRINTER) {
                loadPrinterConfigs()
            }
        }
    }

    private fun saveCurrentPrinterConfig() {
        // Blocks a second save while one is in flight.
        if (printerOperationRunning) return
        val dialogUiState = printerDialogUiState ?: return
        if (!canManagePrinter(dialogUiState.outputType)) return
        // The shop token is taken before the IO work, so the save is tied to the shop current at
        // this call.
        val shopToken = ShopDataScope.captureToken()
        if (!validatePrinterDialog(dialogUiState)) return
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            // Cancellation is passed on, every other failure becomes a failed result
            val result = try {
                withContext(Dispatchers.IO) {
                    savePrinterConfigOnIo(
                        shopToken = shopToken,
                        context = this@SettingActivity,
                        dialogUiState = dialogUiState
                    )
                }
                Result.success(Unit)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            // Reset before handling the result so a failed save can be retried.
            printerOperationRunning = false
            result.onSuccess {
                // On failure the dialog state is kept so its input can be edited and saved again.
                printerDialogUiState = null
                loadPrinterConfigs()
                showToast(getString(R.string.setting_ui_printer_saved))
            }.onFailure { error ->
                CoreLogger.e("SettingActivity", "打印机配置保存失败", error)
                showToast(
                    error.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(R.string.setting_ui_printer_operation_failed)
                )
            }
        }
    }

}
