package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback2By
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.dialog.BusinessDataResetConfirmDialog
import com.selvero.xyxpos.setting.dialog.BusinessDataResetUnlockDialog
import com.selvero.xyxpos.setting.dialog.KdsStallBindingDialog
import com.selvero.xyxpos.setting.dialog.KdsTextSettingDialog
import com.selvero.xyxpos.setting.dialog.KdsTimeoutSettingDialog
import com.selvero.xyxpos.setting.dialog.KdsWorkResponsibilityDialog
import com.selvero.xyxpos.setting.dialog.PaymentTerminalInfoDialog
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialog
import com.selvero.xyxpos.setting.dialog.SettingBackgroundImageDialog
import com.selvero.xyxpos.setting.dialog.SettingCashDrawerInitialAmountDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceDeletePasswordDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceNameDialog
import com.selvero.xyxpos.setting.dialog.SettingDeviceTypeSwitchDialog
import com.selvero.xyxpos.setting.dialog.SettingMasterSwitchPasswordDialog
import com.selvero.xyxpos.setting.dialog.StoreConfigurationSyncDialog
import com.selvero.xyxpos.setting.dialog.TableDisplayAreaDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingActivity : BasePosActivity() {
    /**
     * Each guarded dialog holds its own authorization instance, so passing one check does not
     * unlock another dialog.
     */
    private val cashInitialAmountAuthorization = settingPasswordAuthorization()
    private val deviceNameAuthorization = settingPasswordAuthorization()
    private val tableAreaAuthorization = settingPasswordAuthorization()
    private val addPrinterAuthorization = settingPasswordAuthorization()
    private val editPrinterAuthorization = settingPasswordAuthorization()
    private var returnAfterLocalMasterSwitch = false
    private val kdsTimeoutAuthorization = settingPasswordAuthorization()
    private val kdsWorkAuthorization = settingPasswordAuthorization()
    private val kdsStallAuthorization = settingPasswordAuthorization()
    private val kdsTextAuthorization = settingPasswordAuthorization()

    @Composable
    override fun OverlayContent() {
        if (businessDataResetUnlockDialogVisible) {
            BusinessDataResetUnlockDialog(
                onDismiss = { businessDataResetUnlockDialogVisible = false },
                onConfirmPassword = {
                    businessDataResetReleaseUnlocked = true
                    businessDataResetUnlockDialogVisible = false
                }
            )
        }
        if (businessDataResetConfirmDialogVisible) {
            BusinessDataResetConfirmDialog(
                scope = businessDataResetScope,
                onDismiss = { businessDataResetConfirmDialogVisible = false },
                onConfirmReset = {
                    BusinessDataResetManager.resetAllDevices(businessDataResetScope)
                },
                onResetSuccess = {
                    businessDataResetConfirmDialogVisible = false
                    showToast(
                        getString(
                            if (businessDataResetScope == BusinessDataResetScope.TABLES) {
                                // Table-only resets get their own success text, and every other
                                // scope uses the general business-data message.
                                R.string.setting_table_data_reset_success
                            } else {
                                R.string.setting_business_data_reset_success
                            }
                        )
                    )
                }
            )
        }
        if (storeConfigurationSyncVisible) {
            StoreConfigurationSyncDialog(
                state = storeConfigurationSyncState,
                onDismiss = { storeConfigurationSyncVisible = false },
                onRetry = ::retryStoreConfigurationSync
            )
        }
        if (languageDialogVisible) {
            CoreLanguageSelectDialog(
                onDismiss = { languageDialogVisible = false },
                onSelectLanguage = {
                    LanguageManager.applyLanguage(this@SettingActivity, it)
                    languageDialogVisible = false
                },
                showSystemOption = false
            )
        }
        // The dialog can be requested but is shown only when the summary reports background
        // support.
        if (backgroundImageDialogVisible && generalSystemSummary.supportsBackgroundSettings) {
            SettingBackgroundImageDialog(
                onDismiss = { backgroundImageDialogVisible = false }
            )
        }
        if (kdsTimeoutDialogVisible) {
            CoreAuthorizedOperationContent(operation = kdsTimeoutAuthorization) {
                // The settings are read once, so the dialog and the authorized save callback share
                // the same snapshot.
                val currentKdsTimeoutSettings = kdsTimeoutSettings
                KdsTimeoutSettingDialog(
                    currentSettings = currentKdsTimeoutSettings,
                    onDismiss = { kdsTimeoutDialogVisible = false },
                    onSave = authorizedCallback("pos_settings_kds", currentKdsTimeoutSettings, ::saveKdsTimeoutSettings)
                )
            }
        }
        if (kdsWorkResponsibilityDialogVisible) {
            CoreAuthorizedOperationContent(operation = kdsWorkAuthorization) {
                KdsWorkResponsibilityDialog(
                    selectedResponsibilities = kdsStationSettings.workResponsibilities,
                    onDismiss = { kdsWorkResponsibilityDialogVisible = false },
                    onSave = authorizedCallback("pos_settings_kds", kdsStationSettings) { responsibilities ->
                        saveKdsStationSettings(
                            kdsStationSettings.copy(workResponsibilities = responsibilities)
                        )
                        kdsWorkResponsibilityDialogVisible = false
                        showToast(getString(R.string.setting_kds_local_working_status_has_been_saved))
                    }
                )
            }
        }
        if (kdsStallBindingDialogVisible) {
            CoreAuthorizedOperationContent(operation = kdsStallAuthorization) {
                KdsStallBindingDialog(
                    stalls = kdsStalls,
                    selectedMode = kdsStationSettings.stallBindingMode,
                    selectedStallIds = kdsStationSettings.boundStallIds,
                    onDismiss = { kdsStallBindingDialogVisible = false },
                    onSave = authorizedCallback2By(kdsStationSettings, { _, _ -> "pos_settings_kds" }) { mode, stallIds ->
                        saveKdsStationSettings(
                            kdsStationSettings.copy(
                                stallBindingMode = mode,
                                boundStallIds = stallIds
                            )
                        )
                        kdsStallBindingDialogVisible = false
                        showToast(getString(R.string.setting_ui_kds_station_saved))
                    }
                )
            }
        }
        // The dialog is shown for as long as an edit action is set, and clearing the action closes
        // it.
        kdsTextEditAction?.let { action ->
            CoreAuthorizedOperationContent(operation = kdsTextAuthorization) {
                KdsTextSettingDialog(
                    title = kdsTextEditTitle(action),
                    value = kdsTextEditCurrentValue(action, kdsStationSettings),
                    placeholder = kdsTextEditPlaceholder(action),
                    onDismiss = { kdsTextEditAction = null },
                    onSave = authorizedCallback("pos_settings_kds", action) { value ->
                        saveKdsTextSetting(action, value)
                    }
                )
            }
        }
        if (tableDisplayAreaDialogVisible) {
            CoreAuthorizedOperationContent(operation = tableAreaAuthorization) {
                TableDisplayAreaDialog(
                    onDismiss = { tableDisplayAreaDialogVisible = false },
                    onSave = { settings ->
                        tableDisplayAreaSettings = settings
                        tableDisplayAreaDialogVisible = false
                        refreshTableDisplayAreaSettings()
                        showToast(getString(R.string.setting_the_table_display_area_has_been_saved))
                    }
                )
            }
        }
        printerDialogUiState?.let { state ->
            CoreAuthorizedOperationContent(operation = if (state.printerId == null) addPrinterAuthorization else editPrinterAuthorization) {
                PrinterConfigDialog(
                    uiState = state,
                    onDismiss = { printerDialogUiState = null },
                    onSave = { input ->
                        launchPosTask(logTag = "SettingPrinter") {
                            SettingPrinterRepository.savePrinter(this@SettingActivity, state, input)
                        }.invokeOnCompletion { throwable ->
                            lifecycleScope.launch(Dispatchers.Main.immediate) {
                                if (throwable == null) {
                                    // The dialog closes only after a successful save, and the
                                    // printer list is then reloaded.
                                    printerDialogUiState = null
                                    refreshPrinterConfigSettings()
                                    showToast(getString(R.string.setting_printer_has_been_saved))
                                } else if (throwable !is CancellationException) {
                                    CoreProminentNoticeManager.showError(throwable.localizedPositMessage {
                                        getString(R.string.setting_printer_save_failed)
                                    })
                                }
                            }
                        }
                    }
                )
            }
        }
        paymentTerminalDialogUiState?.let { walletUiState ->
            PaymentTerminalInfoDialog(
                uiState = walletUiState,
                onDismiss = { paymentTerminalDialogUiState = null }
            )
        }
        if (cashInitialAmountEditDialogVisible) {
            cashInitialAmountTarget?.let { target ->
                CoreAuthorizedOperationContent(operation = cashInitialAmountAuthorization) {
                    SettingCashDrawerInitialAmountDialog(
                        initialAmount = target.initialAmount,
                        isSaving = cashInitialAmountSubmitting,
                        onDismiss = {
                            if (!cashInitialAmountSubmitting) {
                                cashInitialAmountEditDialogVisible = false
                                cashInitialAmountTarget = null
                            }
                        },
                        onSave = authorizedCallback("pos_settings_editCashReserve", target, ::saveCashDrawerInitialAmount)
                    )
                }
            }
        }
        if (deviceNameDialogVisible) {
            CoreAuthorizedOperationContent(operation = deviceNameAuthorization) {
                SettingDeviceNameDialog(
                    title = deviceNameDialogTitle.ifBlank {
                        getString(R.string.setting_device_name)
                    },
                    currentDeviceName = generalSystemSummary.deviceNameText,
                    onDismiss = { deviceNameDialogVisible = false },
                    onSaved = { savedDeviceName ->
                        deviceNameDialogVisible = false
                        generalSystemSummary = generalSystemSummary.copy(
                            deviceNameText = savedDeviceName
                        )
                        showToast(getString(R.string.setting_device_name_saved))
                    },
                    onSaveFailed = { throwable ->
                        CoreProminentNoticeManager.showError(
                            throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                                ?: getString(R.string.setting_device_name_save_failed)
                        )
                    }
                )
            }
        }
        // After the first frame, look up this device and either leave, offer the master switch, or report failure.
        CoreLaunchedEffect(localMasterConfirmationRequested) {
            // Setting the flag to false below restarts this effect under the new key, and this
            // early return makes that restart a no-op.
            if (!localMasterConfirmationRequested) return@CoreLaunchedEffect
            // The device lookup waits until the first frame is drawn.
            awaitActivityFirstFrame()
            val result = try {
                Result.success(
                    SettingShopDeviceRepository.loadDevices(
                        context = this@SettingActivity,
                        forceRefresh = false
                    )
                )
            } catch (throwable: Throwable) {
                // Cancellation must propagate so the effect stops when its key changes or the
                // composition leaves; every other throwable becomes a failed result.
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onFailure { throwable ->
                CoreLogger.e(
                    tag = "SettingMasterSwitch",
                    message = "读取首台设主目标失败",
                    tr = throwable
                )
            }
            val target = result.getOrNull()
                ?.singleOrNull { it.isCurrentDevice }
            // The request is cleared and its extra removed before acting, so the confirmation is
            // not repeated from the same intent.
            localMasterConfirmationRequested = false
            intent?.removeExtra("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER")
            when {
                // This device is already the host, so there is nothing to confirm and the page
                // closes without a dialog.
                target?.isHost == true -> {
                    finishToPreviousPage(reason = "local_master_already_confirmed")
                }
                // Opening the password dialog is the only path that keeps the page open.
                target?.canSetMaster == true -> {
                    shopDeviceMasterSwitchTarget = target
                }
                else -> {
                    // This covers a failed load, a missing or ambiguous current device, and a
                    // device that cannot be made master.
                    CoreProminentNoticeManager.showError(
                        getString(R.string.setting_device_list_loading_failed)
                    )
                    finishToPreviousPage(reason = "local_master_target_unavailable")
                }
            }
        }
        shopDeviceMasterSwitchTarget?.let { target ->
            SettingMasterSwitchPasswordDialog(
                target = target,
                onDismiss = {
                    shopDeviceMasterSwitchTarget = null
                    if (returnAfterLocalMasterSwitch) {
                        finishToPreviousPage(reason = "local_master_confirmation_cancelled")
                    }
                },
                onSaved = {
                    shopDeviceMasterSwitchTarget = null
                    showToast(getString(R.string.setting_already_set_as_host))
                    if (returnAfterLocalMasterSwitch) {
                        finishToPreviousPage(reason = "local_master_confirmed")
                    } else {
                        // When not returning, the device list is reloaded so the new host is
                        // shown.
                        loadShopDevicePage(forceRefresh = false)
                    }
                }
            )
        }
        shopDeviceDeleteTarget?.let { target ->
            SettingDeviceDeletePasswordDialog(
                deviceName = target.sn,
                onDismiss = { shopDeviceDeleteTarget = null },
                onConfirmed = {
                    shopDeviceDeleteTarget = null
                    deleteShopDevice(target)
                }
            )
        }
        shopDeviceTypeSwitchTarget?.let { target ->
            SettingDeviceTypeSwitchDialog(
                target = target,
                callback = ::handleShopDeviceTypeSwitched,
                onDismiss = { shopDeviceTypeSwitchTarget = null },
                onMasterSwitchBlocked = {
                    showToast(getString(R.string.setting_device_type_master_switch_blocked))
                },
                onSaveFailed = { throwable ->
                    CoreProminentNoticeManager.showError(
                        throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                            ?: getString(R.string.setting_device_type_switch_failed)
                    )
                },
                onSubmittingChanged = { deviceTypeSwitchInProgress = it }
            )
        }
    }
}
