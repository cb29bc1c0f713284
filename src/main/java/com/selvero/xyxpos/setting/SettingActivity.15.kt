package com.selvero.xyxpos.setting

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.widght.isValidIpv4Address
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 14 of 15 of SettingActivity: the printer test page and delete actions,
// printer dialog validation, section and KDS text helpers, and payment terminal info.
// Members used here that are declared in other parts:
//   private fun getPrinterDialogUiState(): PrinterConfigDialogUiState?
//   private fun setPrinterDialogUiState(state: PrinterConfigDialogUiState?)
//   private fun canManagePrinter(outputType: PrinterOutputType): Boolean
//   private fun loadPrinterConfigs()
class SettingActivity : BasePosActivity() {

    /**
     * Single-flight guard shared by the test print and delete actions. While it is true, both
     * return at once, so a second tap cannot start overlapping printer work.
     */
    private var printerOperationRunning: Boolean = false
    private fun printCurrentPrinterTestPage() {
        if (printerOperationRunning) return
        val dialogState = printerDialogUiState ?: return
        // Captured on the main thread before launching, so the IO call gets the token as it was at
        // the tap, not as it is when the coroutine runs.
        val operationToken = ShopDataScope.captureToken()
        if (!canManagePrinter(dialogState.outputType)) return
        // Validation runs before the guard is set, so a rejected dialog shows its toast and leaves
        // later attempts unblocked.
        if (!validatePrinterDialog(dialogState)) return
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            val result = try {
                withContext(Dispatchers.IO) {
                    printerUseCases.printTestPage(
                        operationToken = operationToken,
                        context = this@SettingActivity,
                        config = dialogState
                    )
                }
                Result.success(Unit)
            } catch (throwable: Throwable) {
                // Cancellation propagates instead of becoming a failure result
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            // Cleared as soon as the IO call ends, before the reload and toast, so either action
            // can start again right away.
            printerOperationRunning = false
            val error = result.exceptionOrNull()
            if (error is CancellationException) throw error
            result
                .onSuccess {
                    loadPrinterConfigs()
                    showToast(getString(com.selvero.xyxpos.core.R.string.core_common_test_print_queued))
                }
                .onFailure { throwable ->
                    val message = throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(com.selvero.xyxpos.core.R.string.core_common_test_print_not_queued)
                    showToast(message)
                }
        }
    }

    private fun deleteCurrentPrinterConfig() {
        if (printerOperationRunning) return
        val dialogState = printerDialogUiState ?: return
        if (!canManagePrinter(dialogState.outputType)) return
        // Built-in printers can never be deleted. A dialog without a printerId has no saved
        // config, so there is nothing to remove.
        if (dialogState.isBuiltInDevice) return
        val printerId = dialogState.printerId ?: return
        val operationToken = ShopDataScope.captureToken()
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            val result = try {
                withContext(Dispatchers.IO) {
                    printerUseCases.deletePrinter(printerId, operationToken)
                }
                Result.success(Unit)
            } catch (throwable: Throwable) {
                // Cancellation propagates instead of becoming a failure result
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            printerOperationRunning = false
            val error = result.exceptionOrNull()
            if (error is CancellationException) throw error
            result
                .onSuccess {
                    // Cleared before reloading so the dialog no longer points at the deleted
                    // printer.
                    printerDialogUiState = null
                    loadPrinterConfigs()
                    showToast(getString(R.string.setting_ui_printer_deleted))
                }
                .onFailure { throwable ->
                    CoreLogger.e("SettingActivity", "打印机配置删除失败", throwable)
                    // The failure is logged with its cause before the user-facing text is chosen.
                    // The text falls back the same way as the test print.
                    val message = throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(R.string.setting_ui_printer_operation_failed)
                    showToast(message)
                }
        }
    }

