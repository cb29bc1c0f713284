/*
 * Runs the self-order kiosk settings screen. Once SelfSettingsAuthorizationGate admits the user,
 * it shows a list of setting items plus a set of dialogs, each composed only while its Compose
 * state flag is true. On each resume, and again after an SN change or a denied data reset, a
 * revision-stamped coroutine reads the language, SelfDeviceSettingsStore and
 * SelfSettingDeviceRepository snapshots on Dispatchers.IO and copies them into Compose state, from
 * which the item list is derived. Dialog confirmations update that state at once, call the store's
 * cache, then persist on IO. Printer and device type busy flags, with the authorization flag, hold
 * off idle timeout and shape back handling, and the version dialog hides a five-tap SN gesture
 * that opens system settings.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.dms.CoreDmsNavigation
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeProgressContent
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import com.selvero.xyxpos.selforder.bean.SelfSettingItemType
import com.selvero.xyxpos.selforder.bean.SelfSettingItemUiState
import com.selvero.xyxpos.selforder.bean.SelfVersionInfoUiState
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsStore
import com.selvero.xyxpos.selforder.data.SelfSettingDeviceRepository
import com.selvero.xyxpos.setting.dialog.PrinterManagementDialog
import com.hjq.toast.Toaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** 版本/SN 需要连续点击的次数。 */
private const val VERSION_SN_REQUIRED_TAP_COUNT: Int = 5

/** 连续点击之间允许的最大间隔（ms），超过则视为重新计数。 */
private const val VERSION_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS: Long = 1000L

/**
 * Plugs into SelfBaseActivity by overriding its idle timeout, navigation confirmation and master
 * recovery properties and its back and idle timeout handlers; everything on screen comes from
 * SelfScreenContent.
 */
class SelfSettingActivity : SelfBaseActivity() {

    /**
     * Starts true, so until the authorization gate first reports it is no longer busy,
     * selfIdleTimeoutEnabled stays false and handleSelfBackPressed finishes at once; kept as a raw
     * MutableState and read through .value instead of by delegation.
     */
    private val settingsEntryAuthorizing = mutableStateOf(true)
    private val confirmNavigationEnabled = true
    /**
     * The language and the three device settings start with these values and are overwritten from
     * storage by the first refreshLocalSettings after onResume; humanSensorEnabled and
     * idleTimeoutSeconds also feed the item subtitles.
     */
    private var currentLanguage by mutableStateOf(AppLanguage.ENGLISH)
    private var idleTimeoutSeconds by mutableStateOf(60)
    private var humanSensorEnabled by mutableStateOf(true)
    private var screenWakeEnabled by mutableStateOf(false)
    /**
     * Each show flag below composes one dialog in SelfSettingsContent while true;
     * handleSettingClick or a screen callback sets it, and the dialog's dismiss or confirm path
     * clears it.
     */
    private var showLanguageDialog by mutableStateOf(false)
    private var showAutoCloseTimeDialog by mutableStateOf(false)
    private var showHumanSensorDialog by mutableStateOf(false)
    private var showScreenWakeDialog by mutableStateOf(false)
    private var showTariffConfigDialog by mutableStateOf(false)
    private var showDeviceSettingsDialog by mutableStateOf(false)
    private var showDeviceNameDialog by mutableStateOf(false)
    private var showDeviceTypeDialog by mutableStateOf(false)
    private var showPrinterDialog by mutableStateOf(false)
    /**
     * Driven by the printer dialog's onBusyChanged; while true, idle timeout is disabled and back
     * presses are ignored, including the one that would otherwise close the printer dialog.
     */
    private var printerOperationInProgress by mutableStateOf(false)
    /**
     * Driven by the device type dialog's onSubmittingChanged; while true the settings list is
     * replaced by progress content, idle timeout is off and back presses are ignored.
     */
    private var deviceTypeSwitchInProgress by mutableStateOf(false)
    private var showResetConfirmDialog by mutableStateOf(false)
    /**
     * Null only until onCreate stores the repository fallback; while null, the device type, device
     * settings and device name dialogs are not composed and the data reset row is hidden.
     */
    private var settingDeviceUiState by mutableStateOf<SelfSettingDeviceUiState?>(null)
    /**
     * A non-null value is what shows the version dialog; dismissVersionInfo sets it back to null.
     */
    private var versionInfo by mutableStateOf<SelfVersionInfoUiState?>(null)
    /**
     * The current refresh job, cancelled whenever a new refresh starts or the activity pauses.
     */
    private var resumeRefreshJob: Job? = null
    /**
     * Bumped by every refresh start and by onPause; a refresh captures the value at launch and
     * applies its results only if it is unchanged, so a superseded refresh or one finishing after
     * pause writes nothing.
     */
    private var settingsRefreshRevision = 0L
    /**
     * Tap tracking for the SN gesture; a count of zero means no run is in progress, and
     * resetVersionSnTapProgress clears both values.
     */
    private var lastVersionSnTapElapsedMillis = 0L
    private var versionSnConsecutiveTapCount = 0
    /**
     * derivedStateOf recomputes the list only when snapshot state read inside buildSettingItems
     * changes, which there means humanSensorEnabled and idleTimeoutSeconds; other state changes
     * reuse the cached list.
     */
    private val settingItems by derivedStateOf {
        buildSettingItems()
    }

