/*
 * Decides where the device goes after launch and drives the screen that shows each step of that
 * decision. onCreate reads the local activation flag off the main thread, then
 * startActivationEntryFlow either asks for a temporary language, dispatches straight from local
 * data, or calls refreshActivationStatus. An Active result goes through dispatchAfterActivated,
 * which checks the backend identity against the hardware SN and prepares the shop binding, then
 * routes to the assignment screen or to dispatchToNextPage. From there the flow may run an initial
 * data import, business recovery and a broadcast-driven real-data sync before
 * finishImportThenOpenHome and openHomeActivity leave the activity. Compose state fields (uiState,
 * importUiState, entryStage, the dialog flags) hold what the screen shows. ShopDataScope token
 * checks are repeated around every suspension so that a shop change stops the flow.
 */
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
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.device.CoreDeviceSettingsEntry
import com.selvero.xyxpos.core.language.CoreTemporaryLanguageProvider
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.math.max
import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.compose.runtime.remember
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindCleanupManager
import kotlinx.coroutines.delay
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.ordersystem.device.DeviceShopBindingReconciler
import com.selvero.xyxpos.ordersystem.device.VerifiedCurrentDeviceBinding
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.ui.image.TransferredImageIndexLoader
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryAction
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryTransferResult
import android.content.Intent
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentActivity
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentPostRouteCoordinator
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.router.JumpDispatchResult
import android.content.IntentFilter
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext

/**
 * Many methods here replace uiState wholesale rather than copying it, so each phase (checking,
 * inactive, fetch failed, syncing, blocked) starts from a clean state. entryStage is kept
 * separately and only drives the language and network dialogs.
 */
class ActivationActivity : BaseActivity() {

    /**
     * Every check result goes through this object. Active results call onActiveResponse and read
     * requiresFreshActivation. Inactive results pass it their binding generation so it can run the
     * server-deactivation cleanup.
     */
    private val serverDeactivationRecovery = ServerDeactivationRecovery()

