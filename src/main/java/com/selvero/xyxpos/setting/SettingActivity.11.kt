package com.selvero.xyxpos.setting

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.TableClearSettingsCoordinatorRegistry
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.localSnapshotParts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingActivity : BasePosActivity() {
    private var savingTableClearSettings = false
    private var localSettingsRefreshJob: Job? = null
    val localContentStates: SnapshotStateMap<SettingLocalSnapshotPart, SettingContentLoadState> =
        mutableStateMapOf()
    private fun saveAutoTableClearDelay(selectedMinutes: Int) {
        // Out-of-range picks are clamped, e.g. -5 becomes 0 and 120000 becomes 99999.
        val minutes = selectedMinutes.coerceIn(0, 99999)
        saveOrderFlowSettings { settings ->
            settings.copy(autoTableClearDelayMinutes = minutes)
        }
    }

    private fun saveOrderFlowSettings(update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings) {
        if (!shopFlowSettingsReady || savingTableClearSettings) return
        // Only the host device may persist shop flow settings.
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        // Captured once so the save and the reload both target the shop that was current when the
        // user asked.
        val requestToken = ShopDataScope.captureToken()
        // Set before launching so repeated taps are ignored until this save finishes.
        savingTableClearSettings = true
        lifecycleScope.launchIsolated {
            try {
                // A missing coordinator throws here and is reported like any other save failure,
                // and the flag is still reset.
                requireNotNull(TableClearSettingsCoordinatorRegistry.coordinator).save(
                    applicationContext,
                    requestToken,
                    update,
                )
                val localSettings = withContext(Dispatchers.IO) {
                    loadOrderFlowSettings(requestToken)
                }
                orderFlowSettings = localSettings
                CoreProminentNoticeManager.showSuccess(getString(R.string.setting_shop_flow_settings_saved))
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation of the coroutine stops it instead of being logged and
                // shown as a failed save.
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(
                    "TableClearSettings",
                    "门店营业流程设置保存失败 shopId=${requestToken.shopId}",
                    error,
                )
                CoreProminentNoticeManager.showError(getString(CoreBaseR.string.core_http_env_config_save_failed))
            } finally {
                // Cleared on success, failure and cancellation alike; otherwise every later save
                // would be ignored.
                savingTableClearSettings = false
            }
        }
    }

    private fun canManagePrinter(outputType: PrinterOutputType): Boolean {
        return supportsPrinterOutputType(
            generalSystemSummary.deviceType,
            outputType,
            generalSystemSummary.deviceTypeResolved,
        )
    }

    private fun handleDeviceGroupActionClick(group: SettingDeviceGroupUiState) {
        when (group.groupKey) {
            SettingDeviceGroupKey.PRINTER_RECEIPT -> {
                if (!canManagePrinter(PrinterOutputType.RECEIPT)) return
                // The auto-print switch is offered only on KDS devices, seeded from the stored
                // preference.
                printerDialogUiState = PrinterConfigDialogStateFactory.create(
                    PrinterOutputType.RECEIPT,
                    generalSystemSummary.deviceType,
                ).copy(showAutoPrintOrderSwitch = generalSystemSummary.deviceType == BackendDeviceType.KDS, autoPrintOrderEnabled = KdsPrinterSettingsStore.autoPrintOrder(this))
            }
            SettingDeviceGroupKey.PRINTER_LABEL -> {
                if (!canManagePrinter(PrinterOutputType.LABEL)) return
                printerDialogUiState = PrinterConfigDialogStateFactory.create(
                    PrinterOutputType.LABEL,
                    generalSystemSummary.deviceType,
                )
            }
            SettingDeviceGroupKey.PAYMENT_EDC,
            SettingDeviceGroupKey.PAYMENT_SMART_SCAN -> {
                paymentTerminalDialogUiState = group.toPaymentTerminalInfoDialogState()
            }
        }
    }

    private fun handleDeviceCardClick(device: SettingDeviceCardUiState) {
        val printer = printerDevices.firstOrNull { item -> item.id == device.deviceId }
        // A card with no matching printer is treated as a payment terminal.
        if (printer == null) {
            paymentTerminalDialogUiState = device.toPaymentTerminalInfoDialogState()
            return
        }
        if (!canManagePrinter(printer.outputType)) return
        printerDialogUiState = PrinterConfigDialogStateFactory
            .fromDevice(printer)
            .copy(showAutoPrintOrderSwitch = generalSystemSummary.deviceType == BackendDeviceType.KDS, autoPrintOrderEnabled = KdsPrinterSettingsStore.autoPrintOrder(this))
    }

    private fun handlePrinterEnabledChange(
        device: SettingDeviceCardUiState,
        enabled: Boolean,
    ) {
        val printer = printerDevices.firstOrNull { item -> item.id == device.deviceId } ?: return
        if (!canManagePrinter(printer.outputType)) return
        val requestToken = ShopDataScope.captureToken()
        // Kept so a failed save can restore exactly the list shown before the toggle.
        val previousPrinters = printerDevices
        // The switch flips immediately; the disk write follows in the background.
        printerDevices = printerDevices.map { item ->
            if (item.id == device.deviceId) item.copy(enabled = enabled) else item
        }
        lifecycleScope.launchIsolated {
            runCatching {
                withContext(Dispatchers.IO) {
                    savePrinterEnabledState(device, enabled, requestToken)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Roll back the optimistic update.
                printerDevices = previousPrinters
                showToast(getString(R.string.setting_ui_printer_update_failed))
            }.onSuccess {
                // Reloads after success so the list matches what was actually stored.
                loadPrinterConfigs()
            }
        }
    }

    private fun refreshLocalSettingSnapshots(section: SettingSection) {
        // Only the most recent section's refresh keeps running, so a slower earlier load cannot
        // finish last.
        localSettingsRefreshJob?.cancel()
        val parts = localSnapshotParts(section)
        // With no parts, the earlier job is still cancelled but no state is marked loading.
        if (parts.isEmpty()) return
        parts.forEach { part ->
            val state = localContentStates[part] ?: SettingContentLoadState()
            // Parts without an entry start from a default state; any previous failure flag is
            // cleared for the new attempt.
            localContentStates[part] = state.copy(loading = true, refreshFailed = false)
        }
        localSettingsRefreshJob = lifecycleScope.launchIsolated {
            loadLocalSnapshots(parts, this@SettingActivity, section)
        }
    }
}