    /**
     * Idle timeout counts only when no printer operation or device type switch is running and the
     * authorization gate is idle; for example, a printer operation in progress makes this false.
     */
    override val selfIdleTimeoutEnabled: Boolean
        get() = !deviceTypeSwitchInProgress && !printerOperationInProgress && !settingsEntryAuthorizing.value

    override val selfConfirmNavigationEnabled: Boolean
        get() = confirmNavigationEnabled

    /** The master connection screen opens this page on kiosks to recover, so it must stay usable. */
    override val allowsMasterRecovery: Boolean = true
    override fun hasPendingSelfWork(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gives the screen a device state from the repository fallback before the first refresh
        // replaces it with a snapshot.
        settingDeviceUiState = SelfSettingDeviceRepository.fallback(this)
        // Registered here and removed in onDestroy; the listener is an anonymous object holding
        // this activity, so the pair bounds how long it can trigger refreshes.
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so an SN change no longer starts refreshes for this
        // activity.
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Cancel any earlier refresh and claim a new revision before launching, so only this
        // launch's results can pass the revision check.
        resumeRefreshJob?.cancel()
        settingsRefreshRevision += 1
        val expectedRevision = settingsRefreshRevision
        resumeRefreshJob = launchIsolated(lifecycleScope) {
            // The refresh starts only after awaitActivityFirstFrame returns.
            awaitActivityFirstFrame()
            refreshLocalSettings(expectedRevision)
        }
    }

    override fun onPause() {
        // Bumping the revision before cancelling drops results from a refresh already past its IO
        // read; for example, resume sets revision 3, pause sets 4, and the refresh returning with
        // 3 applies nothing.
        settingsRefreshRevision += 1
        resumeRefreshJob?.cancel()
        resumeRefreshJob = null
        super.onPause()
    }

    @Composable
    override fun SelfScreenContent() {
        // The gate shows the settings content through its trailing lambda; dismissing it closes
        // the activity, and its busy reports are mirrored into settingsEntryAuthorizing for idle
        // timeout and back handling.
        SelfSettingsAuthorizationGate(
            onDismiss = ::finish,
            onBusyChanged = { authorizing ->
                settingsEntryAuthorizing.value = authorizing
            }
        ) {
            SelfSettingsContent()
        }
    }