    /**
     * Cancelled in onDestroy. The entry flow it wraps owns the first activation check.
     */
    private var activationEntryJob: Job? = null
    /**
     * Non-null only while a polling loop is running. startActivationStatusPolling uses its
     * isActive state to keep at most one loop.
     */
    private var activationStatusPollingJob: Job? = null
    private var connectivityRefreshJob: Job? = null
    /**
     * Set from the entry snapshot, and reset to false after a completed server-deactivation
     * cleanup. It feeds both ActivationFreshSetupPolicy and ActivationInactiveEntryPolicy, so the
     * reset makes later checks treat the device as never locally activated.
     */
    private var hadLocalActivationOnEntry: Boolean = false
    /**
     * Set only by resumeLocalAssignment. openHomeActivity checks it against the destination type
     * and shop token, and schedules it after a successful route. finishImportThenOpenHome clears
     * it first and reports through finishImportedAssignment instead.
     */
    private var pendingAssignmentCompletion: DeviceAssignmentCompletion? = null
    /**
     * Together with the enqueue job, origin, readiness and target type below, this is reset in one
     * place by clearRealDataSyncReceiver. That gives a sync run a single point of teardown.
     */
    private var realDataSyncCompletionJob: Job? = null
    private var realDataSyncEnqueueJob: Job? = null
    private var realDataSyncOrigin: MasterDataRefreshOrigin? = null
    internal var realDataSyncReceiver: BroadcastReceiver? = null
    private var realDataSyncTargetDeviceType: SyncDeviceType? = null
    /**
     * Unlike the real-data fields above, clearRealDataSyncReceiver does not reset this. Retry and
     * skip can therefore still read the device type, origin and skip permission of the last sync
     * run.
     */
    private var syncPageSession: ActivationSyncPageSession? = null
    internal var uiState by mutableStateOf(ActivationUiState())
    /**
     * Non-null while import progress is shown. ScreenContent hides it in FETCH_FAILED mode, and
     * its presence tells the master-recovery effect that an import is running.
     */
    private var importUiState: ActivationImportState? by mutableStateOf(null)
    /**
     * Shop token of the import in progress. finishImportThenOpenHome needs it, and
     * resumeInitialImportAfterMasterRecovery does nothing without it.
     */
    private var importShopToken: ShopDataScopeToken? = null
    /**
     * Written only by the initialImportRecovery callback. While it is true, allowsMasterRecovery
     * is false and onResume or the recovery effect may resume the import.
     */
    private var waitingForInitialMaster by mutableStateOf(false)
    /**
     * Set once, at the first import of the activity's life, so the three-second minimum in
     * finishImportThenOpenHome counts from the first start. When it is still null, that method
     * opens home directly.
     */
    private var importStartedAt: Long? = null
    /**
     * Lets finishImportThenOpenHome ignore a second call while an earlier finishing coroutine is
     * still active.
     */
    private var importFinishingJob: Job? = null
    /**
     * Wraps each dispatchToNextPage run and the master-wait in
     * restoreBusinessDataBeforeInitialSync. It reports through this callback whether the import is
     * waiting for a master.
     */
    private val initialImportRecovery = ActivationInitialImportRecovery { active ->
        waitingForInitialMaster = active
    }
    private var realDataSyncReadiness: ActivationBusinessDataReadiness? = null
    /**
     * Shows "--" until refreshDeviceSnText supplies a non-blank SN.
     */
    private var deviceSnText by mutableStateOf("--")
    private var buildInfoText by mutableStateOf("--")
    /**
     * Starts at PRECHECK, so neither entry dialog can show before startActivationEntryFlow picks a
     * stage.
     */
    internal var entryStage by mutableStateOf(ActivationEntryStage.PRECHECK)
    /**
     * Language picked on the pre-activation dialog. activationString and
     * CoreTemporaryLanguageProvider use it for the screen, and it is committed only after an
     * Active check.
     */
    private var pendingActivationLanguage: AppLanguage? by mutableStateOf(null)
    /**
     * Reset to false whenever the flow re-enters or resumes the network wait, so the dialog can
     * reappear after a trip to settings.
     */
    internal var networkDialogDismissed by mutableStateOf(false)
    /**
     * Registered in onCreate and removed in onDestroy. An SN refresh that happens while the page
     * is open updates the displayed SN.
     */
    private val deviceSnChangedListener = object : DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            refreshDeviceSnText(newSn, "SysApi刷新")
        }
    }

    /**
     * Turned off while the initial import waits for a master, so the base activity's master
     * recovery does not run alongside it.
     */
    override val allowsMasterRecovery: Boolean
        get() = !waitingForInitialMaster

    override var marksStartupDestinationReady: Boolean = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The listener goes in before any async work, so an SN change during the deferred entry
        // flow still reaches the screen.
        super.onCreate(savedInstanceState)
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), "页面初始化")
        // Entry work waits for the first frame; the local activation flag and build info are then
        // loaded on IO.
        activationEntryJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // Local activation flag and build info are read off the main thread.
            val entrySnapshot = withContext(Dispatchers.IO) {
                loadEntrySnapshot()
            }
            // The activity may have been finished or destroyed while IO ran, and the flow must not
            // route from a dead activity.
            if (isFinishing || isDestroyed) return@launchIsolated
            // The snapshot's first value is the local activation flag and its second value is the
            // build text.
            hadLocalActivationOnEntry = entrySnapshot.first
            buildInfoText = entrySnapshot.second
            startActivationEntryFlow()
        }
    }

    override fun onResume() {
        super.onResume()
        // Any earlier refresh is cancelled so that at most one post-resume connectivity refresh is
        // pending.
        connectivityRefreshJob?.cancel()
        connectivityRefreshJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            if (!isFinishing && !isDestroyed) {
                CoreConnectivityMonitor.refresh(this@ActivationActivity)
            }
        }
        // Coming back from Wi-Fi settings while still offline shows the network dialog again.
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK) {
            networkDialogDismissed = false
        }
        refreshDeviceSnText(DeviceIdentifierUtils.cachedDeviceSn(), "页面恢复")
        // A resume is one of the triggers that can restart an import paused while waiting for a
        // master; the method's own guards decide whether it runs.
        resumeInitialImportAfterMasterRecovery()
    }

    override fun onDestroy() {
        // Listener removal, polling stop and receiver teardown must happen before super.onDestroy.
        // Otherwise a late broadcast or poll could write state or start activities from a
        // destroyed page.
        activationEntryJob?.cancel()
        connectivityRefreshJob?.cancel()
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener)
        stopActivationStatusPolling()
        clearRealDataSyncReceiver()
        super.onDestroy()
    }

    companion object {
        /**
         * Same 15-second interval that startActivationStatusPolling waits before each background
         * check.
         */
        const val ACTIVATION_STATUS_POLL_INTERVAL_MILLIS = 15_000L
        /**
         * Matches the 1500 ms delay passed to RealDataSyncService.startDelayed when no import is
         * needed.
         */
        private const val BACKGROUND_REAL_DATA_SYNC_DELAY_MILLIS = 1_500L
        private const val PAGE_TRACE_TAG = "PageTrace"
        private const val TAG = "ActivationActivity"
    }

    @Composable
    override fun ScreenContent() {
        // Drives the network indicator and the effect that re-checks activation once the network
        // returns.
        val connectivity by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
        // Lets the master-recovery wait resume the import from composition, but only when it is
        // waiting and no import progress is on screen.
        ActivationInitialMasterRecoveryEffect(
            waitingForMaster = waitingForInitialMaster,
            importRunning = importUiState != null,
            resume = ::resumeInitialImportAfterMasterRecovery,
        )
        val databaseProgress by OrderSyncTaskService.databaseBootstrapProgress.collectAsStateWithLifecycle()
        // The effect re-runs on every bootstrap progress value and updates the bar only while an
        // import is shown.
        CoreLaunchedEffect(databaseProgress) {
            val progress = databaseProgress ?: return@CoreLaunchedEffect
            val current = importUiState ?: return@CoreLaunchedEffect
            // The database bootstrap covers up to 80% of the import progress.
            importUiState = current.copy(progress = max(current.progress ?: 0f, progress * 0.8f))
        }
        CoreLaunchedEffect(
            connectivity.connected,
            entryStage,
        ) {
            // Only a definite connected == true during the network wait triggers a check; null and
            // false leave the dialog in place.
            if (connectivity.connected == true &&
                entryStage == ActivationEntryStage.WAITING_FOR_NETWORK
            ) {
                networkDialogDismissed = false
                refreshActivationStatus(true)
            }
        }

        CoreTemporaryLanguageProvider(
            language = pendingActivationLanguage,
        ) {
            ActivationScreen(
                uiState = uiState.copy(
                    importState = importUiState.takeUnless {
                        uiState.mode == ActivationUiMode.FETCH_FAILED
                    },
                ),
                deviceSn = deviceSnText,
                buildInfo = buildInfoText,
                networkConnected = connectivity.connected == true,
                onRetry = {
                    if (uiState.checking || uiState.mode != ActivationUiMode.FETCH_FAILED) {
                        return@ActivationScreen
                    }
                    lifecycleScope.launchIsolated {
                        refreshActivationStatus(true)
                    }
                },
                onContinue = ::continueWithLocalAssignment,
                onPrimaryAction = { refreshSyncPage() },
                onSecondaryAction = { skipSyncPage() },
                onOpenSettings = {
                    if (fixedAppDevicePurpose != null) {
                        openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
                    } else {
                        val options = Bundle().apply {
                            putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
                        }
                        JumpCenter.jump(
                            context = this@ActivationActivity,
                            uri = RouterConfig.settingsHomeActivityUri(
                                isSelfService = CoreDeviceSettingsEntry.isSelfService(),
                            ),
                            bundle = options,
                        )
                    }
                },
            )

            ActivationEntryDialogs()
        }
    }

    @Composable
    private fun ActivationEntryDialogs() {
        val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()

        // The remember keys keep the dialog callbacks stable across recompositions; the
        // system-language callback is rebuilt only if the system language changes.
        if (entryStage == ActivationEntryStage.LANGUAGE_SELECTION) {
            val systemLanguage = LanguageManager.getSystemLanguage(this)
            val selectSystem = remember<() -> Unit>(this, systemLanguage) {
                { selectTemporaryActivationLanguage(systemLanguage) }
            }
            val selectLanguage = remember<(AppLanguage) -> Unit>(this) {
                { language -> selectTemporaryActivationLanguage(language) }
            }
            CoreLanguageSelectDialog(
                selectSystem,
                selectLanguage,
                systemLanguage,
                false,
            )
        }

        // All three must hold: the stage is waiting for network, connectivity is definitely false
        // (null does not count), and the user has not dismissed the dialog.
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK && connectivityState.connected == false && !networkDialogDismissed) {
            val dismissDialog = remember<() -> Unit>(this) {
                { networkDialogDismissed = true }
            }
            val openWifiSettings = remember<() -> Unit>(this) {
                {
                    // The dialog is dismissed only when settings actually opened, so it stays up
                    // if no settings screen could be started.
                    val opened = openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
                    if (opened) {
                        networkDialogDismissed = true
                    }
                }
            }
            ActivationNetworkRequiredDialog(
                pendingActivationLanguage,
                dismissDialog,
                openWifiSettings,
            )
        }
    }

    // Offline first entries ask for a language before activation; otherwise the activation status is checked.
    private suspend fun startActivationEntryFlow() {
        // Branch order matters. The post-assignment extra wins over everything, then a local
        // activation, then an offline check; a null connectivity result falls through to the
        // online precheck. The finish timing is logged only on that last path.
        val startedAt = SystemClock.elapsedRealtime()
        val skipActivationCheckAfterAssignment = intent.getBooleanExtra(
            "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
            false,
        )
        CoreLogger.perf("PageTrace", "activation_route start skipAfterAssignment=$skipActivationCheckAfterAssignment")
        // Returning from the assignment screen skips the server check and dispatches from the
        // local binding and device type.
        if (skipActivationCheckAfterAssignment) {
            entryStage = ActivationEntryStage.NORMAL
            dispatchByLocalDeviceInfoOrBinding()
            return
        }
        // Locally activated devices set NORMAL before checking. An Inactive result is then judged
        // by ActivationInactiveEntryPolicy from that stage, not from PRECHECK.
        if (hadLocalActivationOnEntry) {
            CoreConnectivityMonitor.refresh(this)
            entryStage = ActivationEntryStage.NORMAL
            refreshActivationStatus()
            return
        }
        val connectivityState = CoreConnectivityMonitor.refreshConnection(this)
        // A first offline entry goes to language selection. Picking a language moves to
        // WAITING_FOR_NETWORK, and the connectivity effect runs the check when the network comes
        // back.
        if (connectivityState?.connected == false) {
            entryStage = ActivationEntryStage.LANGUAGE_SELECTION
            return
        }

        entryStage = ActivationEntryStage.PRECHECK
        refreshActivationStatus(true)
        CoreLogger.perf("PageTrace", "activation_route finish cost=${SystemClock.elapsedRealtime() - startedAt}ms")
    }

    private fun selectTemporaryActivationLanguage(language: AppLanguage) {
        // The language stays temporary until an Active check commits it. An Inactive result that
        // routes back to language selection clears it.
        pendingActivationLanguage = language
        entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
        networkDialogDismissed = false
        // Refreshing connectivity right away lets the ScreenContent effect fire at once if the
        // network is already up.
        CoreConnectivityMonitor.refresh(this)
    }

    /**
     * Resolves strings in the pending language before it is committed, so checking and inactive
     * texts match the chosen language. Without a pending language it falls back to the normal
     * getString.
     */
    private fun activationString(@StringRes resId: Int, vararg args: Any): String {
        val language = pendingActivationLanguage
        return if (language == null) {
            getString(resId, *args)
        } else {
            LanguageManager.getTemporaryLanguageString(this, language, resId, *args)
        }
    }

    private fun commitPendingActivationLanguage() {
        // Called only from the Active branch, so a language picked before an inactive or failed
        // check is never saved.
        val language = pendingActivationLanguage ?: return
        LanguageManager.commitLanguageAfterActivation(this, language)
    }

    private fun refreshDeviceSnText(
        sn: String,
        source: String,
    ) {
        // A blank SN is shown as "--". The log line appears only when the shown text actually
        // changes, so repeated resumes with the same SN stay quiet.
        val normalizedSn = sn.takeIf { it.isNotBlank() } ?: "--"
        if (deviceSnText != normalizedSn) {
            CoreLogger.i("ActivationActivity", "刷新激活页设备SN source=$source, sn=$normalizedSn")
        }
        deviceSnText = normalizedSn
    }

    /**
     * Returns true only for an Active result. The polling loop relies on that to stop, and it
     * passes all three flags as false so its checks stay silent and never start or stop polling
     * themselves.
     */
    internal suspend fun refreshActivationStatus(
        showCheckingState: Boolean = true,
        startStatusPollingWhenUnavailable: Boolean = true,
        stopStatusPollingWhenActive: Boolean = true
    ): Boolean {
        val checkStartTime = SystemClock.elapsedRealtime()
        CoreLogger.i(
            "ActivationActivity",
            "refreshActivationStatus start showChecking=$showCheckingState, " +
                "startPolling=$startStatusPollingWhenUnavailable, stopPollingOnActive=$stopStatusPollingWhenActive"
        )
        // Any sync run still in flight is torn down first, so its receiver or jobs cannot
        // overwrite the state this check is about to show.
        clearRealDataSyncReceiver()
        if (showCheckingState) {
            uiState = ActivationUiState(
                    mode = ActivationUiMode.CHECKING,
                    title = activationString(CoreR.string.activation_checking_title),
                    message = activationString(CoreR.string.activation_checking_message),
                    checking = true
                )
        }

        val interfaceStartTime = SystemClock.elapsedRealtime()
        val result = ActivationRepository.checkActivation(this)
        CoreLogger.perf(
            "PageTrace",
            "activation_check result=${result.javaClass.simpleName} " +
                "cost=${SystemClock.elapsedRealtime() - interfaceStartTime}ms"
        )
        when (result) {
            is ActivationCheckResult.Active -> {
                // Fresh setup is needed when the policy says so for this entry or when the
                // deactivation recovery still demands it.
                serverDeactivationRecovery.onActiveResponse()
                val freshActivationRequired =
                    ActivationFreshSetupPolicy.requiresFreshSetup(hadLocalActivationOnEntry) ||
                        serverDeactivationRecovery.requiresFreshActivation
                CoreLogger.i(
                    "ActivationActivity",
                    "activation check active shopId=${result.shopId}, showChecking=$showCheckingState, " +
                        "freshSetup=$freshActivationRequired, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                // Polling passes false here. Its own job would otherwise be cancelled
                // mid-dispatch; instead the loop ends by itself when this returns true.
                if (stopStatusPollingWhenActive) {
                    stopActivationStatusPolling()
                }
                commitPendingActivationLanguage()
            // Dispatch runs before entryStage becomes NORMAL, so the stage changes only after
            // routing or a blocked state has been set.
            dispatchAfterActivated(result, freshActivationRequired)
            entryStage = ActivationEntryStage.NORMAL
            return true
            }
            is ActivationCheckResult.Inactive -> {
                CoreLogger.i(
                    "ActivationActivity",
                    "activation check inactive, startPolling=$startStatusPollingWhenUnavailable, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                // Computed before the cleanup below, so it reflects the activation flag as it was
                // when this result arrived.
                val shouldChooseLanguage = ActivationInactiveEntryPolicy.shouldShowLanguageSelection(
                    currentStage = entryStage,
                    hadLocalActivationOnEntry = hadLocalActivationOnEntry,
                    hasPendingLanguage = pendingActivationLanguage != null
                )
                // After a completed cleanup the device counts as never activated locally. The next
                // Active result then needs a fresh setup.
                if (clearServerDeactivationIfNeeded(result.bindingGeneration)) {
                    hadLocalActivationOnEntry = false
                }
                // Returning here shows the language dialog and starts no polling. The next check
                // comes from choosing a language and waiting for the network.
                if (shouldChooseLanguage) {
                    pendingActivationLanguage = null
                    entryStage = ActivationEntryStage.LANGUAGE_SELECTION
                    CoreLogger.i("ActivationActivity", "activation inactive route -> language selection")
                    return false
                }
                entryStage = ActivationEntryStage.ACTIVATION
                uiState = ActivationUiState(
                        mode = ActivationUiMode.INACTIVE,
                        title = activationString(CoreR.string.activation_inactive_title),
                        message = activationString(CoreR.string.activation_inactive_message),
                        detail = activationString(CoreR.string.activation_inactive_detail),
                        canContinue = false,
                        checking = false
                    )
                if (startStatusPollingWhenUnavailable) {
                    startActivationStatusPolling()
                }
                return false
            }
            is ActivationCheckResult.Failed -> {
                CoreLogger.w(
                    "ActivationActivity",
                    "activation check failed message=${result.message}, " +
                        "startPolling=$startStatusPollingWhenUnavailable, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                // Either shows FETCH_FAILED with the option to continue offline, or the inactive
                // screen when offline continuation is not allowed.
                showFetchFailedState(result.message)
                if (startStatusPollingWhenUnavailable) {
                    startActivationStatusPolling()
                }
                return false
            }
        }
    }

    /**
     * Hands the recovery object the generation this Inactive result came with and a cleanup lambda
     * for that generation. The returned completed flag is read inside withActiveBindingGeneration
     * for the generation the recovery reports.
     */
    private suspend fun clearServerDeactivationIfNeeded(bindingGeneration: Long): Boolean {
        val result = serverDeactivationRecovery.cleanIfNeeded(bindingGeneration) {
            DeviceUnbindCleanupManager.clearForServerDeactivation(
                context = this,
                expectedGeneration = bindingGeneration
            )
        }
        return ShopDataScope.withActiveBindingGeneration(result.generation) { result.completed }
    }

    private fun startActivationStatusPolling() {
        // A second call while a loop is active is a no-op, so Inactive and Failed results from
        // user retries never stack loops.
        if (activationStatusPollingJob?.isActive == true) return
        activationStatusPollingJob = lifecycleScope.launchIsolated {
            // The first background check comes after one full interval. For example, if results
            // are Inactive at 0 s, checks follow at 15 s, 30 s and so on, and an Active result at
            // 45 s ends the loop.
            delay(15_000)
            while (!refreshActivationStatus(
                    showCheckingState = false,
                    startStatusPollingWhenUnavailable = false,
                    stopStatusPollingWhenActive = false
                )
            ) {
                delay(15_000)
            }
            // Reached only after an Active check. A cancelled loop leaves the field to
            // stopActivationStatusPolling.
            activationStatusPollingJob = null
        }
    }

    /**
     * Cancels the loop and clears the field, so the next start can launch a new loop.
     */
    fun stopActivationStatusPolling() {
        activationStatusPollingJob?.cancel()
        activationStatusPollingJob = null
    }

    private fun showFetchFailedState(detailMessage: String?) {
        // Without a complete offline identity, a failed check looks the same as an inactive
        // device, with no continue option.
        if (!ActivationRepository.canContinueOffline(this)) {
            entryStage = ActivationEntryStage.ACTIVATION
            uiState = ActivationUiState(
                    mode = ActivationUiMode.INACTIVE,
                    title = activationString(CoreR.string.activation_inactive_title),
                    message = activationString(CoreR.string.activation_inactive_message),
                    detail = activationString(CoreR.string.activation_inactive_detail),
                    canContinue = false,
                    checking = false
                )
            return
        }
        // Continuing is allowed here. The request failure text goes into the detail, and a null
        // message becomes empty text.
        uiState = ActivationUiState(
                mode = ActivationUiMode.FETCH_FAILED,
                title = activationString(CoreR.string.activation_fetch_failed_title),
                message = activationString(CoreR.string.activation_fetch_failed_message),
                detail = activationString(
                    CoreR.string.activation_fetch_failed_continue_detail,
                    detailMessage.orEmpty()
                ),
                canContinue = true,
                checking = false
            )
    }

    /**
     * Uses FETCH_FAILED mode so onRetry can re-run the check, but canContinue is false so the
     * device cannot continue offline from this state.
     */
    private fun showAuthoritativeDeviceStateBlocked(message: String) {
        uiState = ActivationUiState(
                mode = ActivationUiMode.FETCH_FAILED,
                title = activationString(CoreR.string.activation_device_verification_failed_title),
                message = activationString(CoreR.string.activation_device_verification_failed_message),
                detail = message,
                canContinue = false,
                checking = false
            )
    }

    /**
     * Finishes activation from a verified current binding.
     *
     * Checks the backend device identity against this device's hardware SN, then either resumes
     * a saved local assignment or prepares the shop binding and routes on to assignment.
     */
    private suspend fun dispatchAfterActivated(
        activation: ActivationCheckResult.Active,
        freshActivationRequired: Boolean,
    ) {
        val dispatchStartedAt = SystemClock.elapsedRealtime()
        CoreLogger.i(TAG, "dispatchAfterActivated start freshSetup=$freshActivationRequired")
        val bindingGeneration = activation.bindingGeneration
        // Runs withActiveBindingGeneration with an empty block for this activation's generation
        // before any local data is read.
        ShopDataScope.withActiveBindingGeneration(bindingGeneration) { }
        // Both SNs are trimmed before comparison, so a backend value of " AB12 " matches a
        // hardware SN of "AB12".
        val localIdentitySn = DeviceIdentifierUtils.getDeviceSn(this).trim()
        val remoteInfo = activation.verifiedBinding.toLocalBindingInfo()
        // All five must pass: a positive device id, a positive shop id, non-blank SNs on both
        // sides, and equal trimmed SNs. An id of 0 or a blank backend SN blocks routing with a
        // retryable error.
        if (
            remoteInfo.id == null || remoteInfo.id <= 0L ||
            remoteInfo.deptId == null || remoteInfo.deptId <= 0L ||
            localIdentitySn.isBlank() ||
            remoteInfo.sn.isBlank() ||
            remoteInfo.sn.trim() != localIdentitySn
        ) {
            CoreLogger.w(
                TAG,
                "remote device identity mismatch backendSn=${remoteInfo.sn} hardwareSn=$localIdentitySn id=${remoteInfo.id} shopId=${remoteInfo.deptId} host=${remoteInfo.host}",
            )
            showAuthoritativeDeviceStateBlocked("后台当前设备与本机硬件身份不一致")
            return
        }

        // A pending shop rebind is looked for only during a fresh setup. A normal re-check never
        // resumes one.
        val pendingShopRebindResumed = if (freshActivationRequired) {
            withContext(Dispatchers.IO) {
                resumePendingShopRebind(
                    requestGeneration = bindingGeneration,
                    info = remoteInfo,
                )
            }
        } else {
            false
        }
        // A fresh setup is needed when recovery demands it or no pending rebind was resumed.
        val shouldMaterializeScopedSetup = freshActivationRequired &&
            (serverDeactivationRecovery.requiresFreshActivation || !pendingShopRebindResumed)
        if (!shouldMaterializeScopedSetup) {
            val existingBinding = withContext(Dispatchers.IO) { DeviceBindingStore.load(this@ActivationActivity) }
            // The saved device type only counts when the local binding matches the remote one.
            val savedDeviceType = withContext(Dispatchers.IO) {
                // Device type, binding flag, shop id, device id and SN must all match. A binding
                // saved for another shop or device makes the saved type count as missing.
                ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)?.takeIf {
                    existingBinding != null &&
                        existingBinding.bind == true &&
                        existingBinding.deptId == remoteInfo.deptId &&
                        existingBinding.id == remoteInfo.id &&
                        existingBinding.sn == remoteInfo.sn
                }
            }
            // A confirmed local assignment skips the assignment screen and reuses the saved
            // config.
            if (savedDeviceType != null) {
                resumeLocalAssignment(binding = activation.verifiedBinding)
                CoreLogger.i(
                    TAG,
                    "dispatchAfterActivated end totalCost=${SystemClock.elapsedRealtime() - dispatchStartedAt}ms",
                )
                return
            }
            CoreLogger.i(
                TAG,
                "local device type unassigned, save shop binding then open assignment totalCost=${SystemClock.elapsedRealtime() - dispatchStartedAt}ms",
            )
            // The shop binding is saved before assignment opens. Cancellation is rethrown so that
            // leaving the page is not shown as a save failure.
            val prepared = try {
                activation.preparePendingPurpose(this@ActivationActivity)
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                CoreLogger.e(TAG, "prepare pending device purpose failed", error)
                showAuthoritativeDeviceStateBlocked(getString(R.string.app_synchronization_configuration_failed_to_save))
                return
            }
            // Routing goes on with the token returned by the prepare step.
            routeAfterBindingPrepared(activation, prepared)
            return
        }
        // Fresh setup: store the backend binding locally, then open assignment.
        val bindingResult = runCatching {
            withContext(Dispatchers.IO) {
                activation.prepareFreshBinding(
                    this@ActivationActivity,
                )
            }
        }.getOrElse { error ->
            if (error is CancellationException) {
                throw error
            }
            CoreLogger.e(
                TAG,
                "fresh activation setup failed sn=${remoteInfo.sn}",
                error,
            )
            showAuthoritativeDeviceStateBlocked(
                requestFailureTextOrNull(error)?.resolve(this) ?: getString(R.string.app_sync_operation_failed),
            )
            return
        }
        CoreLogger.i(
            TAG,
            "fresh activation setup complete deptId=${bindingResult.shopId} sn=${remoteInfo.sn}, open assignment",
        )
        // A fresh setup always goes through routeAfterBindingPrepared, so fixed-purpose builds
        // assign their purpose instead of opening assignment.
        routeAfterBindingPrepared(activation, bindingResult)
    }

    private suspend fun routeAfterBindingPrepared(
        activation: ActivationCheckResult.Active,
        token: ShopDataScopeToken
    ) {
        // Without a fixed purpose the assignment screen opens, and only if the token's shop scope
        // is still unchanged.
        val purpose = fixedAppDevicePurpose
        if (purpose == null) {
            ShopDataScope.withUnchanged(token) {
                openDeviceAssignmentActivity()
            }
            return
        }
        runCatching {
            withContext(Dispatchers.IO) {
                // The fixed purpose is assigned on IO. The returned token, not the prepared one,
                // is passed to dispatchToNextPage, and the initial import is required.
                assignFixedDevicePurpose(this@ActivationActivity, token, activation, purpose)
            }
        }.onSuccess { assignmentToken ->
            dispatchToNextPage(purpose, blockForInitialSync = true, assignmentToken)
        }.onFailure { throwable ->
            // Cancellation must propagate instead of being reported as a failure
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "ActivationActivity",
                "独立安装包用途保存失败 token=$token purpose=$purpose",
                throwable
            )
            // A save failure shows the request failure text when there is one, otherwise the
            // configuration-save error.
            showAuthoritativeDeviceStateBlocked(
                throwable.requestFailureTextOrNull()?.let { it.resolve(this) }
                    ?: getString(R.string.app_synchronization_configuration_failed_to_save)
            )
        }
    }

    /**
     * Refreshes the current binding to get a scoped shop token, then re-reads the device type,
     * which may have been cleared since dispatchAfterActivated checked it. A null type leads to
     * the assignment screen; otherwise a completion carrying the stored config is kept for
     * openHomeActivity.
     */
    private suspend fun resumeLocalAssignment(binding: VerifiedCurrentDeviceBinding) {
        runCatching {
            withContext(Dispatchers.IO) {
                val scopedToken =
                    DeviceShopBindingReconciler.refreshCurrentBinding(this@ActivationActivity, binding)
                        .shopToken
                val store = SyncLocalConfigStore(this@ActivationActivity)
                val deviceType = ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
                if (deviceType == null) {
                    Pair(scopedToken, null)
                } else {
                    val config = store.load(DeviceIdentifierUtils.defaultDeviceDisplayName())
                    // The config was loaded on IO; the scope is confirmed unchanged before it is
                    // tied to the token.
                    ShopDataScope.requireUnchanged(scopedToken)
                    Pair(scopedToken, DeviceAssignmentCompletion(config, deviceType, scopedToken))
                }
            }
        }.onSuccess { (scopedToken, assignmentCompletion) ->
            ShopDataScope.requireUnchanged(scopedToken)
            if (assignmentCompletion == null) {
                openDeviceAssignmentActivity()
            } else {
                pendingAssignmentCompletion = assignmentCompletion
                // Resuming a known assignment does not require the initial import;
                // dispatchToNextPage still decides through requiresImportForShopToken.
                dispatchToNextPage(assignmentCompletion.deviceType, blockForInitialSync = false)
            }
        }.onFailure { throwable ->
            // Cancellation must propagate instead of being reported as a failure
            if (throwable is CancellationException) throw throwable
            CoreLogger.e(
                "ActivationActivity",
                "local assignment startup failed sn=${binding.remoteDevice.sn}",
                throwable
            )
            // Failure here goes through showFetchFailedState, so it may still offer offline
            // continuation, unlike the blocked identity states.
            showFetchFailedState(
                throwable.requestFailureTextOrNull()?.resolve(this)
                    ?: getString(R.string.app_sync_operation_failed)
            )
        }
    }

    private suspend fun dispatchByLocalDeviceInfoOrBinding() {
        // The post-assignment path trusts only a complete offline identity and blocks otherwise.
        if (!ActivationRepository.canContinueOffline(this)) {
            showAuthoritativeDeviceStateBlocked("本机缺少完整且可核对的离线设备身份")
            return
        }
        val dispatchStart = SystemClock.elapsedRealtime()
        val localDeviceType = withContext(Dispatchers.IO) {
            ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
        }
        val localCostMs = SystemClock.elapsedRealtime() - dispatchStart
        CoreLogger.i("ActivationActivity", "dispatchByLocalDeviceInfoOrBinding localDeviceType=$localDeviceType, cost=${localCostMs}ms")
        if (localDeviceType == null) {
            openDeviceAssignmentActivity()
            return
        }
        // Dispatching here requires the initial import, unlike the user's Continue from a failed
        // check.
        dispatchToNextPage(localDeviceType, blockForInitialSync = true)
    }

    fun continueWithLocalAssignment() {
        // Polling is stopped first so that a background check cannot race this dispatch to another
        // page.
        stopActivationStatusPolling()
        lifecycleScope.launchIsolated {
            // Same offline identity rule as the post-assignment path, re-checked because this runs
            // from a user action.
            if (!ActivationRepository.canContinueOffline(this@ActivationActivity)) {
                showAuthoritativeDeviceStateBlocked("本机缺少完整且可核对的离线设备身份")
                return@launchIsolated
            }
            val localDeviceType = withContext(Dispatchers.IO) {
                ActivationRepository.loadLocalAssignedDeviceType(this@ActivationActivity)
            }
            if (localDeviceType != null) {
                dispatchToNextPage(localDeviceType, blockForInitialSync = false)
            } else {
                openDeviceAssignmentActivity()
            }
        }
    }

    /**
     * The default token is captured at call time. Every later scope check in the run compares
     * against the shop that was current when dispatch began.
     */
    suspend fun dispatchToNextPage(
        deviceType: SyncDeviceType,
        blockForInitialSync: Boolean,
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        // Each dispatch runs inside initialImportRecovery, which can pause it while waiting for a
        // master and resume it later.
        initialImportRecovery.run {
            dispatchToNextPageOnce(deviceType, blockForInitialSync, token)
        }
    }

    fun resumeInitialImportAfterMasterRecovery() {
        // Resumes only while waiting for a master, with no run in progress, on a live activity,
        // and with a known import token. Calls from onResume and from composition can therefore
        // overlap safely.
        if (!waitingForInitialMaster || initialImportRecovery.running || isFinishing || isDestroyed) return
        val token = importShopToken ?: return
        lifecycleScope.launchIsolated {
            resumeInitialImportAfterMasterRecovery(token)
        }
    }

    /**
     * The second parameter is the blockForInitialSync value passed to dispatchToNextPage.
     */
    private suspend fun dispatchToNextPageOnce(
        deviceType: SyncDeviceType,
        requireInitialDataImport: Boolean,
        shopToken: ShopDataScopeToken
    ) {
        ShopDataScope.requireUnchanged(shopToken)
        // Dining queue and ad display devices open home directly and skip import, recovery and
        // sync. Ad devices schedule their own initialization with the shop token after routing.
        if (deviceType == SyncDeviceType.DINING_QUEUE) {
            openHomeActivity(deviceType)
            return
        }
        if (deviceType == SyncDeviceType.AD_DISPLAY) {
            openHomeActivity(deviceType)
            IndependentAdvertisementInitialization.schedule(this, shopToken)
            return
        }
        // All other device types schedule the transferred image index before the import check.
        TransferredImageIndexLoader.schedule(this, shopToken)
        val needImport = withContext(Dispatchers.IO) {
            requiresImportForShopToken(requireInitialDataImport, shopToken)
        }
        ShopDataScope.requireUnchanged(shopToken)
        var recoveryAction: BusinessRecoveryAction? = null
        if (needImport) {
            // The token is saved so that finishing or resuming the import targets the same shop.
            importShopToken = shopToken
            // A resumed or repeated dispatch keeps the first start time, so the three-second
            // minimum does not restart.
            if (importStartedAt == null) {
                importStartedAt = SystemClock.elapsedRealtime()
            }
            val connectingMessage = getString(R.string.activation_import_connecting)
            importUiState = ActivationImportState(connectingMessage)
            val initResult = runCatching {
                withContext(Dispatchers.IO) {
                    // 导入时传入门店校验，确认仍是当前门店的数据。
                    InitialDataImportStore.begin(this@ActivationActivity, shopToken.shopId) {
                        ShopDataScope.requireUnchanged(shopToken)
                    }
                    CoreDatabaseManager.awaitInitialized()
                    val editable = OrderSyncTaskService.loadEditableLocalConfig(this@ActivationActivity)
                    // Local config is restored under the token after the database is initialized,
                    // so it belongs to the same shop as the import.
                    OrderSyncTaskService.restoreCommittedLocalConfig(
                        this@ActivationActivity,
                        editable,
                        shopToken
                    )
                }
            }
            // Cancellation is rethrown. Any other failure is logged here and turned into a blocked
            // state below.
            initResult.exceptionOrNull()?.let { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                CoreLogger.e(TAG, "激活数据通道初始化失败", throwable)
            }
            if (initResult.isFailure) {
                val failedTitle = getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_title)
                val failedMessage = getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message)
                showBusinessRecoveryBlockedState(failedTitle, failedMessage, null)
                return
            }
        }
        ShopDataScope.requireUnchanged(shopToken)
        CoreLogger.perf(
            "PageTrace",
            "activation_dispatch deviceType=$deviceType blockForInitialSync=$requireInitialDataImport"
        )
        // MQTT refresh is reconciled before recovery and sync decisions, whether or not an import
        // is needed.
        RealDataMqttRefreshService.reconcile(this)
        if (needImport) {
            // A null action means restoreBusinessDataBeforeInitialSync has already shown a blocked
            // or waiting state, so dispatch stops without routing.
            recoveryAction = restoreBusinessDataBeforeInitialSync(shopToken) ?: return
        }
        ShopDataScope.requireUnchanged(shopToken)
        val shouldRunRealDataSync = shouldRunActivationRealDataSync(deviceType)
        // Non-host devices skip the sync page. When an import was needed, they reach home only if
        // data was restored from a master.
        if (!shouldRunRealDataSync) {
            CoreLogger.i(
                TAG,
                "skip activation real data sync and request master data from current master " +
                    "deviceType=$deviceType"
            )
            // RESTORE_DESK_RUNTIME_FROM_BACKEND and USE_LOCAL_DATA both stop here on a non-host
            // device, leaving the waiting screen up.
            if (needImport && recoveryAction != BusinessRecoveryAction.RESTORE_FROM_MASTER) {
                // 不是从主机恢复时保持等待状态，不进入业务主页。
                val waitingTitle = getString(com.selvero.xyxpos.core.R.string.activation_recovery_waiting_title)
                val waitingMessage = getString(com.selvero.xyxpos.core.R.string.activation_recovery_waiting_message)
                showBusinessRecoveryBlockedState(waitingTitle, waitingMessage, null)
                return
            }
            finishImportThenOpenHome(deviceType)
            return
        }
        if (needImport) {
            // The host runs the sync page. Skipping is allowed only when usable local data already
            // exists or was restored from a master, so a device restored from the backend desk
            // runtime must finish the sync.
            startActivationRealDataSync(
                deviceType,
                recoveryAction == BusinessRecoveryAction.USE_LOCAL_DATA ||
                    recoveryAction == BusinessRecoveryAction.RESTORE_FROM_MASTER
            )
        } else {
            // 无需导入时先进入业务页，再延迟后台同步。
            RealDataSyncService.startDelayed(
                this,
                1500L,
                trigger = "app_start"
            )
            CoreLogger.perf(
                "PageTrace",
                "activation_background_sync scheduled delay=1500ms"
            )
            // Home opens right away, and the 1500 ms background sync runs after routing has begun.
            openHomeActivity(deviceType)
        }
    }

    /**
     * Returns the recovery action on success. Every blocking outcome shows its own state and
     * returns null, so the caller simply stops.
     */
    private suspend fun restoreBusinessDataBeforeInitialSync(shopToken: ShopDataScopeToken): BusinessRecoveryAction? {
        val snapshotResult: Result<SyncRuntimeSnapshot> = try {
            Result.success(OrderSyncTaskService.loadRuntimeSnapshot(this))
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        // A snapshot load failure shows the waiting state, not a hard error.
        val snapshot = snapshotResult.onFailure { error ->
            CoreLogger.e("ActivationActivity", "load runtime snapshot for business recovery failed", error)
        }.getOrElse {
            showBusinessRecoveryBlockedState(
                title = getString(CoreR.string.activation_recovery_waiting_title),
                message = getString(CoreR.string.activation_recovery_waiting_message),
                detail = null
            )
            return null
        }
        val decisionResult: Result<BusinessRecoveryDecision> = try {
            ShopDataScope.requireUnchanged(shopToken)
            val initialDecision = ActivationBusinessRecoveryCoordinator.decide(snapshot)
            // The waiting-for-master screen is shown before awaitDecision, which may suspend for a
            // long time.
            if (initialDecision.action == BusinessRecoveryAction.WAIT_FOR_MASTER) {
                uiState = ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_recovery_waiting_title),
                        getString(CoreR.string.activation_recovery_waiting_message),
                        canContinue = true
                    )
            }
            // Lets the initial import wait for a master and re-evaluate the decision.
            Result.success(
                initialImportRecovery.awaitDecision(initialDecision) {
                    // Each re-evaluation checks the shop scope and decides from a freshly loaded
                    // runtime snapshot.
                    ShopDataScope.requireUnchanged(shopToken)
                    ActivationBusinessRecoveryCoordinator.decide(
                        OrderSyncTaskService.loadRuntimeSnapshot(this@ActivationActivity)
                    )
                }
            )
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        val decision = decisionResult.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e("ActivationActivity", "decide activation business recovery failed", error)
        }.getOrElse {
            showBusinessRecoveryBlockedState(
                title = getString(CoreR.string.activation_recovery_waiting_title),
                message = getString(CoreR.string.activation_recovery_waiting_message),
                detail = null
            )
            return null
        }
        CoreLogger.i(
            "ActivationActivity",
            "business recovery decision action=${decision.action} master=${decision.masterSn}"
        )

        when (decision.action) {
            BusinessRecoveryAction.USE_LOCAL_DATA -> {
                return BusinessRecoveryAction.USE_LOCAL_DATA
            }

            // Shows the receiving progress and syncing texts, then pulls business data from the
            // decided master. A null masterSn throws at checkNotNull.
            BusinessRecoveryAction.RESTORE_FROM_MASTER -> {
                importUiState = ActivationImportState(getString(R.string.activation_import_receiving))
                uiState = ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_recovery_syncing_title),
                        getString(CoreR.string.activation_recovery_syncing_message),
                        canContinue = true
                    )
                val source = checkNotNull(decision.masterSn)
                val transferResult: Result<BusinessRecoveryTransferResult> = try {
                    // The device-control request context is captured under the shop token, so the
                    // transfer is tied to the shop being imported.
                    val requestContext = OrderSyncTaskService.captureDeviceControlRequest(shopToken)
                    Result.success(
                        OrderSyncTaskService.restoreBusinessDataFromMasterNow(
                            sourceSn = source,
                            requestContext = requestContext
                        )
                    )
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                transferResult.onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.e("ActivationActivity", "激活数据库恢复失败 source=$source", error)
                }
                val result = transferResult.getOrNull()
                // Success needs both a returned result and its success flag. A thrown error and an
                // unsuccessful result both end in the same failed-recovery state.
                if (result != null && result.success) {
                    CoreLogger.i(
                        "ActivationActivity",
                        "business recovery from master success source=${result.sourceSn} recoveryId=${result.recoveryId}"
                    )
                    return BusinessRecoveryAction.RESTORE_FROM_MASTER
                }
                CoreLogger.w(
                    "ActivationActivity",
                    "business recovery from master failed source=$source error=${result?.error}"
                )
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_failed_title),
                    message = getString(CoreR.string.activation_recovery_failed_message),
                    detail = null
                )
                return null
            }

            BusinessRecoveryAction.RESTORE_DESK_RUNTIME_FROM_BACKEND -> {
                uiState = ActivationUiState(
                        ActivationUiMode.CHECKING,
                        getString(CoreR.string.activation_sync_in_progress_title),
                        getString(CoreR.string.activation_syncing_detail),
                        canContinue = true
                    )
                // The desk runtime is restored from the backend. On failure the returned message
                // goes into the detail text.
                val result = ActivationBusinessRecoveryCoordinator.restoreDeskRuntimeFromBackend()
                if (result.success) {
                    CoreLogger.i(
                        "ActivationActivity",
                        "business recovery from backend desk runtime success rows=${result.rowCount} changed=${result.changed}"
                    )
                    return BusinessRecoveryAction.RESTORE_DESK_RUNTIME_FROM_BACKEND
                }
                CoreLogger.w(
                    "ActivationActivity",
                    "business recovery from backend desk runtime failed error=${result.message}"
                )
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_sync_failed_title),
                    message = getString(CoreR.string.activation_sync_failed_message),
                    detail = getString(CoreR.string.activation_sync_failed_detail, result.message)
                )
                return null
            }

            // A decision still saying WAIT_FOR_MASTER after awaitDecision leaves the device on the
            // waiting screen.
            BusinessRecoveryAction.WAIT_FOR_MASTER -> {
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_waiting_title),
                    message = getString(CoreR.string.activation_recovery_waiting_message),
                    detail = null
                )
                return null
            }

            BusinessRecoveryAction.BLOCKED -> {
                showBusinessRecoveryBlockedState(
                    title = getString(CoreR.string.activation_recovery_backend_title),
                    message = getString(CoreR.string.activation_recovery_backend_message),
                    detail = null
                )
                return null
            }
        }
    }

    private fun showBusinessRecoveryBlockedState(
        title: String,
        message: String,
        detail: String?
    ) {
        // Fixed to FETCH_FAILED with continue and checking both off. These screens can be retried
        // through onRetry but not continued offline.
        uiState = ActivationUiState(
                ActivationUiMode.FETCH_FAILED,
                title,
                message,
                detail,
                false,
                false
            )
    }

    private fun openDeviceAssignmentActivity() {
        // Fixed-purpose builds have no assignment screen to go to, so reaching this point blocks
        // with the configuration-save error.
        if (fixedAppDevicePurpose != null) {
            showAuthoritativeDeviceStateBlocked(
                getString(R.string.app_synchronization_configuration_failed_to_save)
            )
            return
        }
        // The assignment screen is asked to dispatch by itself after applying. This activity
        // finishes so the flow does not come back here.
        startActivity(
            Intent(this, DeviceAssignmentActivity::class.java)
                .putExtra("extra_auto_dispatch_after_apply", true)
        )
        finish()
    }

    private fun openLoginActivity() {
        // The login screen is asked to stay on login, and this activity finishes.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN", true)
        )
        finish()
    }

    /**
     * Runs the final import steps, then routes home. Every suspension is followed by a check of
     * cancellation, the refresh origin and the shop scope. The import screen stays up at least
     * three seconds from importStartedAt: started 1200 ms ago means a 1800 ms delay, and 4000 ms
     * ago means none.
     */
    suspend fun finishImportThenOpenHome(
        deviceType: SyncDeviceType,
        expectedOrigin: MasterDataRefreshOrigin? = null
    ) {
        fun validate(
            cancellationToken: CoroutineContext,
            expectedOrigin: MasterDataRefreshOrigin?
        ) {
            // Cancellation is checked first, then the refresh origin when one was given.
            cancellationToken.ensureActive()
            expectedOrigin?.validate()
        }

        val cancellationToken = coroutineContext
        validate(cancellationToken, expectedOrigin)
        val startedAt = importStartedAt
        // No import was started in this activity, so there is nothing to finish and home opens
        // directly.
        if (startedAt == null) {
            openHomeActivity(deviceType)
            return
        }
        // A second call while one is finishing returns without routing. Only the first call
        // reaches openHomeActivity.
        if (importFinishingJob?.isActive == true) {
            return
        }
        // The calling coroutine's Job is recorded so that finally clears the field only when this
        // call still owns it.
        val finishingJob = cancellationToken[Job]
        importFinishingJob = finishingJob
        try {
            importUiState = ActivationImportState(getString(R.string.activation_import_caches), 0.9f)
            // A missing import token throws. The generic Exception handler turns it into the
            // sync-failed state.
            val token = importShopToken
                ?: throw IllegalStateException(getString(R.string.app_sync_operation_failed))
            validateImport(token, cancellationToken, expectedOrigin)
            withContext(Dispatchers.IO) {
                prepareImportCaches(expectedOrigin, token, cancellationToken)
            }
            validateImport(token, cancellationToken, expectedOrigin)
            importUiState = ActivationImportState(getString(R.string.activation_import_ready), 1f)
            withContext(Dispatchers.IO) {
                validateImport(token, cancellationToken, expectedOrigin)
                // Completion is confirmed with a callback that re-checks the import, so the store
                // can refuse if the scope changes during the write.
                InitialDataImportStore.completeConfirmed(
                    this@ActivationActivity,
                    token.shopId,
                    "activation-cache-ready token=$token deviceType=$deviceType startedAt=$startedAt"
                ) {
                    validateImport(token, cancellationToken, expectedOrigin)
                }
            }
            validateImport(token, cancellationToken, expectedOrigin)
            // Keep the import screen visible for at least three seconds in total.
            delay((3_000L - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L))
            validateImport(token, cancellationToken, expectedOrigin)
            CoreLogger.perf(
                "PageTrace",
                "activation_import_ready elapsed=${SystemClock.elapsedRealtime() - startedAt}ms"
            )
            // Cleared before routing so openHomeActivity neither re-checks nor schedules it;
            // finishImportedAssignment reports the imported assignment instead.
            pendingAssignmentCompletion = null
            openHomeActivity(deviceType)
            DeviceAssignmentPostRouteCoordinator.finishImportedAssignment(this, token)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            CoreLogger.e("ActivationActivity", "激活数据缓存初始化失败", exception)
            showBusinessRecoveryBlockedState(
                getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_title),
                getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message),
                requestFailureTextOrNull(exception)?.resolve(this)
            )
        } finally {
            // A newer finishing run may have replaced the field; only the run that set it clears
            // it.
            if (importFinishingJob === finishingJob) {
                importFinishingJob = null
            }
        }
    }

    /**
     * 校验导入流程仍然有效，且店铺数据范围未发生变化
     */
    private fun finishImportThenOpenHomeValidateImport(
        token: ShopDataScopeToken,
        context: CoroutineContext,
        origin: MasterDataRefreshOrigin
    ) {
        // The coroutine and origin are checked before the shop scope.
        finishImportThenOpenHomeValidate(context, origin)
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * 根据设备类型跳转到对应的首页
     */
    private fun openHomeActivity(type: SyncDeviceType) {
        // A pending completion must match both the unchanged shop scope and the destination type.
        // Any mismatch or error other than cancellation blocks routing.
        val pendingCompletion = pendingAssignmentCompletion
        pendingCompletion?.also { completion ->
            val scopeMatched = try {
                ShopDataScope.requireUnchanged(completion.shopToken)
                check(completion.deviceType == type)
                true
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (throwable: Throwable) {
                false
            }
            if (!scopeMatched) {
                showAuthoritativeDeviceStateBlocked(getString(R.string.app_sync_operation_failed))
                return
            }
        }
        CoreLogger.i("ActivationActivity", "open home by deviceType=$type")
        when (type) {
            // Both POS and waiter devices go to login.
            SyncDeviceType.POS,
            SyncDeviceType.WAITER -> {
                openLoginActivity()
            }

            SyncDeviceType.SELF_ORDER -> {
                val result = JumpCenter.dispatch(this, RouterConfig.selfOrderChooseActivityUri())
                // If the router did not start the screen, the activity stays open, and the pending
                // completion is neither cleared nor scheduled.
                if (result != JumpDispatchResult.STARTED) {
                    return
                }
                finish()
            }

            SyncDeviceType.SUB_DEVICE -> {
                CoreLogger.perf("PageTrace", "activation_route_call destination=KDS_HOME")
                val result = JumpCenter.dispatch(this, RouterConfig.kdsMainActivityUri())
                if (result != JumpDispatchResult.STARTED) {
                    return
                }
                finish()
            }

            SyncDeviceType.AD_DISPLAY -> {
                // Both helpers finish the activity themselves on success. A false result returns
                // early, so post-route scheduling is skipped.
                if (!openAdvertisementHome()) {
                    return
                }
            }

            SyncDeviceType.DINING_QUEUE -> {
                if (!openDiningQueueHome()) {
                    return
                }
            }
        }
        // Scheduled only after routing succeeded, and cleared first so a second call cannot
        // schedule it twice.
        pendingCompletion?.also { completion ->
            pendingAssignmentCompletion = null
            DeviceAssignmentPostRouteCoordinator.schedule(
                this,
                completion.config,
                completion.shopToken
            )
        }
    }

    private fun openDiningQueueHome(): Boolean {
        // The dining queue screen is opened as a post-login destination. A failed dispatch shows a
        // retryable blocked state, unlike the other router targets.
        val extras = Bundle().apply {
            putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
        }
        val result = JumpCenter.dispatch(
            this,
            RouterConfig.diningQueueTerminalActivityUri(),
            extras
        )
        if (result != JumpDispatchResult.STARTED) {
            showAuthoritativeDeviceStateBlocked(getString(R.string.app_sync_operation_failed))
            return false
        }
        finish()
        return true
    }

    private fun openAdvertisementHome(): Boolean {
        CoreLogger.perf("PageTrace", "activation_route_call destination=AD_HOME")
        // A failed dispatch returns false without changing the screen.
        val result = JumpCenter.dispatch(this, RouterConfig.adMainActivityUri())
        if (result != JumpDispatchResult.STARTED) {
            return false
        }
        finish()
        return true
    }

    /**
     * 判断是否要进入真实数据同步页
     * 本地尚无同步配置时先按分配的设备类型写入默认配置；只有本机角色为主机时才执行同步
     */
    private suspend fun shouldRunActivationRealDataSync(type: SyncDeviceType): Boolean {
        val decisionBeganAt = SystemClock.elapsedRealtime()
        return try {
            var runtimeSnapshot = OrderSyncTaskService.loadRuntimeSnapshot(this)
            // With no local config yet, a default config is written with the assigned device type,
            // and the snapshot returned by that apply is used.
            if (runtimeSnapshot.localConfig == null) {
                val defaultConfig = OrderSyncTaskService.loadEditableLocalConfig(this).copy(deviceType = type)
                CoreLogger.i("ActivationActivity", "init default sync config before activation real data sync sn=${defaultConfig.sn}, deviceType=$type")
                runtimeSnapshot = OrderSyncTaskService.applyLocalConfig(this, defaultConfig)
            }
            val localConfig = runtimeSnapshot.localConfig
            val roleDecision = runtimeSnapshot.roleDecision
            val host = roleDecision?.localProfile?.isHost
            // Only an explicit host role runs the sync. A missing role decision or profile counts
            // as not host.
            val shouldRun = host == true
            CoreLogger.i(
                "ActivationActivity",
                "activation real data sync decision assignedDeviceType=$type, localDeviceType=${localConfig?.deviceType}, role=$host, ready=${roleDecision?.ready}, shouldRun=$shouldRun, cost=${SystemClock.elapsedRealtime() - decisionBeganAt}ms"
            )
            shouldRun
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (throwable: Throwable) {
            val elapsedMs = SystemClock.elapsedRealtime() - decisionBeganAt
            CoreLogger.w("ActivationActivity", "activation real data sync decision failed cost=${elapsedMs}ms, error=${throwable.message}")
            // Any failure other than cancellation is treated as not host, which sends a needed
            // import to the waiting or finish path.
            false
        }
    }

    /**
     * 按当前同步来源重新发起同步；来源失效时重新检查激活状态。
     */
    private fun refreshSyncPage() {
        val session = syncPageSession ?: return
        // Ignored when no sync page is shown, an action is pending, or a sync is still running, so
        // double taps cannot start overlapping runs.
        if (uiState.syncState == null || uiState.syncActionRunning || uiState.syncState?.running == true) {
            return
        }
        try {
            // If the captured origin no longer holds, the sync is not restarted. The page instead
            // falls back to a full activation check.
            session.origin.validate()
            startActivationRealDataSync(
                targetType = session.deviceType,
                canSkip = session.canSkip,
                manualRefresh = true
            )
        } catch (processSessionException: Exception) {
            CoreLogger.e("ActivationActivity", "数据更新页面刷新来源失效", processSessionException)
            clearRealDataSyncReceiver()
            // Marks the action as running so that retry and skip stay disabled while the fallback
            // check runs.
            uiState = uiState.copy(syncActionRunning = true)
            lifecycleScope.launchIsolated {
                try {
                    refreshActivationStatus(true)
                } catch (fallbackException: Exception) {
                    // A cancelled coroutine rethrows here instead of showing a sync failure on a
                    // page that is going away.
                    coroutineContext.ensureActive()
                    CoreLogger.e("ActivationActivity", "数据更新页面重新检查身份失败", fallbackException)
                    showRealDataSyncFailedState(getString(com.selvero.xyxpos.core.R.string.activation_sync_failed_message))
                }
            }
        }
    }

    /**
     * 跳过数据同步页，继续后续流程。
     */
    private fun skipSyncPage() {
        val session = syncPageSession ?: return
        // Skipping needs an active session that allows it, a visible sync state and no pending
        // action.
        if (uiState.syncState == null || uiState.syncActionRunning || !session.canSkip) {
            return
        }
        // Computed before the receiver is cleared, because clearing stops further progress and the
        // skip path needs to know whether the sync was still running.
        val shouldContinue = uiState.syncState?.running != true
        // 用户主动跳过时先释放同步接收器
        clearRealDataSyncReceiver()
        uiState = uiState.copy(syncActionRunning = true)
        // Kept as the completion job, so clearRealDataSyncReceiver or a new sync run cancels the
        // skip work.
        realDataSyncCompletionJob = lifecycleScope.launchIsolated(
            block = { skipSyncPage(session, shouldContinue) }
        )
    }

    private fun startActivationRealDataSync(
        targetType: SyncDeviceType,
        canSkip: Boolean,
        manualRefresh: Boolean = false
    ) {
        val startedAtMs = SystemClock.elapsedRealtime()
        // Any earlier run is torn down first, so only one receiver and one set of jobs ever belong
        // to a sync.
        clearRealDataSyncReceiver()
        val refreshOrigin = try {
            // The origin is captured once per run. A failure shows the sync-failed state without
            // creating a session or receiver.
            MasterDataRefreshOrigin.capture()
        } catch (exception: Exception) {
            CoreLogger.e(TAG, "激活主数据原来源不可用", exception)
            showRealDataSyncFailedState(getString(R.string.activation_sync_failed_message))
            return
        }
        // A new batch id for each run keeps a retry's broadcasts apart from the previous run's.
        val batchId = UUID.randomUUID().toString()
        syncPageSession = ActivationSyncPageSession(
            targetType,
            refreshOrigin,
            canSkip
        )
        // Import progress is hidden because the sync page shows its own task list from here.
        importUiState = null
        CoreLogger.i(TAG, "start activation real data sync flow deviceType=$targetType")
        realDataSyncTargetDeviceType = targetType
        realDataSyncOrigin = refreshOrigin
        // A fresh readiness tracker for each run, so results from an earlier run do not count
        // toward this one.
        realDataSyncReadiness = ActivationBusinessDataReadiness()
        // Starts in the checking and action-running state, so retry and skip stay disabled until
        // the started broadcast arrives.
        uiState = ActivationUiState(
            mode = ActivationUiMode.CHECKING,
            title = getString(R.string.activation_syncing_title),
            message = getString(R.string.activation_syncing_message),
            detail = getString(R.string.activation_syncing_detail),
            checking = true,
            syncState = loadingActivationRealDataSyncState(),
            canSkipSync = canSkip,
            syncActionRunning = true
        )

        // The receiver reads this run's progress broadcasts (same request id) and drops them once
        // the captured origin no longer holds.
        val receiver = ActivationRealDataSyncReceiver(this, batchId, refreshOrigin)
        realDataSyncReceiver = receiver
        // The receiver is registered before the enqueue, so early broadcasts from the run are not
        // missed.
        registerRealDataSyncReceiver(receiver)

        realDataSyncEnqueueJob = lifecycleScope.launchIsolated {
            try {
                BusinessDataSyncManager.enqueueRealSync(
                    context = this@ActivationActivity,
                    triggerType = BusinessDataSyncTriggerType.ACTIVATION_SYNC,
                    shopScoped = false,
                    batchId = batchId,
                    origin = refreshOrigin,
                    startedElapsedMs = startedAtMs,
                    manualRefresh = manualRefresh
                )
            } catch (exception: CancellationException) {
                // Only IllegalStateException from the enqueue is reported on screen; cancellation
                // passes through.
                throw exception
            } catch (exception: IllegalStateException) {
                CoreLogger.e(TAG, "start real data sync failed", exception)
                // Only report the failure while this sync still owns the receiver.
                if (realDataSyncReceiver !== receiver) return@launchIsolated
                showRealDataSyncFailedState(
                    exception.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.activation_sync_failed_message)
                )
            }
        }
    }

    internal fun reduceRealDataSyncStarted(intent: Intent) {
        // A missing task list becomes empty. Completed names are kept only if they are in the task
        // list: tasks [a, b, c] with completed [b, x] leaves [b].
        val taskNames = intent.getStringArrayListExtra("extra_task_names").orEmpty()
        val completedTaskNames = (intent.getStringArrayListExtra("extra_completed_task_names")
            ?: emptyList())
            .filter { it in taskNames }
        CoreLogger.i(
            TAG,
            "real data sync started taskCount=${taskNames.size}, tasks=$taskNames completed=$completedTaskNames"
        )
        realDataSyncReadiness?.started(taskNames, completedTaskNames)
        val base = loadingActivationRealDataSyncState(
            taskNames = taskNames
        )
        // Already-completed tasks are marked successful, and the action flag is lowered so that
        // retry and skip become usable again.
        uiState = uiState.copy(
            checking = true,
            syncState = completedTaskNames.fold(base) { state, taskName ->
                state.upsertTask(
                    pendingActivationRealDataSyncTaskState(taskName).copy(
                        success = true,
                        status = ActivationRealDataSyncTaskStatus.SUCCESS
                    )
                )
            },
            syncActionRunning = false
        )
        // Readiness may already be met if all required tasks were completed before, in which case
        // finishing starts at once.
        advanceActivationBusinessData()
    }

    internal fun reduceRealDataSyncTaskResult(intent: Intent) {
        // Missing extras default to an empty name, false success and zero rows, so a malformed
        // broadcast is recorded as a failed task.
        val name = intent.getStringExtra("extra_task_name").orEmpty()
        val taskLabel = intent.getStringExtra("extra_task_label").orEmpty()
        val success = intent.getBooleanExtra("extra_success", false)
        val rowCount = intent.getIntExtra("extra_row_count", 0)
        val message = intent.getStringExtra("extra_message").orEmpty()
        CoreLogger.i(
            TAG,
            "real data sync task result name=$name, success=$success, rowCount=$rowCount, message=$message"
        )
        val currentState = uiState.syncState ?: loadingActivationRealDataSyncState()
        // Upserted by task name, so a repeated result replaces that task's row instead of adding
        // one.
        uiState = uiState.copy(
            syncState = currentState.upsertTask(
                ActivationRealDataSyncTaskUiState(
                    taskName = name,
                    title = activationRealDataTaskDisplayText(name, taskLabel),
                    scopeText = activationRealDataTaskScopeText(name),
                    status = if (success) {
                        ActivationRealDataSyncTaskStatus.SUCCESS
                    } else {
                        ActivationRealDataSyncTaskStatus.FAILED
                    },
                    success = success,
                    changed = intent.getBooleanExtra("extra_changed", false),
                    rowCount = intent.getIntExtra("extra_row_count", 0),
                    message = intent.getStringExtra("extra_message").orEmpty(),
                    sortIndex = activationRealDataTaskSortIndex(name)
                )
            )
        )
        realDataSyncReadiness?.record(name, success)
        // The failure message is passed on only for a failed task, so a later success does not
        // clear the detail text.
        advanceActivationBusinessData(
            if (success) "" else message
        )
    }

    internal fun reduceRealDataSyncFinished(intent: Intent) {
        val success = intent.getBooleanExtra("extra_success", false)
        val message = intent.getStringExtra("extra_message").orEmpty()
        CoreLogger.i(
            TAG,
            "real data sync finished success=$success, message=$message"
        )
        // The receiver and all run state are cleared first, so nothing else from this run updates
        // the screen.
        clearRealDataSyncReceiver()
        val failedMessage = if (success) {
            getString(R.string.activation_sync_failed_message)
        } else {
            // A blank failure message falls back to the generic sync-failed text.
            message.ifBlank {
                getString(R.string.activation_sync_failed_message)
            }
        }
        showRealDataSyncFailedState(failedMessage)
    }

    // Stops on a required task failure; opens home once the base data is ready.
    private fun advanceActivationBusinessData(failureMessage: String = "") {
        // Null readiness means no sync run is active (it was cleared or never started), so nothing
        // is advanced.
        val readiness = realDataSyncReadiness ?: return
        // A failed required task switches to FETCH_FAILED and keeps the task list. A blank message
        // keeps the current detail text.
        if (readiness.hasRequiredFailure) {
            uiState = uiState.copy(
                mode = ActivationUiMode.FETCH_FAILED,
                message = getString(R.string.activation_sync_failed_message),
                detail = failureMessage.ifBlank { uiState.detail }
            )
            return
        }
        if (!readiness.baseDataReady) return
        val targetType = realDataSyncTargetDeviceType ?: return
        val origin = realDataSyncOrigin ?: return
        // The run is cleared before finishing, so later broadcasts cannot reopen the failure path
        // while home is opening.
        clearRealDataSyncReceiver()
        uiState = uiState.copy(syncState = uiState.syncState?.copy(finished = false))
        realDataSyncCompletionJob = lifecycleScope.launchIsolated {
            try {
                // The captured origin is passed in, so finishImportThenOpenHome aborts if it no
                // longer holds.
                finishImportThenOpenHome(targetType, origin)
            } catch (exception: Exception) {
                // Rethrows cancellation instead of showing a failure for a run that was torn down.
                currentCoroutineContext().ensureActive()
                CoreLogger.e(TAG, "激活营业资料收尾原来源失效 token=${origin.request.token}", exception)
                showRealDataSyncFailedState(getString(R.string.activation_sync_failed_message))
            }
        }
    }

    private fun registerRealDataSyncReceiver(receiver: BroadcastReceiver) {
        val filter = IntentFilter("com.selvero.xyxpos.action.REAL_DATA_SYNC")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a runtime receiver must state whether it is exported; these broadcasts
            // are app-internal, so it is registered as not exported.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
    }

    internal fun clearRealDataSyncReceiver() {
        val receiver = realDataSyncReceiver
        // The field is cleared before anything else, so an enqueue failure arriving afterwards
        // sees it no longer owns the receiver and stays silent.
        realDataSyncReceiver = null
        realDataSyncEnqueueJob?.cancel()
        realDataSyncEnqueueJob = null
        // Cancelling the completion job also stops a finishing or skip coroutine from this run.
        realDataSyncCompletionJob?.cancel()
        realDataSyncCompletionJob = null
        realDataSyncOrigin = null
        realDataSyncReadiness = null
        realDataSyncTargetDeviceType = null
        if (receiver != null) {
            // Failures to unregister are ignored, since Android throws IllegalArgumentException
            // for a receiver that is not registered.
            runCatching { unregisterReceiver(receiver) }.onFailure { error ->
                if (error is CancellationException) {
                    throw error
                }
            }
        }
    }

    internal fun showRealDataSyncFailedState(message: String) {
        // The task list is kept with running, finished and success turned off, so the user still
        // sees which tasks failed.
        val syncState = uiState.syncState?.copy(
            running = false,
            finished = false,
            success = false,
            message = message
        )
        uiState = ActivationUiState(
            mode = ActivationUiMode.FETCH_FAILED,
            title = getString(R.string.activation_sync_failed_title),
            message = getString(R.string.activation_sync_failed_message),
            detail = getString(R.string.activation_sync_failed_detail, message),
            checking = false,
            syncState = syncState,
            canSkipSync = syncPageSession?.canSkip == true
        )
    }
}
