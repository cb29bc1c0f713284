/*
 * Shows a printer management dialog. It lists the stored printer devices, lets an authorized user
 * add, edit, enable, delete and test-print them, and can open the pending print tasks dialog. The
 * device list is read on the IO dispatcher under a ShopDataScope token. It is read again whenever
 * the shop binding generation, refreshVersion or the printer config snapshots change. Every write
 * goes through the local operate helper, which allows only one write at a time, reports busy state
 * to the caller and bumps refreshVersion on success so the list reloads. A non-null editingConfig
 * opens the nested config editor.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CommonUiR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinator
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback2By
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationEntry
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationStep
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.widght.isValidIpv4Address
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.R as SettingR
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterManagementUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打印机管理弹窗，支持连接方式和输出用途配置。
 */
@Composable
fun PrinterManagementDialog(
    onDismiss: () -> Unit,
    onBusyChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped with rememberUpdatedState so the effect and launched coroutines always call the
    // lambdas from the latest composition, not the ones captured on the first pass.
    val latestOnDismiss by rememberUpdatedState(onDismiss)
    val latestBusyChanged by rememberUpdatedState(onBusyChanged)
    val shopBindingGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    // Stays null until the first load succeeds. operate does nothing while it is null, and the
    // action callbacks below read it with requireNotNull, so they rely on a finished load.
    var loadedToken by remember { mutableStateOf<ShopDataScopeToken?>(null) }
    var uiState by remember { mutableStateOf(PrinterManagementUiState()) }
    var editingConfig by remember { mutableStateOf<PrinterConfigDialogUiState?>(null) }
    val authorizedOperation = rememberAuthorizedOperation("pos_settings_printer", loadedToken)
    var isSaving by remember { mutableStateOf(false) }
    // Used only as an effect key: incrementing it from retry or after a successful write restarts
    // the load effect.
    var refreshVersion by remember { mutableIntStateOf(0) }
    var showPendingTasks by remember { mutableStateOf(false) }
    val printerSnapshots by PrinterConfigSnapshots.state.collectAsStateWithLifecycle()

    // A change to any key cancels the running load and starts a new one, so an older read can
    // never overwrite a newer one.
    CoreLaunchedEffect(shopBindingGeneration, refreshVersion, printerSnapshots) {
        // Suspends until the next frame, so the read starts only after a frame has been produced.
        withFrameNanos { Unit }
        // Only the first load captures a new token. Later loads reuse the stored token, and the
        // read runs under it through withUnchanged.
        val token = loadedToken
        try {
            val (capturedToken, devices) = withContext(Dispatchers.IO) {
                val readToken = token ?: ShopDataScope.captureToken()
                    ShopDataScope.withUnchanged(readToken) {
                        readToken to CorePrintCoordinatorStore.get().getDevices()
                    }
            }
            loadedToken = capturedToken
            uiState = PrinterManagementUiState(devices = devices, loading = false)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so an effect restart or leaving composition is not logged
            // or shown as a load failure.
            throw cancellation
        } catch (exception: Exception) {
            CoreLogger.e("PrinterManagementDialog", "打印机列表读取失败", exception)
            // If a reused token belongs to an older binding generation, the dialog closes instead
            // of showing an error. On the first load (no token yet), or when the generation is
            // unchanged, the list shows a failed state that the retry action can clear.
            if (token != null && token.generation != shopBindingGeneration) {
                latestOnDismiss()
            } else {
                uiState = uiState.copy(loading = false, loadFailed = true)
            }
        }
    }

    // Runs one coordinator write in the background. On success it updates the editor, reloads the
    // list and shows the given success string. On failure it logs and shows the request failure
    // text or a generic message.
    fun operate(
        closeEditor: Boolean,
        successMessageRes: Int,
        operation: (CorePrintCoordinator) -> PrinterDeviceConfig?,
    ) {
        // A second request while one is running is dropped, not queued.
        if (isSaving) return
        val startToken = loadedToken ?: return
        isSaving = true
        latestBusyChanged(true)
        scope.launchIsolated {
            try {
                val operatedDevice = withContext(Dispatchers.IO) {
                    // The token is checked both before and after the write, so a result produced
                    // after the shop binding changed ends in the error path instead of updating
                    // this dialog.
                    ShopDataScope.requireUnchanged(startToken)
                    val coordinator = CorePrintCoordinatorStore.get()
                    operation(coordinator).also {
                        ShopDataScope.requireUnchanged(startToken)
                    }
                }
                // closeEditor true closes the editor. Otherwise a returned device (as from a test
                // print) refreshes the editor from what was saved, and null (as from the enable
                // toggle) leaves the editor unchanged.
                if (closeEditor) {
                    editingConfig = null
                } else {
                    operatedDevice?.let { editingConfig = PrinterConfigDialogStateFactory.fromDevice(it) }
                }
                refreshVersion++
                CoreProminentNoticeManager.showSuccess(context.getString(successMessageRes))
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                CoreLogger.e("PrinterManagementDialog", "打印机操作失败", exception)
                CoreProminentNoticeManager.showError(
                    requestFailureTextOrNull(exception)?.resolve(context)
                        ?: context.getString(SettingR.string.setting_ui_printer_operation_failed),
                )
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag and the
                // caller's busy callback are always reset.
                isSaving = false
                latestBusyChanged(false)
            }
        }
    }

    // Throws on invalid input through require. It is called inside operate's IO block, so the
    // exception goes to operate's error notice and nothing is saved.
    fun validatedDevice(config: PrinterConfigDialogUiState): PrinterDeviceConfig {
        require(config.printerName.isNotBlank()) { context.getString(SettingR.string.setting_ui_enter_printer_name) }
        when (config.connectionMethod) {
            PrinterConnectionMethodOption.ETHERNET,
            PrinterConnectionMethodOption.WIFI ->
                require(isValidIpv4Address(config.printerIp)) {
                    context.getString(SettingR.string.setting_ui_enter_a_valid_printer_ip)
                }
            PrinterConnectionMethodOption.USB,
            PrinterConnectionMethodOption.BLUETOOTH ->
                require(PrinterConfigDialogStateFactory.findDeviceOption(
                    context = context,
                    outputType = config.outputType,
                    connectionMethod = config.connectionMethod,
                    optionKey = config.selectedDeviceKey,
                ) != null) { context.getString(SettingR.string.setting_ui_selected_printer_is_unavailable) }
            // Built-in printers need neither an address nor a selected device.
            PrinterConnectionMethodOption.BUILT_IN -> Unit
        }
        val device = PrinterConfigDialogStateFactory.toDevice(context, config)
        val existingDevice = uiState.devices.find { it.id == device.id }
        // Keeps the enabled flag of an existing device with the same id, and new devices start
        // enabled. For example, editing a disabled device with id 5 saves it still disabled.
        return device.copy(enabled = existingDevice?.enabled ?: true)
    }

    val configuration = LocalConfiguration.current
    val isPortraitOrientation = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val autoSize = LocalComposeAutoSize.current
    // Sets the design width for auto-sizing to 430 in portrait and 860 in landscape, keeping the
    // caller's font scale factor.
    val baseWidth = if (isPortraitOrientation) 430f else 860f
    CompositionLocalProvider(
        LocalComposeAutoSize provides rememberComposeAutoSize(
            designWidthDp = baseWidth,
            fontScaleFactor = autoSize.fontScaleFactor,
        ),
    ) {
        PrinterManagementDialogContent(
            state = uiState,
            busy = isSaving,
            portrait = isPortraitOrientation,
            onDismiss = {
                if (!isSaving) {
                    // Dismissal is ignored while a write is in progress.
                    latestOnDismiss()
                }
            },
            onRetry = { refreshVersion++ },
            onAdd = authorizedOperationEntry(authorizedOperation) {
                // A new entry starts as a receipt printer whose id is the current time in
                // milliseconds.
                editingConfig = PrinterConfigDialogStateFactory.create(PrinterOutputType.RECEIPT)
                    .copy(printerId = System.currentTimeMillis())
            },
            onEdit = authorizedOperationCallback(authorizedOperation) { device: PrinterDeviceConfig ->
                editingConfig = PrinterConfigDialogStateFactory.fromDevice(device)
            },
            onEnabledChange = authorizedCallback2By(loadedToken, { _, _ -> "pos_settings_printer" }) { device, enabled ->
                val saveToken = requireNotNull(loadedToken)
                // Toggling runs without closing or refreshing the editor, and the token check is
                // passed to the coordinator with the write.
                operate(false, SettingR.string.setting_ui_printer_saved) { coordinator ->
                    coordinator.updateDeviceEnabled(device.id, enabled) {
                        ShopDataScope.requireUnchanged(saveToken)
                    }
                    null
                }
            },
            onPendingPrints = { showPendingTasks = true },
        )
    }

    if (showPendingTasks) {
        PendingPrintTasksDialog(
            onDismiss = { showPendingTasks = false },
        )
    }

    editingConfig?.let { config ->
        CoreAuthorizedOperationContent(authorizedOperation) {
            CompositionLocalProvider(
                LocalComposeAutoSize provides rememberComposeAutoSize(
                    designWidthDp = if (isPortraitOrientation) {
                        // The editor uses its own, larger design widths of 900 in portrait and
                        // 1920 in landscape.
                        900f
                    } else {
                        1920f
                    },
                    fontScaleFactor = autoSize.fontScaleFactor,
                ),
            ) {
                PrinterConfigDialog(
                    uiState = config,
                    onDismiss = {
                        if (!isSaving) {
                            // Closing and editing are both ignored while saving, so the config a
                            // running write was built from stays in the editor.
                            editingConfig = null
                        }
                    },
                    onUiStateChange = {
                        if (!isSaving) {
                            editingConfig = it
                        }
                    },
                    onDelete = authorizedAction("pos_settings_printer", config.printerId) {
                        // Built-in devices and configs without an id are never deleted. A
                        // successful delete closes the editor.
                        if (!config.isBuiltInDevice) {
                            config.printerId?.let { printerId ->
                                val deleteToken = requireNotNull(loadedToken)
                                operate(true, SettingR.string.setting_ui_printer_deleted) { coordinator ->
                                    coordinator.removeDevice(printerId) {
                                        ShopDataScope.requireUnchanged(deleteToken)
                                    }
                                    null
                                }
                            }
                        }
                    },
                    onPrintTestPage = authorizedOperationStep("pos_settings_printer", config.printerId) {
                        val printToken = requireNotNull(loadedToken)
                        operate(false, CommonUiR.string.core_common_test_print_queued) { coordinator ->
                            val device = validatedDevice(config)
                            coordinator.saveDevice(device) {
                                ShopDataScope.requireUnchanged(printToken)
                            }
                            check(coordinator.printTestPage(device.id)) {
                                context.getString(CommonUiR.string.core_common_test_print_not_queued)
                            }
                            device
                        }
                    },
                    onSubmit = authorizedAction("pos_settings_printer", config.printerId) {
                        val saveToken = requireNotNull(loadedToken)
                        // Validates and saves with the same token check as a test print, then
                        // closes the editor on success.
                        operate(true, SettingR.string.setting_ui_printer_saved) { coordinator ->
                            val device = validatedDevice(config)
                            coordinator.saveDevice(device) {
                                ShopDataScope.requireUnchanged(saveToken)
                            }
                            device
                        }
                    },
                )
            }
        }
    }
}