    @Composable
    private fun SelfSettingsContent() {
        // Only the settings list is swapped for progress content during a device type switch; the
        // dialogs below stay composed, so the device type dialog can keep reporting progress and
        // completion.
        if (deviceTypeSwitchInProgress) {
            CoreDevicePurposeProgressContent()
        }
        if (!deviceTypeSwitchInProgress) SelfSettingScreen(
            items = settingItems,
            state = settingDeviceUiState,
            showDataReset = settingDeviceUiState?.isHost == true,
            onBackClick = ::finish,
            onManageDevicesClick = { showDeviceSettingsDialog = true },
            onDeviceTypeClick = {
                if (settingDeviceUiState?.bindingIdentityTrusted == true) {
                    showDeviceTypeDialog = true
                }
            },
            onDeviceNameClick = {
                val trusted = settingDeviceUiState?.bindingIdentityTrusted == true
                if (trusted) {
                    showDeviceNameDialog = true
                }
            },
            onResetStoreDataClick = ::requestResetStoreData,
            onItemClick = ::handleSettingClick
        )
        if (showLanguageDialog) {
            SelfLanguageSelectDialog(
                currentLanguage = currentLanguage,
                onDismiss = { showLanguageDialog = false }
            )
        }
        if (showPrinterDialog) {
            // When a printer operation ends, resetSelfIdleTimer runs so idle counting restarts
            // from that moment.
            PrinterManagementDialog(
                onDismiss = { showPrinterDialog = false },
                onBusyChanged = { inProgress ->
                    printerOperationInProgress = inProgress
                    if (!inProgress) {
                        resetSelfIdleTimer()
                    }
                }
            )
        }
        if (showAutoCloseTimeDialog) {
            // Confirm goes through applyIdleTimeoutSeconds, which itself closes this dialog;
            // onDismiss only hides it without changing the value.
            SelfAutoCloseTimeDialog(
                initialSeconds = idleTimeoutSeconds,
                onConfirm = ::applyIdleTimeoutSeconds,
                onDismiss = { showAutoCloseTimeDialog = false }
            )
        }
        if (showHumanSensorDialog) {
            SelfHumanSensorDialog(
                enabled = humanSensorEnabled,
                onConfirm = ::applyHumanSensorEnabled,
                onDismiss = { showHumanSensorDialog = false }
            )
        }
        if (showScreenWakeDialog) {
            SelfScreenWakeDialog(
                visible = screenWakeEnabled,
                onConfirm = ::applyScreenWakeEnabled,
                onDismiss = { showScreenWakeDialog = false }
            )
        }
        if (showTariffConfigDialog) {
            SelfTariffConfigDialog(
                onDismiss = { showTariffConfigDialog = false }
            )
        }
        // The device dialogs all take this non-null snapshot, so none of them compose while
        // settingDeviceUiState is null.
        settingDeviceUiState?.let { uiState ->
            if (showDeviceTypeDialog) {
                // onSubmittingChanged drives deviceTypeSwitchInProgress and restarts the idle
                // timer when submission stops; onSwitched hides the dialog, clears the busy flag
                // and asks JumpCenter to start the activation screen with a boolean extra.
                SelfDeviceTypeSwitchDialog(
                    device = uiState,
                    onDismiss = { showDeviceTypeDialog = false },
                    onSwitched = {
                        showDeviceTypeDialog = false
                        deviceTypeSwitchInProgress = false
                        val intent = JumpCenter.jumpWithFlags(
                            context = this,
                            uri = RouterConfig.activationActivityUri(),
                            bundle = Bundle().apply {
                                putBoolean(
                                    "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                                    true
                                )
                            },
                            // Only NEW_TASK is added; CLEAR_TASK is never set, so the current task stays.
                            flags = *intArrayOf(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                        if (intent != null) {
                            Toaster.show(getString(R.string.self_device_type_reinitialize_failed))
                            refreshLocalSettingsAsync()
                        }
                    },
                    onSubmittingChanged = { running ->
                        deviceTypeSwitchInProgress = running
                        if (!running) {
                            resetSelfIdleTimer()
                        }
                    }
                )
            }

            if (showDeviceSettingsDialog) {
                SelfDeviceSettingsDialog(
                    currentDevice = uiState,
                    onDismiss = { showDeviceSettingsDialog = false }
                )
            }

            // All three conditions must hold, so the name dialog disappears when a refresh loses
            // the trusted binding or the scope token is null; refreshLocalSettings also clears the
            // flag in the first case.
            if (showDeviceNameDialog &&
                uiState.bindingIdentityTrusted &&
                uiState.bindingScopeToken != null
            ) {
                SelfSettingDeviceNameDialog(
                    expectedDeviceSn = uiState.serialNumber,
                    expectedShopToken = uiState.bindingScopeToken,
                    initialName = uiState.displayName,
                    onDismiss = { showDeviceNameDialog = false },
                    onSaved = { savedName ->
                        settingDeviceUiState = uiState.copy(
                            displayName = savedName
                        )
                        showDeviceNameDialog = false
                        Toaster.show(getString(R.string.self_device_name_saved))
                    },
                    onSaveFailed = { throwable ->
                        CoreProminentNoticeManager.showError(
                            requestFailureTextOrNull(throwable)?.resolve(this@SelfSettingActivity)
                                ?: getString(R.string.self_device_name_save_failed)
                        )
                    }
                )
            }
        }
        if (showResetConfirmDialog) {
            // onConfirm is the reset operation itself, a bound reference to
            // BusinessDataResetManager.resetAllDevices; onReset is the follow-up that closes the
            // dialog and shows the success toast.
            SelfBusinessDataResetDialog(
                onDismiss = { showResetConfirmDialog = false },
                onConfirm = BusinessDataResetManager::resetAllDevices,
                onReset = {
                    showResetConfirmDialog = false
                    Toaster.show(getString(R.string.self_reset_store_data_success))
                }
            )
        }
        // The version dialog's SN clicks feed the five-tap gesture, and its dismissal also clears
        // tap progress.
        versionInfo?.let { info ->
            SelfVersionInfoDialog(
                uiState = info,
                onDismiss = ::dismissVersionInfo,
                onDeviceSnClick = ::handleVersionSnClick,
                onCheckUpdate = ::checkAppUpdate
            )
        }
    }

    /**
     * Checks run in priority order: during authorization back finishes at once; a running printer
     * operation swallows it; an open, idle printer dialog is closed instead; a running device type
     * switch swallows it; otherwise the activity finishes. For example, with the printer dialog
     * open and idle, the first back closes it and the second finishes. Other open dialogs are not
     * checked here.
     */
    override fun handleSelfBackPressed() {
        if (settingsEntryAuthorizing.value) {
            finish()
            return
        }
        if (printerOperationInProgress) {
            return
        }
        if (showPrinterDialog) {
            showPrinterDialog = false
            return
        }
        if (deviceTypeSwitchInProgress) {
            return
        }
        finish()
    }

    /**
     * Idle timeout is ignored while either long operation runs; otherwise finishing goes through
     * requestSelfNavigation with finish as the action.
     */
    override fun handleSelfIdleTimeout() {
        if (deviceTypeSwitchInProgress || printerOperationInProgress) {
            return
        }
        requestSelfNavigation {
            finish()
        }
    }

    /**
     * Builds the rows in display order from string resources; only the HUMAN_SENSOR and
     * AUTO_CLOSE_TIME subtitles depend on state, which is why settingItems re-derives when those
     * two values change.
     */
    private fun buildSettingItems(): List<SelfSettingItemUiState> {
        return listOf(
            SelfSettingItemUiState(
                type = SelfSettingItemType.VOLUME,
                title = getString(R.string.self_volume),
                subtitle = getString(R.string.self_adjust_alert_sounds_and_system_volume)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.BRIGHTNESS,
                title = getString(R.string.self_brightness),
                subtitle = getString(R.string.self_adjust_screen_brightness_according_to_store_environment)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.NETWORK,
                title = getString(com.selvero.xyxpos.core.R.string.core_common_network),
                subtitle = getString(R.string.self_check_the_current_self_service_ordering_machine_network_connection)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.TIME,
                title = getString(R.string.self_time),
                subtitle = getString(R.string.self_open_system_date_and_time_settings)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.TARIFF_CONFIG,
                title = getString(R.string.self_tariff_configuration),
                subtitle = getString(R.string.self_view_self_service_ordering_billing_and_payment_related_configurations)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.LANGUAGE,
                title = getString(R.string.self_language),
                subtitle = getString(R.string.self_english_indonesia)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.HUMAN_SENSOR,
                title = getString(R.string.self_human_body_induction),
                subtitle = if (humanSensorEnabled) {
                    getString(R.string.self_wake_on_sense_configuration_enabled)
                } else {
                    getString(R.string.self_wake_on_sensing_configuration_turned_off)
                }
            ),
                SelfSettingItemUiState(
                    type = SelfSettingItemType.SCREEN_WAKE,
                    title = getString(R.string.self_screen_wake),
                    subtitle = getString(R.string.self_wake_and_show_the_start_order_screen_when_the_display)
                ),
                SelfSettingItemUiState(
                    type = SelfSettingItemType.AUTO_CLOSE_TIME,
                    title = getString(R.string.self_automatic_shutdown_time),
                    subtitle = getString(R.string.self_automatically_returns_after_s_of_inactivity_format, idleTimeoutSeconds)
                ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.PRINTER,
                title = getString(com.selvero.xyxpos.core.R.string.core_common_printer),
                subtitle = getString(R.string.self_manage_this_kiosk_s_printer_configuration)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.VERSION,
                title = getString(R.string.self_version),
                subtitle = getString(R.string.self_view_app_version_and_device_number)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.REBOOT,
                title = getString(R.string.self_restart),
                subtitle = getString(R.string.self_restarting_the_self_service_machine_requires_the_use_of_system)
            ),
            SelfSettingItemUiState(
                type = SelfSettingItemType.DMS,
                title = getString(com.selvero.xyxpos.corebase.R.string.core_dms_name),
                subtitle = ""
            )
        )
    }

    /**
     * Dispatches on item type: dialog items just set their show flag, system items go through
     * openSystemSettings with a Settings action, REBOOT and VERSION start coroutines, and DMS
     * hands off to CoreDmsNavigation.openHome.
     */
    internal fun handleSettingClick(item: SelfSettingItemUiState) {
        when (item.type) {
            SelfSettingItemType.LANGUAGE -> showLanguageDialog = true
            SelfSettingItemType.NETWORK -> openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
            SelfSettingItemType.BLUETOOTH -> openSystemSettings(Settings.ACTION_BLUETOOTH_SETTINGS)
            SelfSettingItemType.BRIGHTNESS -> openSystemSettings(Settings.ACTION_DISPLAY_SETTINGS)
            SelfSettingItemType.VOLUME -> openSystemSettings(Settings.ACTION_SOUND_SETTINGS)
            SelfSettingItemType.TIME -> openSystemSettings(Settings.ACTION_DATE_SETTINGS)
            SelfSettingItemType.TARIFF_CONFIG -> showTariffConfigDialog = true
            SelfSettingItemType.AUTO_CLOSE_TIME -> showAutoCloseTimeDialog = true
            SelfSettingItemType.HUMAN_SENSOR -> showHumanSensorDialog = true
            SelfSettingItemType.SCREEN_WAKE -> showScreenWakeDialog = true
            SelfSettingItemType.REBOOT -> rebootDevice()
            SelfSettingItemType.VERSION -> loadVersionInfo()
            SelfSettingItemType.PRINTER -> showPrinterDialog = true
            SelfSettingItemType.DMS -> CoreDmsNavigation.openHome(this)
        }
    }

    /**
     * Reads the three sources together in one IO hop, then, back on the launching context, applies
     * them only if expectedRevision still matches.
     */
    private suspend fun refreshLocalSettings(expectedRevision: Long) {
        val (language, settings, deviceState) = withContext(Dispatchers.IO) {
            Triple(
                LanguageManager.getCurrentLanguage(this@SelfSettingActivity),
                SelfDeviceSettingsStore.snapshot(this@SelfSettingActivity),
                SelfSettingDeviceRepository.snapshot(this@SelfSettingActivity)
            )
        }
        // A newer refresh or a pause has superseded this one.
        if (expectedRevision != settingsRefreshRevision) {
            return
        }
        currentLanguage = language
        idleTimeoutSeconds = settings.idleTimeoutSeconds
        humanSensorEnabled = settings.humanSensorEnabled
        screenWakeEnabled = settings.screenWakeEnabled
        // Losing the trusted binding closes an open name dialog before the new state is stored, so
        // it cannot stay open for an untrusted device.
        if (!deviceState.bindingIdentityTrusted) {
            showDeviceNameDialog = false
        }
        settingDeviceUiState = deviceState
    }

    /**
     * Same revision handshake as onResume but without waiting for the first frame; used after an
     * SN change, a denied data reset and in the device type switch callback.
     */
    private fun refreshLocalSettingsAsync() {
        resumeRefreshJob?.cancel()
        settingsRefreshRevision += 1
        val expectedRevision = settingsRefreshRevision
        resumeRefreshJob = launchIsolated(lifecycleScope) {
            refreshLocalSettings(expectedRevision)
        }
    }

    /**
     * isHostProvider is a nullable function; a null provider and a false result both count as not
     * host. In that case the master-only toast shows and a refresh runs, so the isHost-gated reset
     * row catches up with the current role.
     */
    internal fun requestResetStoreData() {
        val hostProvider = OrderSyncBridge.isHostProvider
        if (hostProvider?.invoke() == true) {
            showResetConfirmDialog = true
            return
        }
        Toaster.show(getString(R.string.self_reset_store_data_master_only))
        refreshLocalSettingsAsync()
    }

    /**
     * Compose state updates first so the row subtitle changes at once, and the cache call runs on
     * the calling thread. The idle timer is then reset, and the persistent write runs last on IO
     * without blocking the UI.
     */
    internal fun applyIdleTimeoutSeconds(seconds: Int) {
        idleTimeoutSeconds = seconds
        showAutoCloseTimeDialog = false
        SelfDeviceSettingsStore.cacheIdleTimeoutSeconds(seconds)
        resetSelfIdleTimer()
        launchIsolated(lifecycleScope, Dispatchers.IO) {
            SelfDeviceSettingsStore.setIdleTimeoutSeconds(this@SelfSettingActivity, seconds)
        }
    }

    /**
     * Same pattern as applyIdleTimeoutSeconds without the idle timer reset.
     */
    internal fun applyHumanSensorEnabled(enabled: Boolean) {
        humanSensorEnabled = enabled
        showHumanSensorDialog = false
        SelfDeviceSettingsStore.cacheHumanSensorEnabled(enabled)
        launchIsolated(lifecycleScope, Dispatchers.IO) {
            SelfDeviceSettingsStore.setHumanSensorEnabled(this@SelfSettingActivity, enabled)
        }
    }

    /**
     * screenWakeEnabled is not read by buildSettingItems, so this change does not re-derive the
     * item list.
     */
    internal fun applyScreenWakeEnabled(enabled: Boolean) {
        screenWakeEnabled = enabled
        showScreenWakeDialog = false
        SelfDeviceSettingsStore.cacheScreenWakeEnabled(enabled)
        launchIsolated(lifecycleScope, Dispatchers.IO) {
            SelfDeviceSettingsStore.setScreenWakeEnabled(this@SelfSettingActivity, enabled)
        }
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles the action; runCatching
     * turns any throw into false plus a toast, and callers learn the outcome from the return
     * value.
     */
    override fun openSystemSettings(action: String): Boolean {
        val opened = runCatching {
            startActivity(Intent(action))
        }.isSuccess
        if (!opened) {
            Toaster.show(getString(R.string.self_unable_to_open_system_settings))
        }
        return opened
    }
    /**
     * The reboot call runs on IO; only a false result reaches the toast, which points the user to
     * the power button.
     */
    private fun rebootDevice() {
        launchIsolated(lifecycleScope) {
            val rebooted = withContext(Dispatchers.IO) {
                this@SelfSettingActivity.tryRebootDevice()
            }
            if (!rebooted) {
                Toaster.show(getString(com.selvero.xyxpos.core.R.string.core_common_restart_unavailable_use_the_device_power_button))
            }
        }
    }

    /**
     * API 33 and up use the PackageInfoFlags overload, and older levels use the deprecated int
     * flags; a thrown lookup or a null versionName becomes empty, and a blank name is shown as
     * "--".
     */
    private fun resolveVersionName(): String {
        val rawVersionName = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                ).versionName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionName
            }
        }.getOrNull().orEmpty()
        return rawVersionName.ifBlank { "--" }
    }

