/*
 * Lets the user choose this device's sync role, display name and LAN broadcast port, binds that
 * choice to the backend, and then either routes on or keeps a live view of LAN peers. The intent
 * flag "extra_auto_dispatch_after_apply" picks one of two screens: a purpose picker with no page
 * scaffold and no staff check, or the full assignment screen. onResume loads the editable config
 * once on the IO dispatcher. In the full screen it then scans for peers and starts a refresh loop
 * every 3 seconds, and onPause cancels both jobs. Applying a config runs the binding on IO, then
 * hands off to ActivationActivity or saves a runtime snapshot. The dataInitAllowedAfterBinding
 * flag decides whether server push and real data sync may start afterwards.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Intent
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.R
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncChannelType
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.model.canServeAsMaster
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class DeviceAssignmentActivity : BasePosActivity() {

    /**
     * Single Compose-observed state. Every step replaces it through copy, so the form, the busy
     * flag and the peer list always change together.
     */
    private var uiState by mutableStateOf(DeviceAssignmentUiState())
    /**
     * Becomes true after the first successful load and stays true. Later resumes then skip
     * reloading and keep what the user typed. It also opens the purpose picker.
     */
    private var hasLoadedEditableConfig by mutableStateOf(false)
    /**
     * Reset to false at the start of each apply and set true only after the binding succeeds.
     * While it is false, syncServerPushByBinding stops the MQTT refresh service and
     * startRealDataSyncIfBackendAllowed does nothing.
     */
    private var dataInitAllowedAfterBinding: Boolean = false
    /**
     * Set before the exit save launches, so repeated back presses during that save return early
     * instead of starting a second save.
     */
    private var exitSaveRunning = false
    /**
     * Baseline for the unsaved-name check in requestClose. refreshPeers also falls back to it when
     * the form is invalid.
     */
    private var loadedEditableConfig: SyncLocalDeviceConfig? = null
    private var resumeLoadJob: Job? = null
    private var runtimeRefreshJob: Job? = null
    /**
     * Enabled by the resume load only outside the activation flow and only when that load reports
     * shouldRender. A successful save or apply also enables it.
     */
    private var saveDisplayNameOnExitAllowed = false
    /**
     * Staff authorization is skipped in the activation flow and whenever no shop is selected.
     */
    override val requiresStaffAuthorization: Boolean
        get() = !isActivationPurposeFlow() && ShopDataScope.currentShopIdOrNull() != null
    override val autoOpenOrderApprovalDialogEnabled: Boolean = false
    override val topBarLeadingBackToMenuEnabled: Boolean = false
    override val topBarSearchVisible: Boolean = false
    override val allowsMasterRecovery: Boolean = true
    /**
     * The activation purpose picker draws its own status bar (showStatusBar = true), so the shared
     * scaffold is turned off for it.
     */
    override val usesPosPageScaffold: Boolean
        get() = !isActivationPurposeFlow()

    /**
     * Reads the same extra that applyLocalConfig treats as the auto-dispatch switch. Confirming in
     * the purpose picker therefore always leaves through the ActivationActivity hand-off.
     */
    private fun isActivationPurposeFlow(): Boolean {
        return intent.getBooleanExtra("extra_auto_dispatch_after_apply", false)
    }

    @Composable
    override fun TopBarLeadingContent() {
        // Keyed on the activity, so every recomposition reuses the same lambda. The on-screen
        // arrow takes the same path as the system back press.
        val onBackClick = remember(this) {
            { requestClose() }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(sdpAtLeast(50, 48f))
                    .clickable(onClick = onBackClick),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(sdpAtLeast(50, 36f)),
                    tint = Color.White
                )
            }
            Text(
                text = stringResource(R.string.app_device_setup),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = ssp(42)
            )
        }
    }

    @Composable
    override fun PageContent() {
        if (isActivationPurposeFlow()) {
            // Collected only in the activation branch. A null connected value counts as not
            // connected, because the check below compares with true.
            val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
            DevicePurposeSelectionScreen(
                selectedType = uiState.deviceType,
                isDialogOpen = hasLoadedEditableConfig,
                isBusy = uiState.isOperating,
                showStatusBar = true,
                serverConnected = connectivityState.connected == true,
                onSelect = remember {
                    { type: SyncDeviceType ->
                        uiState = uiState.copy(deviceType = type)
                    }
                },
                onConfirm = remember(this) { { applyLocalConfig() } }
            )
        } else {
            DeviceAssignmentScreen(
                uiState = uiState,
                onDisplayNameChange = remember {
                    { value: String ->
                        uiState = uiState.copy(displayName = value)
                    }
                },
                onDeviceTypeChange = remember {
                    { type: SyncDeviceType ->
                        uiState = uiState.copy(deviceType = type)
                    }
                },
                onLanBroadcastPortChange = remember {
                    { value: String ->
                        uiState = uiState.copy(lanBroadcastPort = value)
                    }
                },
                onActivateClick = remember(this) { { applyLocalConfig() } },
                onRefreshClick = remember(this) { { refreshPeers() } },
                onSetLocalMasterClick = remember(this) { { openMasterDeviceList() } },
                onAssignMasterClick = remember(this) { { _: String -> openMasterDeviceList() } }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses go through requestClose instead of finishing directly, so a changed display
        // name can be saved first.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    requestClose()
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Cancels a load that is still pending from an earlier resume, so only one resume job runs
        // at a time.
        resumeLoadJob?.cancel()
        resumeLoadJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // Loads only once per activity instance. Edits made before a pause survive the next
            // resume.
            if (!hasLoadedEditableConfig) {
                // The loader is built with the activity and invoked with this coroutine scope on
                // IO. It returns the stored config, the shouldRender flag and the LAN address.
                val (config, shouldRender, lanAddress) = withContext(Dispatchers.IO) {
                    DeviceAssignmentOnResumeLocalSnapshot(this@DeviceAssignmentActivity)(this)
                }
                loadedEditableConfig = config
                saveDisplayNameOnExitAllowed = shouldRender && !isActivationPurposeFlow()
                // Merges the stored editable fields, then shows the "activate first" prompt. A
                // later runtime snapshot replaces that prompt.
                val merged = uiState.mergeEditableConfig(config)
                uiState = merged.copy(
                    lanAddress = lanAddress,
                    syncStatusText = getString(R.string.app_please_activate_the_device_first_and_then_scan_for_lan)
                )
                hasLoadedEditableConfig = true
            }
            // The activation picker needs no peer data, so it never scans or polls.
            if (isActivationPurposeFlow()) {
                return@launchIsolated
            }

            // refreshPeers launches its own coroutine. startRuntimeSnapshotAutoRefresh returns
            // early if its loop is already running, so repeated resumes do not stack loops.
            refreshPeers()
            startRuntimeSnapshotAutoRefresh()
        }
    }

    /**
     * Both jobs are cancelled before super.onPause. No snapshot work runs while the page is not in
     * the foreground.
     */
    override fun onPause() {
        resumeLoadJob?.cancel()
        resumeLoadJob = null
        runtimeRefreshJob?.cancel()
        runtimeRefreshJob = null
        super.onPause()
    }

    /**
     * Closes directly unless the trimmed name differs from the trimmed baseline. Example: baseline
     * "Bar 1" with input " Bar 1 " finishes without a save. Input "Bar 2" is saved, then the page
     * finishes. An empty input shows a toast and keeps the page open.
     */
    internal fun requestClose() {
        if (exitSaveRunning) {
            return
        }
        // Closing is refused while another action holds isOperating, so a binding or scan in
        // progress is never cut off by leaving.
        if (uiState.isOperating) {
            showToast(getString(R.string.app_processing))
            return
        }
        val baseline = loadedEditableConfig
        val currentName = uiState.displayName.trim()
        val shouldPersistName = saveDisplayNameOnExitAllowed &&
            baseline != null &&
            currentName != baseline.displayName.trim()
        if (!shouldPersistName) {
            finish()
            return
        }
        if (currentName.isBlank()) {
            showToast(getString(R.string.app_please_enter_device_name))
            return
        }
        // Set before the launch so the guard at the top of this method covers the whole save.
        exitSaveRunning = true
        lifecycleScope.launchIsolated {
            uiState = uiState.copy(isOperating = true)
            val (nextConfig, remoteInfo) = try {
                withContext(Dispatchers.IO) {
                    buildSavedLocalConfigAndRemote(currentName)
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so the coroutine ends normally and is not reported to
                // the user as a save error.
                if (throwable is CancellationException) {
                    throw throwable
                }
                // Cleared only on a failed save, so the user can press back again to retry.
                // handleRuntimeFailure clears isOperating and shows the message.
                exitSaveRunning = false
                val errorMessage = requestFailureTextOrNull(throwable)
                    ?.let { it.resolve(this@DeviceAssignmentActivity) }
                    ?: getString(R.string.app_device_name_could_not_be_saved)
                handleRuntimeFailure(errorMessage)
                return@launchIsolated
            }
            // The baseline is updated before finishing, so nothing would count as unsaved if the
            // page were still asked to close.
            loadedEditableConfig = nextConfig
            saveDisplayNameOnExitAllowed = true
            // Announcement errors are logged and swallowed inside announceDeviceInfoToHost, so
            // finish still runs after a failed broadcast.
            announceDeviceInfoToHost(remoteInfo)
            CoreLogger.i(TAG, "device display name saved on exit name=$currentName")
            finish()
        }
    }

    /**
     * Ignored while busy. Otherwise it validates the form, binds on IO, and then either routes to
     * ActivationActivity or saves and applies a runtime snapshot.
     */
    internal fun applyLocalConfig() {
        if (uiState.isOperating) {
            return
        }
        // buildLocalConfigOrNull has already shown the validation toast when it returns null.
        val config = buildLocalConfigOrNull() ?: return
        val autoDispatchAfterApply = intent.getBooleanExtra(
            "extra_auto_dispatch_after_apply",
            false
        )
        val runtimeSuccessMessage = getString(R.string.app_device_activation_successful)
        CoreLogger.perf(
            "PageTrace",
            "activation_assign_click sn=${config.sn} type=${config.deviceType}"
        )
        CoreLogger.i(
            TAG,
            "apply local sync config start sn=${config.sn}, type=${config.deviceType}, channel=${config.channelType}, autoDispatch=$autoDispatchAfterApply"
        )
        // Read before the launch, trimmed. The config itself carries the untrimmed SN from
        // buildLocalConfigOrNull.
        val backendDeviceSn = resolveBackendDeviceSn()
        // Keeps server push and real data sync off until this binding has succeeded.
        dataInitAllowedAfterBinding = false
        lifecycleScope.launchIsolated {
            uiState = uiState.copy(isOperating = true)
            val result = try {
                withContext(Dispatchers.IO) {
                    // Returns the assigned remote info together with the shop request scope it was
                    // made under. Both are used below.
                    DeviceAssignmentApplyLocalConfigBindingResult(
                        backendDeviceSn,
                        config,
                        this@DeviceAssignmentActivity,
                        autoDispatchAfterApply
                    )(this)
                }
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                val errorMessage = requestFailureTextOrNull(throwable)
                    ?.let { it.resolve(this@DeviceAssignmentActivity) }
                    ?: getString(R.string.app_device_type_reporting_failed)
                CoreLogger.e(
                    TAG,
                    "authoritative device assignment verification failed " +
                        "config=$config backendSn=$backendDeviceSn " +
                        "autoDispatchAfterApply=$autoDispatchAfterApply " +
                        "message=$errorMessage",
                    throwable
                )
                handleRuntimeFailure(errorMessage)
                return@launchIsolated
            }
            val assignedRemoteInfo = result.first
            val requestScope = result.second
            // Auto-dispatch hands the rest of the setup to ActivationActivity, with the extra that
            // skips its activation check. No snapshot is saved and no device info is announced
            // here.
            if (autoDispatchAfterApply) {
                dataInitAllowedAfterBinding = true
                // The hand-off counts as accepted only if requireUnchanged, startActivity and
                // finish all return without throwing. Any other throwable is logged and shown as
                // the generic sync failure.
                val routeAccepted = try {
                    ShopDataScope.requireUnchanged(requestScope)
                    startActivity(
                        Intent(this@DeviceAssignmentActivity, ActivationActivity::class.java)
                            .putExtra(
                                "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                                true
                            )
                    )
                    finish()
                    true
                } catch (routeError: CancellationException) {
                    throw routeError
                } catch (routeError: Throwable) {
                    CoreLogger.e(
                        TAG,
                        "device assignment route failed",
                        routeError
                    )
                    false
                }
                if (!routeAccepted) {
                    handleRuntimeFailure(getString(R.string.app_sync_operation_failed))
                }
                return@launchIsolated
            }
            // Saves the config under the same request scope as the binding. A failure leaves
            // dataInitAllowedAfterBinding false, so no push or data sync starts.
            val snapshot = try {
                withContext(Dispatchers.IO) {
                    DeviceAssignmentApplyLocalConfigSnapshot(
                        this@DeviceAssignmentActivity,
                        config,
                        requestScope
                    )(this)
                }
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                val errorMessage = requestFailureTextOrNull(throwable)
                    ?.let { it.resolve(this@DeviceAssignmentActivity) }
                    ?: getString(R.string.app_synchronization_configuration_failed_to_save)
                handleRuntimeFailure(errorMessage)
                return@launchIsolated
            }
            // Set before handleRuntimeSuccess, whose applyRuntimeSnapshot call then reconciles
            // server push instead of stopping it.
            dataInitAllowedAfterBinding = true
            announceDeviceInfoToHost(assignedRemoteInfo)
            // autoDispatchAfterApply is always false at this point because the true case returned
            // above. Success therefore goes through the real data sync branch.
            handleRuntimeSuccess(
                snapshot = snapshot,
                successMessage = runtimeSuccessMessage,
                syncEditableFields = true,
                autoDispatchAfterSuccess = autoDispatchAfterApply,
                syncRealDataAfterMasterReady = true
            )
        }
    }

    /**
     * Returns quietly when there is no remote info or when forLocalLanAnnouncement yields null.
     * Otherwise it sends a DEVICE_LIST_CHANGED message with body {"sn": local SN, "deviceInfo":
     * enriched info}, keyed per announced SN.
     */
    private suspend fun announceDeviceInfoToHost(remoteInfo: DeviceRemoteInfo?) {
        val info = remoteInfo ?: return
        val enriched = info.forLocalLanAnnouncement(
            localType = OrderSyncTaskService.currentLocalDeviceType(),
            localHost = OrderSyncTaskService.currentLocalIsHost(),
            localDisplayName = OrderSyncTaskService.currentLocalDisplayName()
        ) ?: return
        try {
            val messageBody = JSONObject()
                .fluentPut("sn", OrderSyncTaskService.currentLocalSn())
                .fluentPut("deviceInfo", enriched.toJsonObject())
                .toJSONString()
            OrderSyncTaskService.dispatchBusinessMessage(
                type = BusinessMessageType.DEVICE_LIST_CHANGED,
                body = messageBody,
                businessKey = "device_info_${enriched.sn}"
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            CoreLogger.w(TAG, "announce device info to host failed: ${e.message}")
        }
    }

    private fun resolveBackendDeviceSn(): String {
        return DeviceIdentifierUtils.getDeviceSn(this).trim()
    }

    /**
     * Prefers the current form values and falls back to the loaded baseline when the form is
     * invalid. In that case the validation toast from buildLocalConfigOrNull still appears.
     */
    internal fun refreshPeers() {
        val config = buildLocalConfigOrNull() ?: loadedEditableConfig ?: run {
            CoreLogger.w(TAG, "refresh peers skip: no config available")
            return
        }
        CoreLogger.i(
            DISCOVERY_TRACE_TAG,
            "assignment_scan_start sn=${config.sn} type=${config.deviceType} channel=${config.channelType} lanAddress=${uiState.lanAddress} broadcastPort=${config.lanBroadcastPort} tcpPort=${config.lanTcpPort}"
        )
        // Uses the defaults of runRuntimeAction: the form is not overwritten, nothing is
        // dispatched and no data sync starts.
        runRuntimeAction(
            successMessage = getString(R.string.app_device_scan_completed)
        ) {
            OrderSyncTaskService.discoverPeersSnapshot(
                context = this@DeviceAssignmentActivity,
                explicitConfig = config
            ).also { snapshot ->
                CoreLogger.i(
                    DISCOVERY_TRACE_TAG,
                    "assignment_scan_finish peers=${snapshot.peers.size} sns=${snapshot.peers.joinToString { it.profile.sn }}"
                )
            }
        }
    }

    /**
     * Does nothing for device types that cannot serve as master, so the button has no effect for
     * them.
     */
    internal fun openMasterDeviceList() {
        if (!uiState.deviceType.canServeAsMaster()) {
            return
        }
        JumpCenter.dispatch(
            context = this@DeviceAssignmentActivity,
            uri = RouterConfig.deviceSettingActivityUri()
        )
    }

    /**
     * Shared wrapper for snapshot-producing actions. It sets the busy flag, runs the action on IO,
     * and routes the result to handleRuntimeSuccess or handleRuntimeFailure. Both paths clear
     * isOperating.
     */
    private fun runRuntimeAction(
        successMessage: String,
        syncEditableFields: Boolean = false,
        autoDispatchAfterSuccess: Boolean = false,
        syncRealDataAfterMasterReady: Boolean = false,
        action: suspend () -> SyncRuntimeSnapshot
    ) {
        lifecycleScope.launchIsolated {
            // While this is true, applyLocalConfig and requestClose refuse to act, and the refresh
            // loop skips its ticks.
            uiState = uiState.copy(isOperating = true)
            val snapshot = try {
                withContext(Dispatchers.IO) {
                    action()
                }
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                // Uses the request failure text when one can be resolved, otherwise the generic
                // sync failure string.
                val errorMessage = when (throwable) {
                    else -> requestFailureTextOrNull(throwable)
                        ?.let { it.resolve(this@DeviceAssignmentActivity) }
                        ?: getString(R.string.app_sync_operation_failed)
                }
                handleRuntimeFailure(errorMessage)
                return@launchIsolated
            }
            handleRuntimeSuccess(
                snapshot = snapshot,
                successMessage = successMessage,
                syncEditableFields = syncEditableFields,
                autoDispatchAfterSuccess = autoDispatchAfterSuccess,
                syncRealDataAfterMasterReady = syncRealDataAfterMasterReady
            )
        }
    }

    /**
     * Order matters. The snapshot is applied first, which clears the busy flag and updates push.
     * Then the baseline is refreshed. Last comes either routing or the real data sync.
     */
    private suspend fun handleRuntimeSuccess(
        snapshot: SyncRuntimeSnapshot,
        successMessage: String,
        syncEditableFields: Boolean,
        autoDispatchAfterSuccess: Boolean,
        syncRealDataAfterMasterReady: Boolean
    ) {
        applyRuntimeSnapshot(
            snapshot = snapshot,
            syncEditableFields = syncEditableFields,
            statusOverride = successMessage
        )
        val localConfig = snapshot.localConfig
        val isHost = snapshot.roleDecision?.localProfile?.isHost
        // The baseline moves only when the caller asked for editable fields and the snapshot has a
        // config. Only then does a name change count from the newly saved value.
        if (syncEditableFields && localConfig != null) {
            loadedEditableConfig = localConfig
            saveDisplayNameOnExitAllowed = true
        }
        if (autoDispatchAfterSuccess) {
            CoreLogger.i(
                TAG,
                "runtime action auto dispatch deviceType=${localConfig?.deviceType}, isHost=$isHost"
            )
            // The boolean result is not checked here. dispatchToConfiguredHome logs a failed route
            // and leaves the page open.
            dispatchToConfiguredHome(localConfig?.deviceType)
        } else {
            CoreLogger.i(
                TAG,
                "runtime action finished without auto dispatch, syncRealDataAfterMasterReady=$syncRealDataAfterMasterReady"
            )
            if (syncRealDataAfterMasterReady) {
                startRealDataSyncIfBackendAllowed(snapshot)
            }
        }
    }

    /**
     * Clears the busy flag and puts the message both in the status line and in a toast.
     */
    private fun handleRuntimeFailure(errorMessage: String) {
        CoreLogger.w(TAG, "runtime action failed: $errorMessage")
        uiState = uiState.copy(
            isOperating = false,
            syncStatusText = errorMessage
        )
        showToast(errorMessage)
    }

    /**
     * Polls every RUNTIME_SNAPSHOT_REFRESH_INTERVAL_MILLIS. A tick is skipped while an action
     * runs, when no config has been saved, or when the fetch fails.
     */
    private fun startRuntimeSnapshotAutoRefresh() {
        if (runtimeRefreshJob?.isActive == true) {
            return
        }
        runtimeRefreshJob = lifecycleScope.launchIsolated {
            while (isActive) {
                delay(RUNTIME_SNAPSHOT_REFRESH_INTERVAL_MILLIS)
                if (uiState.isOperating) {
                    continue
                }
                // Checked on every tick, so polling starts by itself once an apply has saved a
                // config.
                val store = SyncLocalConfigStore(this@DeviceAssignmentActivity)
                if (!store.hasSavedConfig()) {
                    continue
                }
                val snapshot = runCatching {
                    withContext(Dispatchers.IO) {
                        refreshRuntimeSnapshot()
                    }
                }.onFailure { throwable ->
                    if (throwable is CancellationException) {
                        throw throwable
                    }
                    CoreLogger.w(TAG, "auto refresh runtime snapshot failed: ${throwable.message}")
                }.getOrNull() ?: continue
                // Checked again after the IO fetch, because an action may have started meanwhile.
                // Its result must not be overwritten by this older snapshot.
                if (uiState.isOperating) {
                    continue
                }

                // The form is never merged here, so polling cannot overwrite what the user is
                // typing. The status comes from the role decision instead of an override.
                applyRuntimeSnapshot(
                    snapshot = snapshot,
                    syncEditableFields = false,
                    statusOverride = null
                )
            }
        }
    }

    /**
     * Builds the whole peer and role view from one snapshot. It also clears the busy flag and
     * updates server push on every call, from actions and from the poll loop alike.
     */
    private fun applyRuntimeSnapshot(
        snapshot: SyncRuntimeSnapshot,
        syncEditableFields: Boolean,
        statusOverride: String?
    ) {
        val localConfig = snapshot.localConfig
        val roleDecision = snapshot.roleDecision
        val localProfile = roleDecision?.localProfile
        val nextState = if (syncEditableFields && localConfig != null) {
            uiState.mergeEditableConfig(
                config = localConfig
            )
        } else {
            uiState
        }
        CoreLogger.i(
            TAG,
            "apply runtime snapshot sn=${localConfig?.sn}, type=${localConfig?.deviceType}, isHost=${localProfile?.isHost}, ready=${roleDecision?.ready}, reason=${roleDecision?.reason}, peers=${snapshot.peers.size}, statusOverride=$statusOverride"
        )
        // Takes the first known SN: the role decision's local profile, then the saved config, then
        // the previously shown value.
        val activeSn = localProfile?.sn ?: localConfig?.sn ?: nextState.activeSn
        // Promotion eligibility falls back to the entered SN when no active SN is known yet.
        val resolvedSn = activeSn.ifBlank { nextState.sn.trim() }
        // Follows the same order as the SN. The form's type is used only when neither the profile
        // nor the config gives one.
        val deviceType = localProfile?.deviceType ?: localConfig?.deviceType ?: nextState.deviceType
        // Promotion needs both a known SN and a master-capable type. For example, a blank active
        // SN with a blank entered SN disables it.
        val supportsPromotion = resolvedSn.isNotBlank() && deviceType.canServeAsMaster()
        // Uses this device when it is the host, else the first peer flagged as host, else the "not
        // found" text. The format is "name (sn)".
        val configuredMasterSummary = localProfile?.takeIf { it.isHost == true }?.let { master ->
            "${master.displayName} (${master.sn})"
        } ?: snapshot.peers.firstOrNull { it.profile.isHost == true }?.let { peer ->
            "${peer.profile.displayName} (${peer.profile.sn})"
        } ?: getString(R.string.app_host_not_currently_found)
        // An explicit success message wins. Otherwise the status is "link ready" when the decision
        // is ready, "saved, waiting" when a config exists, and the activate prompt when neither
        // holds.
        val resolvedStatus = statusOverride ?: when {
            roleDecision?.ready == true -> getString(R.string.app_sync_link_is_ready)
            localConfig != null -> getString(R.string.app_configuration_saved_waiting_for_sync_link_to_be_ready)
            else -> getString(R.string.app_please_activate_the_device_first_and_then_scan_for_lan)
        }
        uiState = nextState.copy(
            isOperating = false,
            peerDiscoveryReady = true,
            activeSn = activeSn,
            lanAddress = snapshot.lanAddress,
            localRoleText = localProfile?.isHost.toDisplayText(this),
            currentMasterText = configuredMasterSummary,
            decisionReasonText = roleDecision?.reason.toDisplayText(this),
            syncStatusText = resolvedStatus,
            isReady = roleDecision?.ready == true,
            canSetLocalMaster = supportsPromotion,
            peerItems = snapshot.peers.map { peer ->
                peer.toPeerUiState(
                    context = this,
                    localSn = activeSn,
                    localIsPos = nextState.deviceType == SyncDeviceType.POS
                )
            }
        )
        // Runs after every snapshot, so push is stopped again on each poll until a binding in this
        // activity succeeds.
        syncServerPushByBinding()
    }

    private fun syncServerPushByBinding() {
        if (!dataInitAllowedAfterBinding) {
            CoreLogger.i(
                TAG,
                "stop server push because device binding is not confirmed"
            )
            RealDataMqttRefreshService.stop(this)
            return
        }
        CoreLogger.i(TAG, "reconcile server push because device binding is confirmed")
        RealDataMqttRefreshService.reconcile(this)
    }

    /**
     * Starts only after a confirmed binding, with a config present, and only on the host or an
     * AD_DISPLAY device. Example: a non-host WAITER is skipped, while a non-host AD_DISPLAY starts
     * the sync.
     */
    private fun startRealDataSyncIfBackendAllowed(snapshot: SyncRuntimeSnapshot) {
        val config = snapshot.localConfig
        val isHost = snapshot.roleDecision?.localProfile?.isHost
        if (!dataInitAllowedAfterBinding) {
            CoreLogger.i(
                TAG,
                "skip real data sync after device action because binding is not confirmed sn=${config?.sn}, isHost=$isHost, ready=${snapshot.roleDecision?.ready}"
            )
            return
        }
        if (config == null || (isHost != true && config.deviceType != SyncDeviceType.AD_DISPLAY)) {
            CoreLogger.i(
                TAG,
                "skip real data sync after device action sn=${config?.sn}, isHost=$isHost, ready=${snapshot.roleDecision?.ready}"
            )
            return
        }
        CoreLogger.i(
            TAG,
            "start real data sync after device action sn=${config.sn}, type=${config.deviceType}, ready=${snapshot.roleDecision?.ready}"
        )
        val scheduled = RealDataSyncService.start(
            context = this,
            trigger = "device_assignment"
        )
        // A rejected start is only logged. The page has already shown success and stays open.
        if (!scheduled) {
            val triggerMessage = "设备分配后主数据任务未被系统接收 sn=${config.sn}"
            CoreLogger.e(TAG, triggerMessage)
        }
    }

    /**
     * Validates the name first, then the broadcast port, and stops at the first error with a
     * toast. A TCP port that is blank, not a number or outside 1..65535 (for example "70000")
     * falls back to DEFAULT_LAN_TCP_PORT without a message.
     */
    private fun buildLocalConfigOrNull(): SyncLocalDeviceConfig? {
        val deviceSn = DeviceIdentifierUtils.getDeviceSn(this)
        val displayName = uiState.displayName.trim()
        if (displayName.isBlank()) {
            showToast(getString(R.string.app_please_enter_device_name))
            return null
        }
        val lanBroadcastPort = uiState.lanBroadcastPort.toIntOrNull()
        val lanTcpPort = uiState.lanTcpPort.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_LAN_TCP_PORT
        // The broadcast port has no fallback. For example, "0" or "abc" blocks the action.
        if (lanBroadcastPort == null || lanBroadcastPort !in 1..65535) {
            showToast(getString(R.string.app_please_enter_a_valid_broadcast_port))
            return null
        }
        return SyncLocalDeviceConfig(
            sn = deviceSn,
            displayName = displayName,
            channelType = SyncChannelType.LAN,
            deviceType = uiState.deviceType,
            lanBroadcastPort = lanBroadcastPort,
            lanTcpPort = lanTcpPort
        )
    }

    /**
     * Maps each device type to its home route. It finishes the page only when the router reports
     * STARTED. A null type returns false without routing.
     */
    private fun dispatchToConfiguredHome(deviceType: SyncDeviceType?): Boolean {
        val targetDeviceType = deviceType ?: run {
            return false
        }
        CoreLogger.perf(
            "PageTrace",
            "activation_route_call source=DeviceAssignment destination=$targetDeviceType"
        )
        val result = when (targetDeviceType) {
            // POS and WAITER go to the login page with a flag that keeps the user there.
            SyncDeviceType.POS,
            SyncDeviceType.WAITER -> {
                // 设备注册完成后先停留在登录入口。
                JumpCenter.dispatch(
                    context = this@DeviceAssignmentActivity,
                    uri = RouterConfig.loginActivityUri(),
                    bundle = Bundle().apply {
                        putBoolean(
                            "com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN",
                            true
                        )
                    }
                )
            }

            SyncDeviceType.SELF_ORDER -> {
                JumpCenter.dispatch(
                    context = this@DeviceAssignmentActivity,
                    uri = RouterConfig.selfOrderChooseActivityUri()
                )
            }

            SyncDeviceType.SUB_DEVICE -> {
                JumpCenter.dispatch(
                    context = this@DeviceAssignmentActivity,
                    uri = RouterConfig.kdsMainActivityUri()
                )
            }

            SyncDeviceType.AD_DISPLAY -> {
                JumpCenter.dispatch(
                    context = this@DeviceAssignmentActivity,
                    uri = RouterConfig.adMainActivityUri()
                )
            }

            // The dining queue terminal gets the post-login destination flag.
            SyncDeviceType.DINING_QUEUE -> {
                JumpCenter.dispatch(
                    context = this@DeviceAssignmentActivity,
                    uri = RouterConfig.diningQueueTerminalActivityUri(),
                    bundle = Bundle().apply {
                        putBoolean(
                            "com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION",
                            true
                        )
                    }
                )
            }

        }
        // Any result other than STARTED leaves this page open and is only logged as a warning.
        if (result == JumpDispatchResult.STARTED) {
            finish()
            return true
        }

        CoreLogger.w(
            TAG,
            "device assignment route failed type=$targetDeviceType result=$result"
        )
        return false
    }

    private fun showToast(message: String) {
        Toaster.show(message)
    }

    companion object {
        private const val TAG = "DeviceAssignmentActivity"
        private const val DISCOVERY_TRACE_TAG = "DeviceDiscoveryTrace"
        /**
         * Used whenever the TCP port field holds no valid port.
         */
        private const val DEFAULT_LAN_TCP_PORT = 18962
        /**
         * Pause between runtime snapshot polls, in milliseconds.
         */
        private const val RUNTIME_SNAPSHOT_REFRESH_INTERVAL_MILLIS = 3_000L
    }
}
