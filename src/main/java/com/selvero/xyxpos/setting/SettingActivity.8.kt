package com.selvero.xyxpos.setting

import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationStep
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.dialog.PrinterConfigDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class SettingActivity : BasePosActivity() {
  private var aboutSnConsecutiveTapCount = 0
  private var lastAboutSnTapElapsedMillis = 0L
  private var resumeRefreshJob: Job? = null
  private var navigationDeviceTypeRefreshJob: Job? = null
  private var waitlistRefreshJob: Job? = null
  private var localSettingsRefreshJob: Job? = null
  private val businessDataResetAccessController = BusinessDataResetAccessController()
  override fun onResume() {
    super.onResume()
    val resumeStartedAt = SystemClock.elapsedRealtime()
    val pendingSection = getSelectedSection()
    CoreLogger.perf("RefreshTrace", "setting_resume_refresh scheduled section=$pendingSection")
    // Cancelling the earlier job leaves at most one pending resume refresh when the activity
    // resumes quickly several times.
    resumeRefreshJob?.cancel()
    resumeRefreshJob = lifecycleScope.launchIsolated {
      // The refresh waits until the first frame is drawn, plus another 200 ms.
      awaitActivityFirstFrame()
      delay(200)
      // The activity can finish during that wait, so nothing is refreshed in that case.
      if (isFinishing || isDestroyed) return@launchIsolated
      refreshNavigationDeviceType()
      // The section is refreshed only if the user has not switched sections during the wait. The
      // navigation device type is refreshed either way.
      if (getSelectedSection() == pendingSection) {
        refreshSelectedSection(pendingSection)
      }
      // This cost includes the first-frame wait and the 200 ms delay.
      val costMs = SystemClock.elapsedRealtime() - resumeStartedAt
      CoreLogger.perf("RefreshTrace", "setting_resume_refresh dispatched section=$pendingSection cost=${costMs}ms")
    }
  }

  override fun onPause() {
    waitlistRefreshJob?.cancel()
    localSettingsRefreshJob?.cancel()
    resumeRefreshJob?.cancel()
    resumeRefreshJob = null
    navigationDeviceTypeRefreshJob?.cancel()
    navigationDeviceTypeRefreshJob = null
    localSettingsRefreshJob?.cancel()
    localSettingsRefreshJob = null
    super.onPause()
  }

  private fun runSettingAuthorized(code: String?, block: () -> Unit) {
    // With no code, or when neither staff nor device-settings authorization applies to it, the
    // block runs at once without a prompt.
    if (code == null || (!requiresStaffAuthorization && !usesDeviceSettingsAuthorization(code))) {
      block()
      return
    }
    authorizedActions.run(code) { block() }
  }

  private fun handleRowAction(action: SettingRowAction) {
    when (action) {
      SettingRowAction.EDIT_DEVICE_NAME -> {
        deviceNameDialogTitle = getString(R.string.setting_device_name)
        deviceNameDialogVisible = true
      }
      SettingRowAction.EDIT_KDS_STATION_NAME -> {
        deviceNameDialogTitle = getString(R.string.setting_kitchen_station)
        deviceNameDialogVisible = true
      }
      SettingRowAction.SELECT_TABLE_DISPLAY_AREA -> {
        tableDisplayAreaDialogVisible = true
      }
      SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT -> requestCashDrawerInitialAmountEdit()
      SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS -> kdsTimeoutDialogVisible = true
      SettingRowAction.EDIT_KDS_WORK_MODE -> kdsWorkResponsibilityDialogVisible = true
      SettingRowAction.EDIT_KDS_STALL_BINDING -> loadKdsStallsAndShowBindingDialog()
      SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> setKdsTextEditAction(action)
      SettingRowAction.TAP_ABOUT_DEVICE_SN -> handleAboutSnTap()
      SettingRowAction.TAP_BUSINESS_ONLINE_STATUS -> handleBusinessOnlineStatusTap()
      SettingRowAction.RESET_BUSINESS_DATA, SettingRowAction.RESET_TABLE_DATA -> {
        // Only the host device may reset data. A null provider counts as not host.
        if (OrderSyncBridge.isHostProvider?.invoke() == true) {
          businessDataResetScope = if (action == SettingRowAction.RESET_TABLE_DATA) {
            BusinessDataResetScope.TABLES
          } else {
            BusinessDataResetScope.ALL
          }
          businessDataResetConfirmDialogVisible = true
        } else {
          showToast(getString(R.string.setting_business_data_reset_master_only))
        }
      }
      SettingRowAction.SYNC_STORE_CONFIG -> syncStoreConfig()
      SettingRowAction.REFRESH_WAITLIST_DATA -> refreshWaitlistData()
      SettingRowAction.OPEN_SYSTEM_SOUND_SETTINGS -> {
        openSystemSettings(Settings.ACTION_SOUND_SETTINGS)
      }
      SettingRowAction.OPEN_SYSTEM_DISPLAY_SETTINGS -> {
        openSystemSettings(Settings.ACTION_DISPLAY_SETTINGS)
      }
      SettingRowAction.OPEN_SYSTEM_NETWORK_SETTINGS -> {
        openSystemSettings(Settings.ACTION_WIRELESS_SETTINGS)
      }
      SettingRowAction.OPEN_HTTP_ENV_CONFIG -> showHttpEnvConfigDialog()
      SettingRowAction.OPEN_APP_LANGUAGE_DIALOG -> languageDialogVisible = true
      SettingRowAction.OPEN_BACKGROUND_IMAGE_DIALOG -> {
        // This can also set the flag to false, so the dialog opens only for devices without a
        // fixed purpose that support background settings.
        backgroundImageDialogVisible = !fixedDevicePurpose && generalSystemSummary.supportsBackgroundSettings
      }
      SettingRowAction.REQUEST_DEVICE_REBOOT -> rebootDevice()
      SettingRowAction.TOGGLE_APP_SCREEN_LOCK -> toggleScreenLock()
      SettingRowAction.REQUEST_DEVICE_LOCK_SCREEN -> lockScreen()
      SettingRowAction.SWITCH_DEVICE_TYPE -> openDeviceTypeSwitchDialog()
      SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT -> {
        // The order source options are saved unchanged, and only the voice prompt flag is
        // inverted.
        saveBusinessPreferences(selectedOrderSourceOptions, !orderVoicePromptEnabled)
      }
      SettingRowAction.OPEN_CASH_DRAWER -> openCashDrawer()
      SettingRowAction.CHECK_APP_UPDATE -> checkAppUpdate()
      SettingRowAction.OPEN_RECOVERY_TASKS -> showRecoveryTasksDialog()
      SettingRowAction.TOGGLE_KDS_VOICE_PROMPT -> {
        // copy keeps every other station setting as it is and inverts a single flag.
        saveKdsStationSettings(
          kdsStationSettings.copy(voicePromptEnabled = !kdsStationSettings.voicePromptEnabled)
        )
      }
      SettingRowAction.TOGGLE_KDS_MERGE_SAME_DISH -> {
        saveKdsStationSettings(
          kdsStationSettings.copy(mergeSameDishEnabled = !kdsStationSettings.mergeSameDishEnabled)
        )
      }
      SettingRowAction.TOGGLE_KDS_LOCAL_SOLD_OUT -> {
        saveKdsStationSettings(
          kdsStationSettings.copy(allowLocalSoldOut = !kdsStationSettings.allowLocalSoldOut)
        )
      }
    }
  }

  // Five taps within one second of each other open the system settings.
  private fun handleAboutSnTap() {
    val now = SystemClock.elapsedRealtime()
    val interval = now - lastAboutSnTapElapsedMillis
    // A tap starts a new streak when no streak is running or when more than 1,000 ms have passed
    // since the previous tap. For example, taps at 0, 800 and 1,700 ms count 1, 2 and 3, but a
    // fourth tap at 2,900 ms resets the count to 1.
    aboutSnConsecutiveTapCount = if (aboutSnConsecutiveTapCount == 0 || interval !in 0L..1_000L) {
      1
    } else {
      aboutSnConsecutiveTapCount + 1
    }
    lastAboutSnTapElapsedMillis = now
    // Both counters are cleared before opening the settings, so a sixth quick tap starts a new
    // streak instead of opening them again.
    if (aboutSnConsecutiveTapCount >= 5) {
      aboutSnConsecutiveTapCount = 0
      lastAboutSnTapElapsedMillis = 0L
      openSystemSettings(Settings.ACTION_SETTINGS)
    }
  }

  private fun handleBusinessOnlineStatusTap() {
    // The controller decides from the host status, the unlock state and the tap time whether the
    // unlock dialog appears.
    val shouldShowDialog = businessDataResetAccessController.onOnlineStatusTapped(
      OrderSyncBridge.isHostProvider?.invoke() == true,
      businessDataResetReleaseUnlocked,
      SystemClock.elapsedRealtime()
    )
    if (shouldShowDialog) {
      businessDataResetUnlockDialogVisible = true
    }
  }

  private fun loadKdsStallsAndShowBindingDialog() {
    // The binding dialog opens only from the load callback.
    loadKdsStalls {
      kdsStallBindingDialogVisible = true
    }
  }

  @Composable
  private fun printerDialogContent(state: PrinterConfigDialogUiState, activity: SettingActivity) {
    PrinterConfigDialog(
      state,
      remember(activity) { { activity.setPrinterDialogUiState(null) } },
      remember(activity) { { next: PrinterConfigDialogUiState -> activity.setPrinterDialogUiState(next) } },
      authorizedAction("pos_settings_printer", state.printerId, remember(activity) { { activity.deleteCurrentPrinterConfig() } }),
      authorizedOperationStep("pos_settings_printer", state.printerId, remember(activity) { { activity.printCurrentPrinterTestPage() } }),
      authorizedAction("pos_settings_printer", state.printerId, remember(activity) { { activity.saveCurrentPrinterConfig() } })
    )
  }

}