    /**
     * Blank parts are dropped and an identical manufacturer and model collapse to one: "Foo" and
     * "K2" give "Foo K2", while "K2" twice gives "K2". With both blank, Build.DEVICE is used, then
     * "--".
     */
    internal fun buildVersionInfo(): SelfVersionInfoUiState {
        val manufacturerAndModel = listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty())
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(separator = " ")
        return SelfVersionInfoUiState(
            versionName = resolveVersionName(),
            deviceSn = DeviceIdentifierUtils.cachedDeviceSn(),
            deviceType = getString(R.string.self_self_order),
            deviceModel = manufacturerAndModel.ifBlank {
                Build.DEVICE.orEmpty().ifBlank { "--" }
            },
            androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        )
    }

    /**
     * Tap progress resets before the dialog opens so a fresh dialog always counts from zero;
     * versionInfo is set only after the IO build finishes, which is when the dialog appears.
     */
    private fun loadVersionInfo() {
        resetVersionSnTapProgress()
        launchIsolated(lifecycleScope) {
            versionInfo = withContext(Dispatchers.IO) {
                buildVersionInfo()
            }
        }
    }

    // Five taps on the SN, each within a second of the last, open the system settings.
    internal fun handleVersionSnClick() {
        // The first tap always counts; later taps count on only when at most 1000 ms after the
        // previous one, inclusive, otherwise the run restarts at 1. For example, taps at 0, 400,
        // 900, 1800 and 2500 ms reach 5 and open settings, but a 1200 ms gap after the third tap
        // resets the count to 1.
        val now = SystemClock.elapsedRealtime()
        val withinConsecutiveWindow = versionSnConsecutiveTapCount == 0 ||
            (now - lastVersionSnTapElapsedMillis) in 0L..VERSION_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS
        versionSnConsecutiveTapCount = if (withinConsecutiveWindow) {
            versionSnConsecutiveTapCount + 1
        } else {
            1
        }
        lastVersionSnTapElapsedMillis = now
        if (versionSnConsecutiveTapCount >= VERSION_SN_REQUIRED_TAP_COUNT) {
            // Progress clears before opening settings, so returning to the dialog needs five new
            // taps.
            resetVersionSnTapProgress()
            openSystemSettings(Settings.ACTION_SETTINGS)
        }
    }

    internal fun dismissVersionInfo() {
        // Clearing versionInfo removes the dialog; tap progress clears too so a half-finished run
        // does not carry into the next dialog.
        versionInfo = null
        resetVersionSnTapProgress()
    }

    private fun resetVersionSnTapProgress() {
        versionSnConsecutiveTapCount = 0
        lastVersionSnTapElapsedMillis = 0L
    }

    internal fun checkAppUpdate() {
        // CoreAppUpdateManager drives the check. These callbacks only report checking, an
        // up-to-date result or a failure, using the request failure text when available and the
        // generic failure string otherwise.
        CoreAppUpdateManager.check(
            activity = this,
            onChecking = { Toaster.show(getString(com.selvero.xyxpos.corebase.R.string.core_common_update_checking)) },
            onNoUpdate = { Toaster.show(getString(com.selvero.xyxpos.corebase.R.string.core_common_update_latest)) },
            onFailure = { throwable ->
                CoreProminentNoticeManager.showError(
                    requestFailureTextOrNull(throwable)?.resolve(this@SelfSettingActivity)
                        ?: getString(com.selvero.xyxpos.corebase.R.string.core_common_update_failed)
                )
            }
        )
    }

    private val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        // Both the old and new SN are ignored; any change triggers a full refresh so the device
        // state and its trust-based gating follow the new serial.
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            refreshLocalSettingsAsync()
        }
    }
}