    /**
     * Only the first failing rule is reported, and the name is checked first. For example, a blank
     * name with a bad IP shows only the name toast.
     */
    private fun validatePrinterDialog(dialogState: PrinterConfigDialogUiState): Boolean {
        if (dialogState.printerName.isBlank()) {
            showToast(getString(R.string.setting_ui_enter_printer_name_2))
            return false
        }
        when (dialogState.connectionMethod) {
            // The built-in printer needs no address or device selection.
            PrinterConnectionMethodOption.BUILT_IN -> Unit
            PrinterConnectionMethodOption.ETHERNET, PrinterConnectionMethodOption.WIFI -> {
                if (!dialogState.printerIp.isValidIpv4Address()) {
                    showToast(getString(R.string.setting_ui_enter_a_valid_printer_ip))
                    return false
                }
            }

            PrinterConnectionMethodOption.USB,
            PrinterConnectionMethodOption.BLUETOOTH -> {
                // Both a null key and a blank key count as no device chosen.
                if (dialogState.selectedDeviceKey.isNullOrBlank()) {
                    showToast(getString(R.string.setting_ui_choose_a_printer))
                    return false
                }
            }
        }
        return true
    }

    private fun showToast(message: String) {
        Toaster.show(message)
    }

    private fun resolveInitialSection(section: String?): SettingSection {
        // Null, blank or unknown names fall back to GENERAL. Matching is case-insensitive after
        // trimming, so " general " resolves to GENERAL.
        val normalized = section.orEmpty().trim()
        return SettingSection.entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) } ?: SettingSection.GENERAL
    }

    /**
     * There is no else branch, so a new SettingScreenConfig entry must be mapped here before this
     * compiles.
     */
    private fun SettingScreenConfig.toCustomerDisplayContentMode(): CustomerDisplayContentMode =
        when (this) {
            SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> CustomerDisplayContentMode.COMBINED_CONTENT
            SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> CustomerDisplayContentMode.AD_ONLY
            SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> CustomerDisplayContentMode.ORDER_ONLY
        }

    /**
     * Only the order time range row has its own title. Every other row shares the generic KDS
     * title.
     */
    private fun SettingRowAction.kdsTextEditTitle(): String =
        when (this) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> getString(R.string.setting_order_display_time_range)
            else -> getString(R.string.setting_kds_settings)
        }

    private fun SettingRowAction.kdsTextEditCurrentValue(settings: KdsStationSettings): String =
        when (this) {
            // Rows without a known current value start from an empty string.
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> settings.localizedOrderTimeRangeText(this@SettingActivity)
            else -> ""
        }

    private fun SettingRowAction.kdsTextEditPlaceholder(): String =
        when (this) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> getString(R.string.setting_for_example_last_3_h)
            else -> getString(R.string.setting_please_enter_content)
        }

    private fun SettingDeviceGroupUiState.toPaymentTerminalInfoDialogState(): PaymentTerminalInfoDialogUiState {
        return PaymentTerminalInfoDialogUiState(
            title = getString(R.string.setting_terminal),
            deviceName = title,
            statusText = getString(R.string.setting_waiting_for_real_terminal_capabilities_to_access),
            capabilityText = getString(R.string.setting_the_current_page_has_provided_the_payment_terminal_entrance_but),
            requirements = paymentTerminalRequirementLines()
        )
    }

    private fun SettingDeviceCardUiState.toPaymentTerminalInfoDialogState(): PaymentTerminalInfoDialogUiState {
        // A blank description falls back to the generic display-data capability text.
        val capability = description.ifBlank {
            getString(R.string.setting_the_current_terminal_is_for_display_data_real_connection_payment)
        }
        return PaymentTerminalInfoDialogUiState(
            title = getString(R.string.setting_payment_terminal_details),
            deviceName = name,
            statusText = statusText,
            capabilityText = capability,
            requirements = paymentTerminalRequirementLines()
        )
    }

    /**
     * Both terminal dialog variants show these same three requirement lines.
     */
    private fun paymentTerminalRequirementLines(): List<String> =
        listOf(
            getString(R.string.setting_terminal_discovery_binding_or_serial_number_registration_protocol),
            getString(R.string.setting_payment_channel_parameters_merchant_number_and_key_distribution_interfac),
            getString(R.string.setting_collection_cancellation_and_refund_result_callback_sdk)
        )

}
