package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingActivity : BasePosActivity() {
    /**
     * A snapshot state map, so writing an entry recomposes readers of the per-part load state.
     */
    private val localContentStates = mutableStateMapOf<SettingLocalSnapshotPart, SettingContentLoadState>()
    private val businessDataResetAccessController = BusinessDataResetAccessController()

    /**
     * Collects the store states, keeps the printer, shop flow and section data in sync,
     * and builds the setting screen UI state.
     */
    @Composable
    private fun rememberScreenUiState(): SettingScreenUiState {
        val context = LocalContext.current
        val fontScaleLevel by AppFontScaleStore.level.collectAsStateWithLifecycle()
        val cardBackgroundLevel by AppCardBackgroundStore.level.collectAsStateWithLifecycle()
        val screenLockEnabled by AppScreenLockStore.enabled.collectAsStateWithLifecycle()
        val customerDisplayCapabilityState by CustomerDisplayManager.capabilityState.collectAsStateWithLifecycle()
        val pendingReportTasks by OrderReportQueue.pendingTasks.collectAsStateWithLifecycle()
        val localHostAvailable by OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
        // Null while the local host state is still unknown, so this holds three states rather than
        // two.
        val backendDeviceOffline = localHostAvailable?.not()
        val shopFlowRevision by ShopOrderFlowSettingsStore.revisionState.collectAsStateWithLifecycle()
        val printerConfigSnapshot by PrinterConfigSnapshots.state.collectAsStateWithLifecycle()
        // Keyed on the snapshot so that every new printer config emission is checked and applied
        // here.
        CoreLaunchedEffect(printerConfigSnapshot) {
            val snapshot = printerConfigSnapshot ?: return@CoreLaunchedEffect
            // A snapshot captured under a different shop scope is dropped, so a list left over
            // from a previous shop is never shown. With no current scope the token is null and
            // never matches, so nothing is applied.
            if (snapshot.token != ShopDataScope.captureTokenOrNull()) {
                return@CoreLaunchedEffect
            }
            setPrinterDevices(snapshot.devices)
            setPrinterContentReady(true)
            setPrinterLoadErrorMessage(null)
            // The cache is written after the screen state so it holds the same device list,
            // together with the runtime statuses known at this point.
            SettingPrinterRuntimeCache.update(
                devices = snapshot.devices,
                runtimeStatuses = getPrinterRuntimeStatuses(),
                shopId = snapshot.token.shopId
            )
        }
        // Reloads whenever the host's online state flips or the shop flow settings revision
        // changes.
        CoreLaunchedEffect(backendDeviceOffline, shopFlowRevision) {
            // Cleared first so the previous settings are not reported as ready while the reload
            // runs.
            setShopFlowSettingsReady(false)
            // Without a shop scope there is nothing to load
            val token = try {
                ShopDataScope.captureToken()
            } catch (throwable: Throwable) {
                // Cancellation is rethrown so a key change or leaving composition stops the effect
                // instead of being read as a missing shop scope.
                if (throwable is CancellationException) {
                    throw throwable
                }
                null
            } ?: return@CoreLaunchedEffect
            val result = try {
                // Loading runs on the IO dispatcher to keep disk work off the main thread.
                val cached = withContext(Dispatchers.IO) {
                    loadOrderFlowSettings(token)
                }
                // Checked after the load. If the shop scope changed meanwhile and this throws, the
                // result is handled as a failure and nothing is applied.
                ShopDataScope.requireUnchanged(token)
                Result.success(cached)
            } catch (throwable: Throwable) {
                // Rethrown for the same reason as above, so cancellation is not logged as a load
                // failure.
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
            // On failure the ready flag stays false from the reset above, and the BUSINESS_FLOW
            // entry is left as it was.
            result.onSuccess { cached ->
                setOrderFlowSettings(cached)
                setShopFlowSettingsReady(true)
                localContentStates[SettingLocalSnapshotPart.BUSINESS_FLOW] = SettingContentLoadState(
                    contentReady = true,
                    loadFailed = false
                )
            }.onFailure { throwable ->
                CoreLogger.e("TableClearSettings", "门店配置读取失败 shopId=${token.shopId}", throwable)
            }
        }
        val supportsLabelPrinterSettings = supportsLabelPrinterSettings(
            deviceType = getGeneralSystemSummary().deviceType,
            deviceTypeResolved = getGeneralSystemSummary().deviceTypeResolved
        )
        val supportsPrinterSettings = supportsPrinterSettings(
            deviceType = getGeneralSystemSummary().deviceType,
            deviceTypeResolved = getGeneralSystemSummary().deviceTypeResolved
        )
        val printerDevices = getPrinterDevices()
        val printerRuntimeStatuses = getPrinterRuntimeStatuses()
        val printerContentReady = getPrinterContentReady()
        val printerLoadErrorMessage = getPrinterLoadErrorMessage()
        // Rebuilt only when one of these inputs changes, not on every recomposition.
        val printerMetrics = remember(
            printerDevices,
            printerRuntimeStatuses,
            printerContentReady,
            printerLoadErrorMessage,
            supportsLabelPrinterSettings
        ) {
            SettingPrinterUiStateFactory.build(
                context = this@SettingActivity,
                devices = printerDevices,
                supportsLabelPrinterSettings = supportsLabelPrinterSettings,
                runtimeStatuses = printerRuntimeStatuses,
                contentReady = printerContentReady,
                loadErrorMessage = printerLoadErrorMessage
            )
        }
        val posStaffSession by PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
        // Login only counts if it was established in this process and belongs to the current shop.
        // A null session passes only when the current shop id is also null.
        val hasLocalLoginEstablished = PosStaffSession.isLoginEstablishedInCurrentProcess() &&
            posStaffSession?.shopId == ShopDataScope.currentShopIdOrNull()
        val cashReserveAmount = getCashReserveAmount()
        val cashDrawerUiState = remember(
            cashReserveAmount,
            hasLocalLoginEstablished
        ) {
            SettingCashDrawerUiStateFactory.build(
                context = this@SettingActivity,
                reserveAmount = cashReserveAmount,
                hasLocalLoginEstablished = hasLocalLoginEstablished
            )
        }
        val pendingReportCount = pendingReportTasks.size

        // KDS access needs a resolved device type that is exactly KDS. An unresolved type always
        // denies it.
        val kdsAccessAllowed = getGeneralSystemSummary().deviceTypeResolved &&
            getGeneralSystemSummary().deviceType == BackendDeviceType.KDS
        val cashDrawerAndCustomerDisplayVisible =
            supportsCashDrawerAndCustomerDisplaySettings(
                deviceType = getGeneralSystemSummary().deviceType,
                deviceTypeResolved = getGeneralSystemSummary().deviceTypeResolved,
                fixedDevicePurpose = getFixedDevicePurpose()
            )
        // Stays hidden until capability detection has completed and reported the display as
        // available.
        val customerDisplayVisible = cashDrawerAndCustomerDisplayVisible &&
            customerDisplayCapabilityState.detectionCompleted &&
            customerDisplayCapabilityState.available
        // Both flags are false while the host state is unknown, not only when the host is down.
        val localHostEnabled = localHostAvailable == true
        val backendDeviceOnline = backendDeviceOffline == false
        val resetActionVisible = businessDataResetAccessController.shouldShowResetAction(
            backendDeviceOffline = backendDeviceOnline,
            hasUnlocked = getBusinessDataResetReleaseUnlocked()
        )
        val resetUnlockVisible = businessDataResetAccessController.shouldAcceptUnlockTap(
            backendDeviceOffline = backendDeviceOnline,
            hasUnlocked = getBusinessDataResetReleaseUnlocked()
        )

        // Only the section shown in this composition falls back here. The stored selection is
        // kept, so a section gated off by an unresolved device type comes back once support is
        // confirmed.
        val section = when (getSelectedSection()) {
            SettingSection.PRINTER -> if (supportsPrinterSettings) getSelectedSection() else SettingSection.GENERAL
            SettingSection.KDS -> if (kdsAccessAllowed) getSelectedSection() else SettingSection.GENERAL
            SettingSection.CASH_DRAWER -> if (cashDrawerAndCustomerDisplayVisible) getSelectedSection() else SettingSection.GENERAL
            SettingSection.CUSTOMER_DISPLAY -> if (customerDisplayVisible) getSelectedSection() else SettingSection.GENERAL
            else -> getSelectedSection()
        }
        // Falls back to the general section once the selected one is no longer available
        CoreLaunchedEffect(
            getGeneralSystemSummary().deviceTypeResolved,
            getGeneralSystemSummary().deviceType,
            customerDisplayCapabilityState.detectionCompleted,
            customerDisplayCapabilityState.available
        ) {
            // Each check requires a resolved device type, so an unknown type never clears the
            // stored selection.
            val printerSectionHidden = getGeneralSystemSummary().deviceTypeResolved &&
                getSelectedSection() == SettingSection.PRINTER &&
                !supportsPrinterSettings
            val kdsSectionHidden = getGeneralSystemSummary().deviceTypeResolved &&
                getSelectedSection() == SettingSection.KDS &&
                !kdsAccessAllowed
            val cashDrawerSectionHidden = getGeneralSystemSummary().deviceTypeResolved &&
                (getSelectedSection() == SettingSection.CASH_DRAWER ||
                    getSelectedSection() == SettingSection.CUSTOMER_DISPLAY) &&
                !cashDrawerAndCustomerDisplayVisible
            // Cleared only after detection has completed and reported no display. An unfinished
            // detection keeps the choice.
            val customerDisplaySectionHidden = getSelectedSection() == SettingSection.CUSTOMER_DISPLAY &&
                customerDisplayCapabilityState.detectionCompleted &&
                !customerDisplayCapabilityState.available
            if (printerSectionHidden || kdsSectionHidden || cashDrawerSectionHidden || customerDisplaySectionHidden) {
                setSelectedSection(SettingSection.GENERAL)
            }
            // An open printer dialog is closed once its output type can no longer be managed on
            // this device.
            val currentPrinterDialogUiState = getPrinterDialogUiState()
            if (currentPrinterDialogUiState != null && !canManagePrinter(currentPrinterDialogUiState.outputType)) {
                setPrinterDialogUiState(null)
            }
            // Closed only for a resolved, known device type without background support. An
            // unresolved or null type keeps the dialog open.
            if (getGeneralSystemSummary().deviceTypeResolved && getGeneralSystemSummary().deviceType != null && !getGeneralSystemSummary().supportsBackgroundSettings) {
                setBackgroundImageDialogVisible(false)
            }
        }
        // Pushes the effective section, including any fallback, whenever it changes.
        CoreLaunchedEffect(section) {
            syncSelectedSection(section, appContext = this@SettingActivity)
        }

        val generalSystemSummary = getGeneralSystemSummary()
        val aboutDeviceInfo = getAboutDeviceInfo()
        val kdsTimeoutSettings = getKdsTimeoutSettings()
        val kdsStationSettings = getKdsStationSettings()
        val selectedOrderSourceOptions = getSelectedOrderSourceOptions()
        val tableDisplayAreaSettings = getTableDisplayAreaSettings()
        val tableDisplayAreaSummary = getTableDisplayAreaSummary()
        val orderVoicePromptEnabled = getOrderVoicePromptEnabled()
        val orderFlowSettings = getOrderFlowSettings()
        val shopFlowSettingsReady = getShopFlowSettingsReady()
        val customerDisplayMode = getCustomerDisplayMode()
        val shopDevicePageUiState = getShopDevicePageUiState()

        // Every value read by the builder must also appear in these keys. A value missing from
        // them leaves the screen state stale when that value changes.
        return remember(
            context,
            section,
            fontScaleLevel,
            cardBackgroundLevel,
            generalSystemSummary,
            aboutDeviceInfo,
            kdsTimeoutSettings,
            kdsStationSettings,
            selectedOrderSourceOptions,
            tableDisplayAreaSettings,
            tableDisplayAreaSummary,
            orderVoicePromptEnabled,
            orderFlowSettings,
            shopFlowSettingsReady,
            customerDisplayMode,
            shopDevicePageUiState,
            printerMetrics,
            cashDrawerUiState,
            pendingReportCount,
            screenLockEnabled,
            kdsAccessAllowed,
            cashDrawerAndCustomerDisplayVisible,
            customerDisplayVisible,
            localHostEnabled,
            resetActionVisible,
            resetUnlockVisible,
            localHostAvailable
        ) {
            buildSettingScreenUiState(
                context = context,
                selectedSection = section,
                fontScaleLevel = fontScaleLevel,
                cardBackgroundLevel = cardBackgroundLevel,
                generalSystemSummary = generalSystemSummary,
                aboutDeviceInfo = aboutDeviceInfo,
                kdsTimeoutSettings = kdsTimeoutSettings,
                kdsStationSettings = kdsStationSettings,
                selectedOrderSourceOptions = selectedOrderSourceOptions,
                tableDisplayAreaSettings = tableDisplayAreaSettings,
                tableDisplayAreaSummary = tableDisplayAreaSummary,
                orderVoicePromptEnabled = orderVoicePromptEnabled,
                orderFlowSettings = orderFlowSettings,
                customerDisplayMode = customerDisplayMode,
                shopDevicePageUiState = shopDevicePageUiState,
                printerMetrics = printerMetrics,
                cashDrawerUiState = cashDrawerUiState,
                pendingReportCount = pendingReportCount,
                screenLockEnabled = screenLockEnabled,
                kdsAccessAllowed = kdsAccessAllowed,
                cashDrawerAndCustomerDisplayVisible = cashDrawerAndCustomerDisplayVisible,
                customerDisplayVisible = customerDisplayVisible,
                backendDeviceLoading = localHostEnabled,
                backendDeviceOffline = resetActionVisible,
                businessResetUnlockVisible = resetUnlockVisible,
                businessResetAvailable = localHostAvailable == true
            )
        }
    }
}
