/*
 * Hosts the settings screen: Compose state fields on the activity feed rememberScreenUiState,
 * whose model PageContent passes to SettingScreen, while OverlayContent shows dialogs keyed off
 * the same fields. Clicks pass through per-action authorized operations or runSettingAuthorized,
 * then a handler sets a dialog flag or launches a lifecycle-scoped job. Content unlocks over two
 * frames, and onResume waits for the first activity frame plus a delay before refreshing the
 * device type and the selected section. Job fields keep a single printer or device list load
 * running at a time, and ShopDataScope tokens captured before async work tie results to one shop.
 */
package com.selvero.xyxpos.setting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.reset.BusinessDataResetScope
import com.selvero.xyxpos.core.data.shop.LocalShopRepository
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.bean.StoreConfigurationSyncUiState
import kotlinx.coroutines.Job
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeProgressContent
import com.selvero.xyxpos.setting.bean.SettingCashDrawerInitialAmountTarget
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import java.math.BigDecimal
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.Text
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.corebase.R
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.dms.showDmsEntryInSettings
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshots
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback2By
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
import kotlinx.coroutines.launch
import android.provider.Settings
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationStep
import kotlinx.coroutines.delay
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.network.env.CoreHttpEnvConfigDialogLauncher
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.screenlock.AppScreenLockBridge
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.bean.localSnapshotParts
import android.content.Intent
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.core.data.shop.TableClearSettingsCoordinatorRegistry
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsSystemWorkRegistry
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.authorization.openCashDrawer
import com.selvero.xyxpos.core.update.CoreAppUpdateManager
import com.selvero.xyxpos.core.ui.widght.isValidIpv4Address
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.hjq.toast.Toaster
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.data.order.OrderReportPendingTask
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.print.repository.PrinterConfigSnapshot

private const val TAG = "SettingActivity"

private const val TAG_REFRESH_TRACE = "RefreshTrace"

private const val TAG_PAGE_TRACE = "PageTrace"

private const val SETTING_REFRESH_AFTER_FIRST_FRAME_MILLIS = 200L

/**
 * Longest gap, in milliseconds, that still links two taps on the About SN row; handleAboutSnTap
 * treats any interval from 0 to this value inclusive as consecutive and restarts the count at 1
 * for anything outside that range.
 */
private const val ABOUT_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS = 1_000L

/**
 * Count of linked taps at which handleAboutSnTap opens the system settings; reaching it also
 * zeroes both the counter and the last tap time, so the next tap begins a fresh sequence rather
 * than continuing at six.
 */
private const val ABOUT_SN_REQUIRED_TAP_COUNT = 5

/**
 * Every field declared by mutableStateOf or mutableStateMapOf is Compose snapshot state, so writes
 * from coroutines on lifecycleScope recompose PageContent and OverlayContent. Plain var fields,
 * such as the Job handles, savingTableClearSettings, printerOperationRunning and the SN tap
 * counters, are ordinary fields read only by the methods that guard on them and do not trigger
 * recomposition.
 */
class SettingActivity : BasePosActivity() {
    override val allowsMasterRecovery: Boolean = true

    /**
     * The section the user asked for. PageContent and rememberScreenUiState may display GENERAL
     * instead while this section is gated off, without writing here; besides onCreate, only
     * selectSection, the gating effect in rememberScreenUiState and refreshNavigationDeviceType
     * assign it, the latter two only to fall back to GENERAL.
     */
    private var selectedSection by mutableStateOf(SettingSection.GENERAL)
    /**
     * Device type and its resolved flag decide section gating, printer permissions, the
     * authorization properties and the top bar avatar. The type starts unresolved;
     * refreshNavigationDeviceType reads it on IO and sets deviceTypeResolved to true, and the
     * device name dialog writes the saved name back into this copy.
     */
    internal var generalSystemSummary by mutableStateOf(SettingGeneralSystemSummaryUiState())
    internal var aboutDeviceInfo by mutableStateOf(SettingAboutDeviceInfoUiState())
    /**
     * saveKdsTimeoutSettings replaces this after the store accepts a save; a rejected save leaves
     * it as it was.
     */
    internal var kdsTimeoutSettings by mutableStateOf(KdsTimeoutSettings())
    /**
     * saveKdsStationSettings stores the normalized copy here before writing it, so dialogs opened
     * afterwards start from normalized values, for example with no bound stall ids in ALL mode.
     */
    internal var kdsStationSettings by mutableStateOf(KdsStationSettings())
    /**
     * saveCustomerDisplayMode assigns the new mode before any IO starts, so the screen reflects
     * the choice while the save and display refresh are still running.
     */
    internal var customerDisplayMode by
        mutableStateOf(CustomerDisplayContentMode.COMBINED_CONTENT)

    /**
     * saveBusinessPreferences cancels this job before launching a new one, so rapid taps leave
     * only the newest preference write pending; an earlier write that already finished is not
     * undone.
     */
    private var businessPreferencesSaveJob: Job? = null
    /**
     * One authorized operation per dialog-backed action. Each begin call in PageContent and the
     * CoreAuthorizedOperationContent wrapper in OverlayContent must use the same object, so the
     * dialog is tied to the operation that opened it, even where several share a permission code
     * such as pos_settings_kds or pos_settings_printer.
     */
    private val deviceNameAuthorization = authorizedActions.newOperation("pos_settings_business")
    private val tableAreaAuthorization = authorizedActions.newOperation("pos_settings_business")
    private val addPrinterAuthorization = authorizedActions.newOperation("pos_settings_printer")
    private val editPrinterAuthorization = authorizedActions.newOperation("pos_settings_printer")
    private val kdsTimeoutAuthorization = authorizedActions.newOperation("pos_settings_kds")
    private val kdsWorkAuthorization = authorizedActions.newOperation("pos_settings_kds")
    private val kdsStallAuthorization = authorizedActions.newOperation("pos_settings_kds")
    private val kdsTextAuthorization = authorizedActions.newOperation("pos_settings_kds")
    private var languageDialogVisible by mutableStateOf(false)
    private var storeConfigurationSyncVisible by mutableStateOf(false)
    internal var storeConfigurationSyncState by
        mutableStateOf(StoreConfigurationSyncUiState())
    /**
     * Retries requested while a sync job is active. startStoreConfigurationSync drains this set
     * into its next round and clears it, and clears it outright when the sync source changes;
     * being a linked set, repeat requests for one task collapse and rounds keep request order.
     */
    internal val storeConfigurationSyncRetries = linkedSetOf<RealDataSyncTask>()
    /**
     * Checked by syncStoreConfig and retryStoreConfigurationItem: while it is active they reuse it
     * instead of launching a second sync.
     */
    private var storeConfigurationSyncJob: Job? = null
    private var backgroundImageDialogVisible by mutableStateOf(false)
    private var kdsTimeoutDialogVisible by mutableStateOf(false)
    private var kdsWorkResponsibilityDialogVisible by mutableStateOf(false)
    private var kdsStallBindingDialogVisible by mutableStateOf(false)
    /**
     * Stall choices for the binding dialog. loadKdsStalls fills it with entries whose id is
     * positive and whose name is not blank, just before opening the dialog.
     */
    private var kdsStalls by mutableStateOf<List<ShopStallEntity>>(emptyList())
    /**
     * The KDS text dialog is open while this is non-null; the action chooses the dialog's title,
     * starting value and placeholder, and the submit callback receives it again to pick the field
     * to change.
     */
    private var kdsTextEditAction by mutableStateOf<SettingRowAction?>(null)
    private var tableDisplayAreaDialogVisible by mutableStateOf(false)
    /**
     * Either ORDER_SOURCE_ALL alone or a set of specific sources. toggleOrderSourceOption drops
     * ALL when a specific source is picked and puts it back when the last specific source is
     * removed.
     */
    internal var selectedOrderSourceOptions by
        mutableStateOf(setOf(SettingOptionKey.ORDER_SOURCE_ALL))
    internal var tableDisplayAreaSettings by mutableStateOf(TableDisplayAreaSettings())
    internal var tableDisplayAreaSummary by mutableStateOf("")
    /**
     * Flipped by the voice prompt row through saveBusinessPreferences, which writes it together
     * with the current order source selection.
     */
    internal var orderVoicePromptEnabled by mutableStateOf(true)
    internal var orderFlowSettings by mutableStateOf(ShopOrderFlowSettings())
    /**
     * Set false at the start of every order flow read and true only when a read succeeds;
     * saveOrderFlowSettings refuses to run while it is false, so no save starts before settings
     * for the current shop have been read.
     */
    internal var shopFlowSettingsReady by mutableStateOf(value = false)
    /**
     * Guards against a second order flow save while one is running. It is a plain field, not
     * Compose state, and is reset in the save job's finally block whatever the outcome.
     */
    private var savingTableClearSettings = false
    /**
     * Printer devices and runtime statuses cached by SettingPrinterRuntimeCache on an earlier
     * load, read once when the activity is constructed. With a cache the printer section starts
     * ready and filled; without one printerContentReady starts false and the lists empty until
     * loadPrinterConfigs or a pushed snapshot arrives.
     */
    private val initialPrinterSnapshot = SettingPrinterRuntimeCache.peek()
    private var printerDevices by mutableStateOf(initialPrinterSnapshot?.devices.orEmpty())
    private var printerRuntimeStatuses by mutableStateOf(
        initialPrinterSnapshot?.runtimeStatuses.orEmpty()
    )
    private var printerContentReady by mutableStateOf(initialPrinterSnapshot != null)
    /**
     * Error text for the printer section; a successful load or pushed snapshot clears it, and a
     * failed or out-of-scope load sets it while still marking content ready so the error is
     * displayed.
     */
    private var printerLoadErrorMessage: String? by mutableStateOf(null)
    /**
     * Passed to SettingCashDrawerUiStateFactory as is. A successful save in
     * saveCashDrawerInitialAmount stores the returned amount here, and setCashReserveAmount lets
     * other code in the module set it.
     */
    private var cashReserveAmount: BigDecimal? by mutableStateOf(null)
    /**
     * Shift record loaded by requestCashDrawerInitialAmountEdit. The edit dialog renders only
     * while this is non-null and the visibility flag is set, and its initial amount is taken from
     * here.
     */
    private var cashInitialAmountTarget: SettingCashDrawerInitialAmountTarget? by mutableStateOf(null)
    private val cashInitialAmountAuthorization =
        authorizedActions.newOperation("pos_settings_editCashReserve")
    private var cashInitialAmountEditDialogVisible by mutableStateOf(false)
    /**
     * True while a save request is in flight. It blocks dismissing the dialog, a second submit and
     * a new edit request, and is reset in the save job's finally block.
     */
    private var cashInitialAmountSubmitting by mutableStateOf(false)
    /**
     * The printer dialog is open while this is non-null. A null printerId marks a new printer:
     * OverlayContent then wraps the dialog in addPrinterAuthorization, otherwise in
     * editPrinterAuthorization, and deleteCurrentPrinterConfig refuses to act.
     */
    private var printerDialogUiState: PrinterConfigDialogUiState? by mutableStateOf(null)
    private var paymentTerminalDialogUiState: PaymentTerminalInfoDialogUiState? by mutableStateOf(null)
    private var businessDataResetUnlockDialogVisible by mutableStateOf(false)
    private var businessDataResetConfirmDialogVisible by mutableStateOf(false)
    /**
     * Chosen when a reset row is tapped: TABLES for the table data row and ALL for the business
     * data row. The confirm dialog passes it to BusinessDataResetManager and picks the success
     * message from it.
     */
    private var businessDataResetScope by mutableStateOf(BusinessDataResetScope.ALL)
    /**
     * Becomes true when the unlock dialog reports authorization. The access controller reads it to
     * decide whether the reset action is shown and whether online status taps still count toward
     * unlocking.
     */
    private var businessDataResetReleaseUnlocked by mutableStateOf(false)
    private val businessDataResetAccessController = BusinessDataResetAccessController(false)
    private var deviceNameDialogVisible by mutableStateOf(false)
    private var deviceNameDialogTitle by mutableStateOf("")
    /**
     * Seeded from SettingShopDeviceRepository's cached device list when one is available, so the
     * device section can render without waiting; otherwise the page starts with loading set to
     * true.
     */
    internal var shopDevicePageUiState by mutableStateOf(
        SettingShopDeviceRepository.peekDevices()
            ?.let { devices -> SettingShopDevicePageUiState(devices = devices) }
            ?: SettingShopDevicePageUiState(loading = true)
    )
    /**
     * Non-null while the device type switch dialog is open; openDeviceTypeSwitchDialog sets it to
     * the local device snapshot after canSwitchSettingDeviceType accepts it.
     */
    private var shopDeviceTypeSwitchTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    /**
     * While true, FullScreenOverlay covers the page with progress content and swallows back
     * presses. The switch dialog sets it through onSubmittingChanged, and
     * handleShopDeviceTypeSwitched clears it.
     */
    private var deviceTypeSwitchInProgress by mutableStateOf(false)
    /**
     * Handles for cancellable background work. onPause cancels the resume, navigation, local
     * settings and waitlist jobs; onDestroy cancels the device list, stall, printer and navigation
     * jobs. The device list and printer handles also serve as running flags for their loaders.
     */
    private var shopDeviceLoadJob: Job? = null
    private var navigationDeviceTypeRefreshJob: Job? = null
    private var resumeRefreshJob: Job? = null
    private var localSettingsRefreshJob: Job? = null
    private var waitlistRefreshJob: Job? = null
    /**
     * Non-null while the master switch password dialog is open, set either by
     * setShopDeviceAsMaster or by the local master confirmation lookup in OverlayContent.
     */
    private var shopDeviceMasterSwitchTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    /**
     * Read from the launching intent in onCreate. While true, the effect in OverlayContent looks
     * this device up once, then clears this flag and the intent extra before acting on the result.
     */
    private var localMasterConfirmationRequested by mutableStateOf(false)
    /**
     * Fixed in onCreate from the same intent extra and not cleared afterwards, so when the page
     * was opened to confirm this device as master, cancelling or completing the password dialog
     * closes the page instead of reloading the device list.
     */
    private var returnAfterLocalMasterSwitch = false
    /**
     * Non-null while the delete password dialog is open; requestShopDeviceDelete refuses to set it
     * while the list is loading or the device has an unbind pending.
     */
    private var shopDeviceDeleteTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    private var printerLoadJob: Job? = null
    private var kdsStallLoadJob: Job? = null
    /**
     * Shared guard for save, test print and delete from the printer dialog, so at most one of them
     * runs at a time; each sets it before launching and clears it once the IO call's result has
     * been captured.
     */
    private var printerOperationRunning = false
    override var topBarSearchVisible = false
    override var topBarLeadingBackToMenuEnabled = false
    override var autoOpenOrderApprovalDialogEnabled = false

    // 关于页 SN 连续点击检测
    private var aboutSnConsecutiveTapCount = 0
    /**
     * Elapsed-realtime time of the last counted SN tap. It starts at 0 and is reset to 0 after a
     * completed sequence; the counter being 0 is what makes the next tap start at 1.
     */
    private var lastAboutSnTapElapsedMillis = 0L
    /**
     * Load state per local snapshot part. refreshLocalSettingSnapshots marks the selected
     * section's parts as loading, the order flow read marks BUSINESS_FLOW as having a snapshot,
     * and withLocalReadPlaceholder turns these states into reading or failure text. selectSection
     * reads the failed flag to decide whether a repeat tap reloads the section.
     */
    internal val localContentStates =
        mutableStateMapOf<SettingLocalSnapshotPart, SettingContentLoadState>()

    /**
     * Built on first use with no lazy synchronization, so the first access must not happen from
     * two threads at once; loadKdsStalls and getShopRepository are its readers here.
     */
    private val shopRepository by lazy(LazyThreadSafetyMode.NONE) { LocalShopRepository() }

    /**
     * 监听 DeviceIdentifierUtils 的 SN 变更事件，
     * 更新关于页显示的设备 SN，空白时显示 "--"。
     */
    private val deviceSnChangedListener = object :
        DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            val displayValue = newSn.trim().ifBlank { "--" }
            aboutDeviceInfo = aboutDeviceInfo.copy(serialNumber = displayValue)
        }
    }


    @JvmName("writePrinterRuntimeStatuses")
    private fun setPrinterRuntimeStatuses(list: List<PrinterRuntimeStatus>) {
        printerRuntimeStatuses = list
    }

    @JvmName("readPrinterContentReady")
    private fun getPrinterContentReady(): Boolean = printerContentReady
    @JvmName("writePrinterContentReady")
    private fun setPrinterContentReady(value: Boolean) {
        printerContentReady = value
    }

    @JvmName("readPrinterLoadErrorMessage")
    private fun getPrinterLoadErrorMessage(): String? = printerLoadErrorMessage
    @JvmName("writePrinterLoadErrorMessage")
    private fun setPrinterLoadErrorMessage(value: String?) {
        printerLoadErrorMessage = value
    }

    @JvmName("readCashReserveAmount")
    private fun getCashReserveAmount(): BigDecimal? = cashReserveAmount
    @JvmName("writeCashReserveAmount")
    internal fun setCashReserveAmount(value: BigDecimal?) {
        cashReserveAmount = value
    }

    @JvmName("readCashInitialAmountTarget")
    private fun getCashInitialAmountTarget(): SettingCashDrawerInitialAmountTarget? = cashInitialAmountTarget
    @JvmName("writeCashInitialAmountTarget")
    private fun setCashInitialAmountTarget(value: SettingCashDrawerInitialAmountTarget?) {
        cashInitialAmountTarget = value
    }

    @JvmName("readCashInitialAmountEditDialogVisible")
    private fun getCashInitialAmountEditDialogVisible(): Boolean = cashInitialAmountEditDialogVisible
    @JvmName("writeCashInitialAmountEditDialogVisible")
    private fun setCashInitialAmountEditDialogVisible(value: Boolean) {
        cashInitialAmountEditDialogVisible = value
    }

    @JvmName("readCashInitialAmountSubmitting")
    private fun getCashInitialAmountSubmitting(): Boolean = cashInitialAmountSubmitting
    @JvmName("writeCashInitialAmountSubmitting")
    private fun setCashInitialAmountSubmitting(value: Boolean) {
        cashInitialAmountSubmitting = value
    }

    @JvmName("readPrinterDialogUiState")
    private fun getPrinterDialogUiState(): PrinterConfigDialogUiState? = printerDialogUiState
    @JvmName("writePrinterDialogUiState")
    private fun setPrinterDialogUiState(value: PrinterConfigDialogUiState?) {
        printerDialogUiState = value
    }

    @JvmName("readPaymentTerminalDialogUiState")
    private fun getPaymentTerminalDialogUiState(): PaymentTerminalInfoDialogUiState? = paymentTerminalDialogUiState
    @JvmName("writePaymentTerminalDialogUiState")
    private fun setPaymentTerminalDialogUiState(value: PaymentTerminalInfoDialogUiState?) {
        paymentTerminalDialogUiState = value
    }

    @JvmName("readBusinessDataResetUnlockDialogVisible")
    private fun getBusinessDataResetUnlockDialogVisible(): Boolean = businessDataResetUnlockDialogVisible
    @JvmName("writeBusinessDataResetUnlockDialogVisible")
    private fun setBusinessDataResetUnlockDialogVisible(value: Boolean) {
        businessDataResetUnlockDialogVisible = value
    }

    @JvmName("readBusinessDataResetConfirmDialogVisible")
    private fun getBusinessDataResetConfirmDialogVisible(): Boolean = businessDataResetConfirmDialogVisible
    @JvmName("writeBusinessDataResetConfirmDialogVisible")
    private fun setBusinessDataResetConfirmDialogVisible(value: Boolean) {
        businessDataResetConfirmDialogVisible = value
    }

    @JvmName("readBusinessDataResetScope")
    private fun getBusinessDataResetScope(): BusinessDataResetScope = businessDataResetScope
    @JvmName("writeBusinessDataResetScope")
    private fun setBusinessDataResetScope(value: BusinessDataResetScope) {
        businessDataResetScope = value
    }

    @JvmName("readBusinessDataResetReleaseUnlocked")
    private fun getBusinessDataResetReleaseUnlocked(): Boolean = businessDataResetReleaseUnlocked
    @JvmName("writeBusinessDataResetReleaseUnlocked")
    private fun setBusinessDataResetReleaseUnlocked(value: Boolean) {
        businessDataResetReleaseUnlocked = value
    }

    @JvmName("readDeviceNameDialogVisible")
    private fun getDeviceNameDialogVisible(): Boolean = deviceNameDialogVisible
    @JvmName("writeDeviceNameDialogVisible")
    private fun setDeviceNameDialogVisible(value: Boolean) {
        deviceNameDialogVisible = value
    }

    @JvmName("readDeviceNameDialogTitle")
    private fun getDeviceNameDialogTitle(): String = deviceNameDialogTitle
    @JvmName("writeDeviceNameDialogTitle")
    private fun setDeviceNameDialogTitle(value: String) {
        deviceNameDialogTitle = value
    }

    @JvmName("readShopDevicePageUiState")
    internal fun getShopDevicePageUiState(): SettingShopDevicePageUiState = shopDevicePageUiState
    @JvmName("writeShopDevicePageUiState")
    internal fun setShopDevicePageUiState(value: SettingShopDevicePageUiState) {
        shopDevicePageUiState = value
    }

    @JvmName("readShopDeviceTypeSwitchTarget")
    private fun getShopDeviceTypeSwitchTarget(): SettingShopDeviceUiState? = shopDeviceTypeSwitchTarget
    @JvmName("writeShopDeviceTypeSwitchTarget")
    private fun setShopDeviceTypeSwitchTarget(value: SettingShopDeviceUiState?) {
        shopDeviceTypeSwitchTarget = value
    }

    @JvmName("readDeviceTypeSwitchInProgress")
    private fun getDeviceTypeSwitchInProgress(): Boolean = deviceTypeSwitchInProgress
    @JvmName("writeDeviceTypeSwitchInProgress")
    private fun setDeviceTypeSwitchInProgress(value: Boolean) {
        deviceTypeSwitchInProgress = value
    }

    /**
     * Draws only while deviceTypeSwitchInProgress is true; the flag follows the switch dialog's
     * submitting state and is cleared by handleShopDeviceTypeSwitched.
     */
    @Composable
    override fun FullScreenOverlay() {
        if (getDeviceTypeSwitchInProgress()) {
            // Swallow back presses while the device type switch is running.
            BackHandler {}
            CoreDevicePurposeProgressContent()
        }
    }

    @JvmName("readShopDeviceMasterSwitchTarget")
    private fun getShopDeviceMasterSwitchTarget(): SettingShopDeviceUiState? = shopDeviceMasterSwitchTarget
    @JvmName("writeShopDeviceMasterSwitchTarget")
    private fun setShopDeviceMasterSwitchTarget(value: SettingShopDeviceUiState?) {
        shopDeviceMasterSwitchTarget = value
    }

    @JvmName("readLocalMasterConfirmationRequested")
    private fun getLocalMasterConfirmationRequested(): Boolean = localMasterConfirmationRequested
    @JvmName("writeLocalMasterConfirmationRequested")
    private fun setLocalMasterConfirmationRequested(value: Boolean) {
        localMasterConfirmationRequested = value
    }

    @JvmName("readShopDeviceDeleteTarget")
    private fun getShopDeviceDeleteTarget(): SettingShopDeviceUiState? = shopDeviceDeleteTarget
    @JvmName("writeShopDeviceDeleteTarget")
    private fun setShopDeviceDeleteTarget(value: SettingShopDeviceUiState?) {
        shopDeviceDeleteTarget = value
    }

    @JvmName("readShopRepository")
    private fun getShopRepository(): LocalShopRepository = shopRepository

    /**
     * Read from a boolean resource on every call. When true it blocks the background dialog, the
     * device type switch and opening the cash drawer from this page, and it feeds the cash drawer
     * and customer display visibility check.
     */
    private fun getFixedDevicePurpose(): Boolean =
        resources.getBoolean(com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose)

    /**
     * Recomputed on each read from the summary, so it follows the device type once
     * refreshNavigationDeviceType resolves it.
     */
    override val topBarAccountAvatarVisible: Boolean
        get() = generalSystemSummary.deviceType.supportsSettingsAccountAvatar(generalSystemSummary.deviceTypeResolved)

    override fun allowsAuthorizationBeforeLogin(code: String): Boolean =
        settingAllowsAuthorizationBeforeLogin(code)

    override fun usesDeviceSettingsAuthorization(code: String): Boolean =
        com.selvero.xyxpos.core.data.permission.usesDeviceSettingsAuthorization(code)

    /**
     * True only for a resolved CASHIER or SERVER type, as decided by settingUsesStaffSession; an
     * unresolved type gives false.
     */
    override val staffTerminalForAuthorization: Boolean
        get() = settingUsesStaffSession(generalSystemSummary.deviceType, generalSystemSummary.deviceTypeResolved)

    /**
     * Needs a current shop: without one it is false for any device type. With a shop, a resolved
     * KDS, AD, SELF_SERVICE or DINING_QUEUE type gives false, while an unresolved type or any
     * other resolved type gives true. runSettingAuthorized reads it on each click.
     */
    override val requiresStaffAuthorization: Boolean
        get() = settingRequiresStaffAuthorization(
            generalSystemSummary.deviceType,
            generalSystemSummary.deviceTypeResolved,
            ShopDataScope.currentShopIdOrNull() != null,
        )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Restores the background dialog flag saved by onSaveInstanceState; when the device
        // purpose is fixed the dialog stays closed regardless of the saved value.
        backgroundImageDialogVisible =
            !getFixedDevicePurpose() && savedInstanceState?.getBoolean("home_background_dialog") == true
        super.onCreate(savedInstanceState)
        AppScreenLockStore.initialize(this)
        // The section can be requested through a section query parameter on the launching URI;
        // resolveInitialSection matches it against the enum names and falls back to GENERAL.
        val initialSection = intent?.data
            ?.getQueryParameter("section")
        selectedSection = resolveInitialSection(initialSection)
        // The launching intent can ask this page to confirm the local device as master. The same
        // value fills returnAfterLocalMasterSwitch, which keeps it after the request flag is
        // cleared so the page knows to close when the confirmation ends.
        setLocalMasterConfirmationRequested(
            intent?.getBooleanExtra(
                "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER",
                false,
            ) == true
        )
        returnAfterLocalMasterSwitch = getLocalMasterConfirmationRequested()
        // Paired with the removal in onDestroy, so SN changes update the About info only while
        // this activity exists.
        DeviceIdentifierUtils.addDeviceSnChangedListener(deviceSnChangedListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("home_background_dialog", backgroundImageDialogVisible)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // These loads write into this activity's state when they finish, so they are cancelled
        // before the base class tears down.
        shopDeviceLoadJob?.cancel()
        kdsStallLoadJob?.cancel()
        printerLoadJob?.cancel()
        navigationDeviceTypeRefreshJob?.cancel()
        DeviceIdentifierUtils.removeDeviceSnChangedListener(deviceSnChangedListener)
        super.onDestroy()
    }

    // Top bar leading content: a home button and the settings title, laid out in a row.
    @Composable
    override fun TopBarLeadingContent() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosTopBarHomeButton(onClick = { finishToPreviousPage("setting_home") })
            Text(
                text = stringResource(id = R.string.core_base_settings),
                color = Color.White,
                fontSize = ssp(42),
                fontWeight = FontWeight.Bold
            )
        }
    }

    @Composable
    override fun PageContent() {
        val currentContext = LocalContext.current
        // Stage counter advanced by the effect below. At 0 nothing is read; at 1 local reads and
        // the fallback navigation list are enabled; at 2 rememberScreenUiState runs and
        // ContentDrawTrace is told the content is ready.
        val lifecyclePhase = remember { mutableIntStateOf(0) }
        // Remembered on the first composition, so the debug log measures the time from then until
        // stage 2.
        val startedAtElapsedRealtime = remember { SystemClock.elapsedRealtime() }
        val enableLocalRead = lifecyclePhase.intValue >= 1
        val contentReady = lifecyclePhase.intValue >= 2
        ContentDrawTrace(contentReady, "setting", "scope=section_layout section=$selectedSection")
        CoreLaunchedEffect(Unit) {
            // 分帧放开内容：首帧后先显示导航，下一帧再组装详情状态
            withFrameNanos { }
            lifecyclePhase.intValue = 1
            withFrameNanos { }
            lifecyclePhase.intValue = 2
            Log.d("setting", "content ready cost=${SystemClock.elapsedRealtime() - startedAtElapsedRealtime}ms")
        }
        // Before stage 2 there is no screen model, so SettingScreen receives a null state and the
        // navigation comes from the fallback list built below.
        val uiState = if (contentReady) rememberScreenUiState() else null
        // Fallback navigation used until the full model exists: empty at stage 0, and at stage 1 a
        // list with KDS, cash drawer and customer display hidden and the printer entry shown only
        // if the current device type supports printer settings. It is remembered per context and
        // stage, so it is not rebuilt when the device type resolves later.
        val navigationItems = uiState?.navigationItems ?: remember(currentContext, enableLocalRead) {
            if (!enableLocalRead) {
                emptyList()
            } else {
                val printerGroup = generalSystemSummary.deviceType.supportsPrinterSettings(
                    generalSystemSummary.deviceTypeResolved
                )
                visibleSettingNavigationItems(
                    currentContext,
                    showKdsSettings = false,
                    showCashDrawerSettings = false,
                    showCustomerDisplaySettings = false,
                    showPrinterSettings = printerGroup
                )
            }
        }
        // If the stored selection is not among the navigation items, GENERAL is displayed while
        // selectedSection itself is left untouched. For example, a KDS selection before stage 2
        // shows GENERAL because the fallback list hides KDS, and KDS returns once the full model
        // lists it.
        val navigationSection = selectedSection.takeIf { current -> navigationItems.any { it.section == current } }
            ?: SettingSection.GENERAL
        // Wraps the model so the chosen section shows reading or failure text according to
        // localContentStates for its snapshot parts.
        val displayState = uiState?.let { screenState ->
            screenState.withLocalReadPlaceholder(
                section = navigationSection,
                states = localContentStates,
                readingText = getString(R.string.setting_reading_data),
                failureText = getString(R.string.setting_local_settings_load_failed)
            )
        }
        // Clicks reach their handlers through an authorization step, except section selection,
        // refresh and customer display mode changes, which call their handlers directly.
        SettingScreen(
            selectedSection = navigationSection,
            state = displayState,
            onSectionSelected = ::selectSection,
            navigationItems = navigationItems,
            showNavigation = enableLocalRead,
            showDmsEntry = showDmsEntryInSettings(
                generalSystemSummary.deviceType,
                generalSystemSummary.deviceTypeResolved
            ),
            onRowActionClick = { action ->
                val contextSession = if (action == SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT) {
                    // Only the cash drawer initial amount row needs a staff login session. When
                    // none is present the whole click is dropped below, so no authorization prompt
                    // opens, and requestCashDrawerInitialAmountEdit would return without a session
                    // anyway.
                    PosStaffSession.peekCurrentLoginSession()
                } else {
                    null
                }
                if (action != SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT || contextSession != null) {
                    when (action) {
                        // Dialog-backed rows begin their own authorized operation, and the
                        // matching CoreAuthorizedOperationContent in OverlayContent wraps the
                        // dialog they open. The device name and KDS station name rows share
                        // deviceNameAuthorization because both open the same name dialog.
                        SettingRowAction.EDIT_DEVICE_NAME,
                        SettingRowAction.EDIT_KDS_STATION_NAME -> {
                            deviceNameAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        SettingRowAction.SELECT_TABLE_DISPLAY_AREA -> tableAreaAuthorization.begin {
                            handleRowAction(action)
                        }

                        SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT -> {
                            cashInitialAmountAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS -> {
                            kdsTimeoutAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        SettingRowAction.EDIT_KDS_WORK_MODE -> {
                            kdsWorkAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        SettingRowAction.EDIT_KDS_STALL_BINDING -> {
                            kdsStallAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> {
                            kdsTextAuthorization.begin {
                                handleRowAction(action)
                            }
                        }

                        // These two rows run their handlers with no authorization step here;
                        // openCashDrawer hands its own request to authorizedActions, and
                        // openDeviceTypeSwitchDialog applies the device checks.
                        SettingRowAction.OPEN_CASH_DRAWER,
                        SettingRowAction.SWITCH_DEVICE_TYPE -> {
                            handleRowAction(action)
                        }

                        else -> runSettingAuthorized(action.permissionCode) {
                            // Every other row is gated by its own permission code through
                            // runSettingAuthorized, which runs the handler directly when the code
                            // is null or neither staff nor device settings authorization applies.
                            handleRowAction(action)
                        }
                    }
                }
            },
            onOptionClick = { optionKey ->
                runSettingAuthorized(optionKey.permissionCode) {
                    handleOptionClick(optionKey)
                }
            },
            onDeviceGroupActionClick = { group ->
                val permissionCode = when (group.groupKey) {
                    // Receipt and label printer groups require the printer permission through
                    // addPrinterAuthorization; payment terminal groups open their information
                    // dialog with no check.
                    SettingDeviceGroupKey.PRINTER_RECEIPT,
                    SettingDeviceGroupKey.PRINTER_LABEL -> "pos_settings_printer"
                    SettingDeviceGroupKey.PAYMENT_EDC,
                    SettingDeviceGroupKey.PAYMENT_SMART_SCAN -> null
                }
                if (permissionCode != null) {
                    addPrinterAuthorization.begin {
                        handleDeviceGroupActionClick(group)
                    }
                } else {
                    handleDeviceGroupActionClick(group)
                }
            },
            onDeviceCardClick = { device ->
                val permissionCode = if (printerDevices.any { it.id == device.deviceId }) {
                    "pos_settings_printer"
                } else {
                    null
                }
                if (permissionCode != null) {
                    // A card whose id matches a loaded printer is edited under
                    // editPrinterAuthorization; any other card is a payment terminal and its
                    // information dialog opens directly.
                    editPrinterAuthorization.begin {
                        handleDeviceCardClick(device)
                    }
                } else {
                    handleDeviceCardClick(device)
                }
            },
            onDeviceEnabledChange = { device, enabled ->
                runSettingAuthorized("pos_settings_printer") {
                    handlePrinterEnabledChange(device, enabled)
                }
            },
            onRefresh = { loadShopDevicePage() },
            onScreenConfigClick = ::saveCustomerDisplayMode,
            onAutoTableClearEnabledChange = { enabled ->
                runSettingAuthorized("pos_settings_business") {
                    saveAutoTableClearEnabled(enabled)
                }
            },
            onAutoTableClearDelaySelected = { selectedMinutes ->
                runSettingAuthorized("pos_settings_business") {
                    saveAutoTableClearDelay(selectedMinutes)
                }
            }
        )
    }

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
        // Stays null while the local host state is unknown. As a key of the order flow effect,
        // every change re-runs the read; below, an unknown state counts neither as online nor as
        // host enabled.
        val backendDeviceOffline = localHostAvailable?.not()
        val shopFlowRevision by ShopOrderFlowSettingsStore.revisionState.collectAsStateWithLifecycle()
        val printerConfigSnapshot by PrinterConfigSnapshots.state.collectAsStateWithLifecycle()
        // Applies a pushed printer snapshot only when its token equals the current shop scope
        // token, so a snapshot from another shop is ignored. The current runtime statuses are kept
        // and cached together with the new devices.
        CoreLaunchedEffect(printerConfigSnapshot) {
            val snapshot = printerConfigSnapshot ?: return@CoreLaunchedEffect
            if (snapshot.token != ShopDataScope.captureTokenOrNull()) {
                return@CoreLaunchedEffect
            }
            printerDevices = snapshot.devices
            setPrinterContentReady(true)
            setPrinterLoadErrorMessage(null)
            SettingPrinterRuntimeCache.update(
                devices = snapshot.devices,
                runtimeStatuses = printerRuntimeStatuses,
                expectedShopId = snapshot.token.shopId
            )
        }
        // Reloads order flow settings whenever the host state or the store revision changes. The
        // ready flag drops first, so saveOrderFlowSettings refuses to run until this read succeeds
        // for the current shop.
        CoreLaunchedEffect(backendDeviceOffline, shopFlowRevision) {
            shopFlowSettingsReady = false
            // Without a shop scope there is nothing to load
            val token = try {
                ShopDataScope.captureToken()
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                null
            } ?: return@CoreLaunchedEffect
            val result = try {
                // After returning from IO, ShopDataScope.requireUnchanged is called again;
                // anything it throws becomes a failure, so a shop switch during the read leaves
                // the ready flag false.
                val cached = withContext(Dispatchers.IO) {
                    readOrderFlowSettings(token)
                }
                ShopDataScope.requireUnchanged(token)
                Result.success(cached)
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
            // Only a successful read sets the ready flag and records BUSINESS_FLOW as having a
            // snapshot; a failure is logged and leaves ready false and the part state untouched.
            result.onSuccess { cached ->
                orderFlowSettings = cached
                shopFlowSettingsReady = true
                localContentStates[SettingLocalSnapshotPart.BUSINESS_FLOW] = SettingContentLoadState(
                    hasSnapshot = true,
                    failed = false
                )
            }.onFailure { throwable ->
                CoreLogger.e("TableClearSettings", "门店配置读取失败 shopId=${token.shopId}", throwable)
            }
        }
        val supportsLabelPrinterSettings = generalSystemSummary.deviceType.supportsLabelPrinterSettings(
            deviceTypeResolved = generalSystemSummary.deviceTypeResolved
        )
        val supportsPrinterSettings = generalSystemSummary.deviceType.supportsPrinterSettings(
            deviceTypeResolved = generalSystemSummary.deviceTypeResolved
        )
        // Local copies shadow the fields, so the remember keys and the factory call below see one
        // consistent value per composition.
        val printerDevices = printerDevices
        val printerRuntimeStatuses = printerRuntimeStatuses
        val printerContentReady = getPrinterContentReady()
        val printerLoadErrorMessage = getPrinterLoadErrorMessage()
        // The printer section model is rebuilt only when one of these inputs changes; the device
        // type reaches it only through the label printer flag.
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
                showLabelPrinterSettings = supportsLabelPrinterSettings,
                runtimeStatuses = printerRuntimeStatuses,
                contentReady = printerContentReady,
                loadErrorMessage = printerLoadErrorMessage
            )
        }
        val posStaffSession by PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
        // Editing the cash initial amount requires a login made in this process whose shop matches
        // the current shop scope; a session left from another shop does not count.
        val hasLocalLoginEstablished = PosStaffSession.isLoginEstablishedInCurrentProcess() &&
            posStaffSession?.shopId == ShopDataScope.currentShopIdOrNull()
        val cashReserveAmount = getCashReserveAmount()
        // Rebuilt only when the reserve amount or the login check changes.
        val cashDrawerUiState = remember(
            cashReserveAmount,
            hasLocalLoginEstablished
        ) {
            SettingCashDrawerUiStateFactory.build(
                context = this@SettingActivity,
                cashReserveAmount = cashReserveAmount,
                canEditInitialAmount = hasLocalLoginEstablished
            )
        }
        val pendingReportCount = pendingReportTasks.size

        // KDS settings need a resolved type equal to KDS; an unresolved type hides them even on a
        // KDS device.
        val kdsAccessAllowed = generalSystemSummary.deviceTypeResolved &&
            generalSystemSummary.deviceType == BackendDeviceType.KDS
        val cashDrawerAndCustomerDisplayVisible =
            generalSystemSummary.deviceType.supportsCashDrawerAndCustomerDisplaySettings(
                deviceTypeResolved = generalSystemSummary.deviceTypeResolved,
                fixedDevicePurpose = getFixedDevicePurpose()
            )
        // The customer display section needs the cash drawer gate, a finished capability detection
        // and a display reported as available; while detection runs it stays hidden.
        val customerDisplayVisible = cashDrawerAndCustomerDisplayVisible &&
            customerDisplayCapabilityState.detectionCompleted &&
            customerDisplayCapabilityState.available
        val localHostEnabled = localHostAvailable == true
        val backendDeviceOnline = backendDeviceOffline == false
        // The access controller receives backendDeviceOnline as isMaster, which is false both when
        // the local host is unavailable and while its state is unknown.
        val resetActionVisible = businessDataResetAccessController.shouldShowResetAction(
            isMaster = backendDeviceOnline,
            releaseUnlocked = getBusinessDataResetReleaseUnlocked()
        )
        val resetUnlockVisible = businessDataResetAccessController.shouldAcceptUnlockTap(
            isMaster = backendDeviceOnline,
            releaseUnlocked = getBusinessDataResetReleaseUnlocked()
        )

        // Section actually displayed in this composition: each gated section falls back to GENERAL
        // while its gate is closed, without writing selectedSection. Example: KDS selected while
        // the type is unresolved shows GENERAL, then KDS again once the type resolves to KDS.
        val section = when (selectedSection) {
            SettingSection.PRINTER -> if (supportsPrinterSettings) selectedSection else SettingSection.GENERAL
            SettingSection.KDS -> if (kdsAccessAllowed) selectedSection else SettingSection.GENERAL
            SettingSection.CASH_DRAWER -> if (cashDrawerAndCustomerDisplayVisible) selectedSection else SettingSection.GENERAL
            SettingSection.CUSTOMER_DISPLAY -> if (customerDisplayVisible) selectedSection else SettingSection.GENERAL
            else -> selectedSection
        }
        // Falls back to the general section once the selected one is no longer available
        CoreLaunchedEffect(
            generalSystemSummary.deviceTypeResolved,
            generalSystemSummary.deviceType,
            customerDisplayCapabilityState.detectionCompleted,
            customerDisplayCapabilityState.available
        ) {
            // Unlike the display fallback above, these checks overwrite selectedSection, and the
            // device type checks wait until the type is resolved, so an unknown type does not
            // discard the user's choice. The customer display check waits for capability detection
            // instead.
            val printerSectionHidden = generalSystemSummary.deviceTypeResolved &&
                selectedSection == SettingSection.PRINTER &&
                !supportsPrinterSettings
            val kdsSectionHidden = generalSystemSummary.deviceTypeResolved &&
                selectedSection == SettingSection.KDS &&
                !kdsAccessAllowed
            val cashDrawerSectionHidden = generalSystemSummary.deviceTypeResolved &&
                (selectedSection == SettingSection.CASH_DRAWER ||
                    selectedSection == SettingSection.CUSTOMER_DISPLAY) &&
                !cashDrawerAndCustomerDisplayVisible
            val customerDisplaySectionHidden = selectedSection == SettingSection.CUSTOMER_DISPLAY &&
                customerDisplayCapabilityState.detectionCompleted &&
                !customerDisplayCapabilityState.available
            if (printerSectionHidden || kdsSectionHidden || cashDrawerSectionHidden || customerDisplaySectionHidden) {
                selectedSection = SettingSection.GENERAL
            }
            // An open printer dialog whose output type this device can no longer manage is closed.
            val currentPrinterDialogUiState = getPrinterDialogUiState()
            if (currentPrinterDialogUiState != null && !canManagePrinter(currentPrinterDialogUiState.outputType)) {
                setPrinterDialogUiState(null)
            }
            // The background dialog closes once a resolved, known device type reports no
            // background support.
            if (generalSystemSummary.deviceTypeResolved && generalSystemSummary.deviceType != null && !generalSystemSummary.supportsBackgroundSettings) {
                backgroundImageDialogVisible = false
            }
        }
        // Keyed on the displayed section, so it runs on the first build and again whenever gating
        // changes which section is displayed.
        CoreLaunchedEffect(section) {
            syncSelectedSection(section)
        }

        val generalSystemSummary = generalSystemSummary
        val aboutDeviceInfo = aboutDeviceInfo
        val kdsTimeoutSettings = kdsTimeoutSettings
        val kdsStationSettings = kdsStationSettings
        val selectedOrderSourceOptions = selectedOrderSourceOptions
        val tableDisplayAreaSettings = tableDisplayAreaSettings
        val tableDisplayAreaSummary = tableDisplayAreaSummary
        val orderVoicePromptEnabled = orderVoicePromptEnabled
        val orderFlowSettings = orderFlowSettings
        val shopFlowSettingsReady = shopFlowSettingsReady
        val customerDisplayMode = customerDisplayMode
        val shopDevicePageUiState = getShopDevicePageUiState()

        // The screen model is rebuilt when any key changes; a value read inside the builder must
        // also be listed here, or changes to it would not reach the screen.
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
                devicePage = shopDevicePageUiState,
                printerPage = printerMetrics,
                cashDrawerPage = cashDrawerUiState,
                pendingRecoveryTaskCount = pendingReportCount,
                screenLockEnabled = screenLockEnabled,
                showKdsSettings = kdsAccessAllowed,
                showCashDrawerSettings = cashDrawerAndCustomerDisplayVisible,
                showCustomerDisplaySettings = customerDisplayVisible,
                showAutoTableClearSetting = localHostEnabled,
                showBusinessDataResetAction = resetActionVisible,
                enableBusinessDataResetUnlockGesture = resetUnlockVisible,
                canCheckAppUpdate = localHostAvailable == true
            )
        }
    }

    @Composable
    override fun OverlayContent() {
        // Authorization in the unlock dialog sets the release flag, which lets the access
        // controller show the reset action and stop counting unlock taps.
        if (businessDataResetUnlockDialogVisible) {
            BusinessDataResetUnlockDialog(
                onDismiss = { businessDataResetUnlockDialogVisible = false },
                onAuthorized = {
                    businessDataResetReleaseUnlocked = true
                    businessDataResetUnlockDialogVisible = false
                }
            )
        }
        // Confirming asks BusinessDataResetManager to reset all devices for the chosen scope;
        // onReset then closes the dialog and toasts the message for that scope.
        if (businessDataResetConfirmDialogVisible) {
            BusinessDataResetConfirmDialog(
                scope = businessDataResetScope,
                onDismiss = { businessDataResetConfirmDialogVisible = false },
                onConfirm = {
                    BusinessDataResetManager.resetAllDevices(businessDataResetScope)
                },
                onReset = {
                    businessDataResetConfirmDialogVisible = false
                    showToast(
                        getString(
                            if (businessDataResetScope == BusinessDataResetScope.TABLES) {
                                R.string.setting_table_data_reset_success
                            } else {
                                R.string.setting_business_data_reset_success
                            }
                        )
                    )
                }
            )
        }
        // The dialog only reads storeConfigurationSyncState. Dismissing it does not stop a running
        // sync, and syncStoreConfig reopens it onto that same job.
        if (storeConfigurationSyncVisible) {
            StoreConfigurationSyncDialog(
                state = storeConfigurationSyncState,
                onDismiss = { storeConfigurationSyncVisible = false },
                onRetry = ::retryStoreConfigurationItem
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
        // Requires both the flag and current background support, because the flag can come back
        // from saved instance state on a device that does not support backgrounds.
        if (backgroundImageDialogVisible && generalSystemSummary.supportsBackgroundSettings) {
            SettingBackgroundImageDialog(
                onDismiss = { backgroundImageDialogVisible = false }
            )
        }
        if (kdsTimeoutDialogVisible) {
            // Wrapped in the operation that opened it. The submit goes through authorizedCallback
            // with pos_settings_kds and the settings captured below, and the dialog stays open
            // until saveKdsTimeoutSettings sees the store accept the values.
            CoreAuthorizedOperationContent(operation = kdsTimeoutAuthorization) {
                // Captured once per composition so the dialog's starting values and the callback
                // argument are the same object.
                val currentKdsTimeoutSettings = kdsTimeoutSettings
                KdsTimeoutSettingDialog(
                    initialSettings = currentKdsTimeoutSettings,
                    onDismiss = { kdsTimeoutDialogVisible = false },
                    onSubmit = authorizedCallback("pos_settings_kds", currentKdsTimeoutSettings, ::saveKdsTimeoutSettings)
                )
            }
        }
        if (kdsWorkResponsibilityDialogVisible) {
            CoreAuthorizedOperationContent(operation = kdsWorkAuthorization) {
                // Submitting copies the new responsibilities into the current station settings;
                // saveKdsStationSettings then rebuilds workModeText from them and registers the
                // device with its responsibilities.
                KdsWorkResponsibilityDialog(
                    initialResponsibilities = kdsStationSettings.workResponsibilities,
                    onDismiss = { kdsWorkResponsibilityDialogVisible = false },
                    onSubmit = authorizedCallback("pos_settings_kds", kdsStationSettings) { responsibilities ->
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
                // Stalls come from loadKdsStalls, which opens this dialog only after a successful
                // load. Submitting saves the chosen mode and ids; in ALL mode the ids are
                // discarded during normalization.
                KdsStallBindingDialog(
                    allStalls = kdsStalls,
                    initialMode = kdsStationSettings.stallBindingMode,
                    initialBoundStallIds = kdsStationSettings.boundStallIds,
                    onDismiss = { kdsStallBindingDialogVisible = false },
                    onSubmit = authorizedCallback2By(kdsStationSettings, { _, _ -> "pos_settings_kds" }) { mode, stallIds ->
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
        // Open while kdsTextEditAction is set; saveKdsTextSetting clears it after saving, and
        // dismissing clears it without saving.
        kdsTextEditAction?.let { action ->
            CoreAuthorizedOperationContent(operation = kdsTextAuthorization) {
                KdsTextSettingDialog(
                    title = action.kdsTextEditTitle(),
                    initialValue = action.kdsTextEditCurrentValue(kdsStationSettings),
                    placeholder = action.kdsTextEditPlaceholder(),
                    onDismiss = { kdsTextEditAction = null },
                    onSubmit = authorizedCallback("pos_settings_kds", action) { value ->
                        saveKdsTextSetting(action, value)
                    }
                )
            }
        }
        if (tableDisplayAreaDialogVisible) {
            CoreAuthorizedOperationContent(operation = tableAreaAuthorization) {
                // onSaved applies the returned settings at once, then
                // refreshTableDisplayAreaSettings reloads the settings and summary from the store
                // in the background.
                TableDisplayAreaDialog(
                    onDismiss = { tableDisplayAreaDialogVisible = false },
                    onSaved = { settings ->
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
                printerDialogContent(state, this@SettingActivity)
            }
        }
        paymentTerminalDialogUiState?.let { walletUiState ->
            PaymentTerminalInfoDialog(
                uiState = walletUiState,
                onDismiss = { paymentTerminalDialogUiState = null }
            )
        }
        // Needs both the flag and a loaded target. Dismissal is ignored while a save is
        // submitting, so the target cannot be cleared before the save result is handled.
        if (cashInitialAmountEditDialogVisible) {
            cashInitialAmountTarget?.let { target ->
                CoreAuthorizedOperationContent(operation = cashInitialAmountAuthorization) {
                    SettingCashDrawerInitialAmountDialog(
                        initialAmount = target.initialAmount,
                        isSubmitting = cashInitialAmountSubmitting,
                        onDismiss = {
                            if (!cashInitialAmountSubmitting) {
                                cashInitialAmountEditDialogVisible = false
                                cashInitialAmountTarget = null
                            }
                        },
                        onConfirm = authorizedCallback("pos_settings_editCashReserve", target, ::saveCashDrawerInitialAmount)
                    )
                }
            }
        }
        if (deviceNameDialogVisible) {
            CoreAuthorizedOperationContent(operation = deviceNameAuthorization) {
                // Shared by the device name and KDS station name rows, which set different titles;
                // a blank title falls back to the device name label. A successful save updates the
                // summary's name locally without reloading it.
                SettingDeviceNameDialog(
                    title = deviceNameDialogTitle.ifBlank {
                        getString(R.string.setting_device_name)
                    },
                    initialName = generalSystemSummary.deviceNameText,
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
            if (!localMasterConfirmationRequested) return@CoreLaunchedEffect
            awaitActivityFirstFrame()
            val result = try {
                Result.success(
                    SettingShopDeviceRepository.loadDevices(
                        context = this@SettingActivity,
                        refreshNames = false
                    )
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            result.onFailure { throwable ->
                CoreLogger.e(
                    tag = "SettingMasterSwitch",
                    message = "读取首台设主目标失败",
                    throwable = throwable
                )
            }
            // singleOrNull gives null when no device, or more than one, is marked as current; that
            // case and a failed load both land in the error branch below.
            val target = result.getOrNull()
                ?.singleOrNull { it.isCurrentDevice }
            // The flag and the intent extra are cleared before acting, so this effect does not
            // repeat the lookup and later reads of the intent no longer see the request.
            localMasterConfirmationRequested = false
            intent?.removeExtra("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_CONFIRM_LOCAL_MASTER")
            when {
                // Already host: nothing to confirm and the page closes. Eligible for master: the
                // password dialog opens. Otherwise, including a failed load, an error shows and
                // the page closes.
                target?.isHost == true -> {
                    finishToPreviousPage(reason = "local_master_already_confirmed")
                }
                target?.canSetMaster == true -> {
                    shopDeviceMasterSwitchTarget = target
                }
                else -> {
                    CoreProminentNoticeManager.showError(
                        getString(R.string.setting_device_list_loading_failed)
                    )
                    finishToPreviousPage(reason = "local_master_target_unavailable")
                }
            }
        }
        // Cancel and success both clear the target; returnAfterLocalMasterSwitch then decides
        // whether the page closes or, after success, the device list reloads without refreshing
        // names.
        shopDeviceMasterSwitchTarget?.let { target ->
            SettingMasterSwitchPasswordDialog(
                device = target,
                onDismiss = {
                    shopDeviceMasterSwitchTarget = null
                    if (returnAfterLocalMasterSwitch) {
                        finishToPreviousPage(reason = "local_master_confirmation_cancelled")
                    }
                },
                onSwitched = {
                    shopDeviceMasterSwitchTarget = null
                    showToast(getString(R.string.setting_already_set_as_host))
                    if (returnAfterLocalMasterSwitch) {
                        finishToPreviousPage(reason = "local_master_confirmed")
                    } else {
                        loadShopDevicePage(refreshNames = false)
                    }
                }
            )
        }
        // Authorization clears the target before deleteShopDevice runs; that method repeats the
        // loading and unbind-pending checks, since the list may have changed while the dialog was
        // open.
        shopDeviceDeleteTarget?.let { target ->
            SettingDeviceDeletePasswordDialog(
                deviceSn = target.sn,
                onDismiss = { shopDeviceDeleteTarget = null },
                onAuthorized = {
                    shopDeviceDeleteTarget = null
                    deleteShopDevice(target)
                }
            )
        }
        // onSwitched goes to handleShopDeviceTypeSwitched, which restarts activation;
        // onSubmittingChanged drives the full-screen progress overlay, and a failure shows the
        // request's error text or a generic one.
        shopDeviceTypeSwitchTarget?.let { target ->
            SettingDeviceTypeSwitchDialog(
                state = target,
                onSwitched = ::handleShopDeviceTypeSwitched,
                onDismiss = { shopDeviceTypeSwitchTarget = null },
                onMasterSwitchRequired = {
                    showToast(getString(R.string.setting_device_type_master_switch_blocked))
                },
                onSwitchFailed = { throwable ->
                    CoreProminentNoticeManager.showError(
                        throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                            ?: getString(R.string.setting_device_type_switch_failed)
                    )
                },
                onSubmittingChanged = { deviceTypeSwitchInProgress = it }
            )
        }
    }

    override fun onResume() {
      super.onResume()
      val resumeStartedAt = SystemClock.elapsedRealtime()
      // Section at resume time. The section refresh is skipped if the user picked another one
      // during the wait, since selectSection already loaded that section.
      val pendingSection = selectedSection
      CoreLogger.perf("RefreshTrace", "setting_resume_refresh scheduled section=$pendingSection")
      // Replaces any pending resume refresh, so a quick pause and resume leaves only one
      // scheduled.
      resumeRefreshJob?.cancel()
      resumeRefreshJob = lifecycleScope.launchIsolated {
        awaitActivityFirstFrame()
        delay(200)
        // The activity may be finishing or destroyed by the time the wait ends; no loads start
        // then.
        if (isFinishing || isDestroyed) return@launchIsolated
        // refreshNavigationDeviceType launches its own job and is not awaited, so the section
        // refresh below starts before the new device type is known.
        refreshNavigationDeviceType()
        if (selectedSection == pendingSection) {
          refreshSelectedSection(pendingSection)
        }
        val costMs = SystemClock.elapsedRealtime() - resumeStartedAt
        CoreLogger.perf("RefreshTrace", "setting_resume_refresh dispatched section=$pendingSection cost=${costMs}ms")
      }
    }

    /**
     * Stops the pending refreshes when the page leaves the foreground; device list, printer and
     * stall loads keep running until onDestroy.
     */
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

    /**
     * Runs the block at once when the code is null, or when this device needs neither staff
     * authorization nor device settings authorization for the code; otherwise
     * authorizedActions.run gates it. Example: on a resolved KDS device with a current shop, a
     * code outside device settings authorization runs directly.
     */
    private fun runSettingAuthorized(code: String?, block: () -> Unit) {
      if (code == null || (!requiresStaffAuthorization && !usesDeviceSettingsAuthorization(code))) {
        block()
        return
      }
      authorizedActions.run(code) { block() }
    }

    /**
     * Called once any authorization has passed. Most actions only set the state that opens a
     * dialog; the rest start the matching operation, and both reset rows first check that this
     * device is host.
     */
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
        // Loads the current shift target asynchronously; the dialog opens only if one is found.
        SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT -> requestCashDrawerInitialAmountEdit()
        SettingRowAction.EDIT_KDS_TIMEOUT_SETTINGS -> kdsTimeoutDialogVisible = true
        SettingRowAction.EDIT_KDS_WORK_MODE -> kdsWorkResponsibilityDialogVisible = true
        // The binding dialog opens only after the stall list has loaded.
        SettingRowAction.EDIT_KDS_STALL_BINDING -> loadKdsStallsAndShowBindingDialog()
        SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> kdsTextEditAction = action
        SettingRowAction.TAP_ABOUT_DEVICE_SN -> handleAboutSnTap()
        SettingRowAction.TAP_BUSINESS_ONLINE_STATUS -> handleBusinessOnlineStatusTap()
        // Reset is offered only when the host provider reports this device as host; a missing
        // provider counts as not host and shows the master-only message.
        SettingRowAction.RESET_BUSINESS_DATA, SettingRowAction.RESET_TABLE_DATA -> {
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
          // Assigned rather than set to true, so a fixed device purpose or missing background
          // support leaves the dialog closed.
          backgroundImageDialogVisible = !getFixedDevicePurpose() && generalSystemSummary.supportsBackgroundSettings
        }
        SettingRowAction.REQUEST_DEVICE_REBOOT -> rebootDevice()
        SettingRowAction.TOGGLE_APP_SCREEN_LOCK -> toggleScreenLock()
        SettingRowAction.REQUEST_DEVICE_LOCK_SCREEN -> lockScreen()
        SettingRowAction.SWITCH_DEVICE_TYPE -> openDeviceTypeSwitchDialog()
        SettingRowAction.TOGGLE_ORDER_VOICE_PROMPT -> {
          // Flips the voice prompt while keeping the current order source selection.
          saveBusinessPreferences(selectedOrderSourceOptions, !orderVoicePromptEnabled)
        }
        SettingRowAction.OPEN_CASH_DRAWER -> openCashDrawer()
        SettingRowAction.CHECK_APP_UPDATE -> checkAppUpdate()
        SettingRowAction.OPEN_RECOVERY_TASKS -> showRecoveryTasksDialog()
        // Each KDS toggle flips one field on a copy of the station settings and saves the whole
        // object through saveKdsStationSettings.
        SettingRowAction.TOGGLE_KDS_VOICE_PROMPT -> {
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
      // Example: taps at 0, 400, 900, 1800 and 2500 ms count 1 through 5 and open settings on the
      // fifth; a tap arriving 1200 ms after the previous one restarts the count at 1.
      aboutSnConsecutiveTapCount = if (aboutSnConsecutiveTapCount == 0 || interval !in 0L..ABOUT_SN_CONSECUTIVE_TAP_INTERVAL_MILLIS) {
        1
      } else {
        aboutSnConsecutiveTapCount + 1
      }
      lastAboutSnTapElapsedMillis = now
      if (aboutSnConsecutiveTapCount >= ABOUT_SN_REQUIRED_TAP_COUNT) {
        aboutSnConsecutiveTapCount = 0
        lastAboutSnTapElapsedMillis = 0L
        openSystemSettings(Settings.ACTION_SETTINGS)
      }
    }

    /**
     * The access controller decides, from host status, unlock state and tap time, whether this tap
     * completes the unlock gesture; only then does the unlock dialog open.
     */
    private fun handleBusinessOnlineStatusTap() {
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
      loadKdsStalls {
        kdsStallBindingDialogVisible = true
      }
    }

    /**
     * The dismiss, update and action lambdas are remembered per activity, so the same instances
     * are passed across recompositions. Delete, test print and save are wrapped with
     * pos_settings_printer and the printer id; test print uses authorizedOperationStep while the
     * other two use authorizedAction.
     */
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

    /**
     * A new request cancels any stall load in flight, so only the latest request's onLoaded runs.
     */
    private fun loadKdsStalls(onLoaded: () -> Unit) {
        kdsStallLoadJob?.cancel()
        kdsStallLoadJob = lifecycleScope.launchIsolated {
            // Cancellation must propagate; any other failure becomes a failed result.
            val result = try {
                Result.success(shopRepository.loadShopStallsAsync())
            } catch (error: Throwable) {
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            result.onSuccess { stalls ->
                kdsStalls = stalls.filter { item -> item.id > 0L && !item.name.isNullOrBlank() }
                // onLoaded runs only after a successful load, so a failure shows the error and
                // leaves the binding dialog closed.
                onLoaded()
            }.onFailure { error ->
                CoreLogger.e("SettingActivity", "KDS档口列表加载失败", error)
                CoreProminentNoticeManager.showError(
                    error.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(CoreBaseR.string.core_action_stall_load_failed)
                )
            }
        }
    }

    /**
     * Does nothing for a fixed device purpose or when canSwitchSettingDeviceType rejects the local
     * device; only a missing local snapshot is reported to the user. The target set here is the
     * local device snapshot, not a card from the list.
     */
    private fun openDeviceTypeSwitchDialog() {
        if (getFixedDevicePurpose()) {
            return
        }
        val localDevice = SettingShopDeviceRepository.currentDeviceSnapshot(this)
        if (localDevice == null) {
            showToast(getString(R.string.setting_device_type_local_missing))
            return
        }
        if (!canSwitchSettingDeviceType(
                BackendDeviceType.fromValue(localDevice.deviceTypeCode),
                true,
                localDevice.isHost,
                getFixedDevicePurpose()
            )
        ) {
            return
        }
        shopDeviceTypeSwitchTarget = localDevice
    }

    /**
     * Taps are ignored while a refresh is running. The device purpose is captured for DINING_QUEUE
     * before launching; if no capture is available the failure message shows and no job starts.
     */
    private fun refreshWaitlistData() {
        if (waitlistRefreshJob?.isActive == true) {
            return
        }
        val capture = CoreDevicePurposeLifecycle.capture(BackendDeviceType.DINING_QUEUE)
        if (capture == null) {
            CoreProminentNoticeManager.showError(getString(R.string.setting_waitlist_data_refresh_failed))
            return
        }
        waitlistRefreshJob = lifecycleScope.launchIsolated {
            // Failures are logged there, and shown only while the captured purpose is current.
            refreshWaitlistData(capture)
        }
    }

    /**
     * Reopens the dialog onto a running sync rather than starting another. A fresh run resets the
     * state and syncs every task in RealDataSyncTask.manualStoreTasks.
     */
    private fun syncStoreConfig() {
        storeConfigurationSyncVisible = true
        if (storeConfigurationSyncJob?.isActive == true) {
            return
        }
        storeConfigurationSyncState = StoreConfigurationSyncUiState()
        startStoreConfigurationSync(initialFailedItems = null)
    }

    // A null task is the role-permissions item, which has no sync task of its own; it is retried
    // by a full run.
    fun retryStoreConfigurationItem(task: RealDataSyncTask?) {
        if (!storeConfigurationSyncState.canRetry(task)) {
            return
        }
        // The item is marked waiting at once, whether it joins the running job's queue or starts a
        // new run; canRetry above rejects items the state does not allow retrying.
        storeConfigurationSyncState = storeConfigurationSyncState.update(
            StoreConfigurationSyncProgress(
                task = task,
                status = StoreConfigurationSyncStatus.WAITING
            )
        )
        if (storeConfigurationSyncJob?.isActive == true) {
            // While a run is active a task joins the queue that the loop drains after its round; a
            // null task is not queued, so only the waiting mark is applied.
            if (task != null) storeConfigurationSyncRetries += task
            return
        }
        // With no run active, a task retry syncs just that task, while a null task passes null and
        // starts a full run of all manual store tasks.
        startStoreConfigurationSync(initialFailedItems = task?.let { setOf(it) })
    }

    /**
     * Keeps the job so later calls can see it is active; the top-level suspend function of the
     * same name does the round loop.
     */
    private fun startStoreConfigurationSync(initialFailedItems: Set<RealDataSyncTask>?) {
        storeConfigurationSyncJob = lifecycleScope.launchIsolated {
            startStoreConfigurationSync(this@SettingActivity, initialFailedItems ?: RealDataSyncTask.manualStoreTasks.toSet())
        }
    }

    /**
     * The reboot call runs on IO. A false result means no reboot started, and the user is told to
     * use the power button instead.
     */
    private fun rebootDevice() {
        lifecycleScope.launchIsolated {
            val started = withContext(Dispatchers.IO) {
                com.selvero.xyxpos.core.sysapi.SysApiPowerHelper.reboot(this@SettingActivity)
            }
            if (!started) {
                showToast(getString(CoreR.string.core_common_restart_unavailable_use_the_device_power_button))
            }
        }
    }

    private fun toggleScreenLock() {
        AppScreenLockStore.setEnabled(this, !AppScreenLockStore.isEnabled())
    }

    private fun lockScreen() {
        if (!AppScreenLockBridge.requestLock(this)) {
            showToast(getString(CoreR.string.core_common_screen_lock_unavailable))
        }
    }

    /**
     * The save callback's Boolean goes back to the dialog launcher, and a toast confirms only a
     * successful save.
     */
    private fun showHttpEnvConfigDialog() {
        CoreHttpEnvConfigDialogLauncher.show(
            activity = this,
            appName = "POS",
            dialogConfig = PosNetworkConfig.dialogConfig(this)
        ) { config ->
            val saved = PosNetworkConfig.saveDialogConfig(this, config)
            if (saved) {
                showToast(getString(CoreR.string.core_common_network_settings_saved))
            }
            saved
        }
    }

    /**
     * The printer section is refused when receipt printers cannot be managed. Re-selecting the
     * current section reloads it only if one of its snapshot parts failed, so a second tap works
     * as a retry; picking a new section stores it and loads it.
     */
    fun selectSection(section: SettingSection) {
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) {
            return
        }
        if (selectedSection == section) {
            val failedParts = section.localSnapshotParts()
                .filter { part -> localContentStates[part]?.failed == true }
            if (failedParts.isNotEmpty()) {
                refreshSelectedSection(section)
            }
            return
        }
        selectedSection = section
        refreshSelectedSection(section)
    }

    /**
     * The effective section differs from the stored selection only while that selection is gated
     * off. selectSection never ran for the fallback section, so its content is loaded here.
     */
    private fun syncSelectedSection(section: SettingSection) {
        if (section != selectedSection) {
            refreshSelectedSection(section)
        }
    }

    /**
     * Loads the local snapshots for any section, then network-backed data: printer configs for
     * PRINTER and CASH_DRAWER, and the device list for DEVICE, showing the loading state only when
     * no devices are shown yet.
     */
    private fun refreshSelectedSection(section: SettingSection) {
        if (section == SettingSection.PRINTER && !canManagePrinter(PrinterOutputType.RECEIPT)) {
            return
        }
        refreshLocalSettingSnapshots(section)
        when (section) {
            SettingSection.PRINTER, SettingSection.CASH_DRAWER -> loadPrinterConfigs()
            SettingSection.DEVICE -> loadShopDevicePage(
                showLoading = shopDevicePageUiState.devices.isEmpty()
            )
            else -> Unit
        }
    }

    /**
     * A call while a load is running is dropped rather than queued, so its showLoading and
     * refreshNames are lost. Partial lists from the repository replace only the devices; success
     * replaces the whole page state, clearing loading and any error.
     */
    private fun loadShopDevicePage(
        showLoading: Boolean = true,
        refreshNames: Boolean = true
    ) {
        if (shopDeviceLoadJob?.isActive == true) {
            CoreLogger.perf(
                "RefreshTrace",
                "setting_device_page skip reason=running showLoading=$showLoading"
            )
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "setting_device_page start showLoading=$showLoading current=${shopDevicePageUiState.devices.size}"
        )
        // Keeps the devices already shown while marking the page as loading.
        if (showLoading) {
            shopDevicePageUiState = SettingShopDevicePageUiState(
                loading = true,
                devices = shopDevicePageUiState.devices
            )
        }
        shopDeviceLoadJob = lifecycleScope.launchIsolated {
            runCatching {
                SettingShopDeviceRepository.loadDevices(this@SettingActivity, refreshNames) { devices ->
                    // Publishes intermediate device lists while the load is still running.
                    CoreLogger.perf(
                        "RefreshTrace",
                        "setting_device_page partial devices=${devices.size} " +
                            "cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    shopDevicePageUiState = shopDevicePageUiState.copy(devices = devices)
                }
            }.onSuccess { devices ->
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_device_page finish result=success devices=${devices.size} " +
                        "cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
                shopDevicePageUiState = SettingShopDevicePageUiState(
                    devices = devices
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_device_page finish result=error cost=" +
                        "${SystemClock.elapsedRealtime() - startedAt}ms"
                )
                // When the policy says the shop binding is missing, its message replaces the
                // request's error text; otherwise the error text, or a generic message, is shown.
                // The devices already on screen are kept.
                val errorMessage = if (
                    SettingShopDeviceLoadErrorPolicy.requiresStoreBindingMessage(ShopDataScope.currentShopIdOrNull())
                ) {
                    getString(R.string.setting_device_store_binding_required)
                } else {
                    throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(R.string.setting_device_list_loading_failed)
                }
                shopDevicePageUiState = shopDevicePageUiState.copy(
                    loading = false,
                    errorMessage = errorMessage
                )
            }
            // Cleared when the job ends normally; the isActive check at the top also lets new
            // requests through once any job has completed.
            shopDeviceLoadJob = null
        }
    }

    /**
     * Ignored while the list is loading; otherwise opens the master password dialog for the
     * device.
     */
    fun setShopDeviceAsMaster(device: SettingShopDeviceUiState) {
        if (shopDevicePageUiState.loading) return
        shopDeviceMasterSwitchTarget = device
    }

    /**
     * Ignored while loading or when the device already has an unbind pending; otherwise opens the
     * delete password dialog.
     */
    fun requestShopDeviceDelete(device: SettingShopDeviceUiState) {
        if (shopDevicePageUiState.loading || device.unbindPending) return
        shopDeviceDeleteTarget = device
    }

    /**
     * Repeats the guards because the list may have changed while the password dialog was open. The
     * page shows loading during the unbind and leaves it on success, failure or cancellation;
     * success reloads the list without the loading state.
     */
    private fun deleteShopDevice(device: SettingShopDeviceUiState) {
        if (shopDevicePageUiState.loading || device.unbindPending) {
            return
        }
        shopDevicePageUiState = shopDevicePageUiState.copy(loading = true, errorMessage = null)
        lifecycleScope.launchIsolated {
            val result = runCatching {
                SettingShopDeviceRepository.unbindDevice(device)
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
                    throw throwable
                }
            }
            shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
            result.onSuccess {
                showToast(getString(R.string.setting_device_deleted))
                loadShopDevicePage(
                    showLoading = false
                )
            }
            result.onFailure { throwable ->
                CoreLogger.e("SettingActivity", "局域网设备解绑失败", throwable)
                showToast(
                    throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(R.string.setting_device_delete_failed)
                )
            }
        }
    }

    /**
     * Clears the switch state and toasts the new type; the jump below carries an extra that skips
     * the activation check after assignment, and a failed jump is reported and reloads the device
     * list.
     */
    fun handleShopDeviceTypeSwitched(result: SettingDeviceTypeSwitchResult) {
        deviceTypeSwitchInProgress = false
        shopDeviceTypeSwitchTarget = null
        showToast(getString(R.string.setting_device_type_switched, getString(result.targetOption.titleResId)))
        val skipActivationPackageUpload = Bundle().apply {
            putBoolean(
                "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                true
            )
        }
        // Restarts the activation flow in a fresh task.
        val jumpError = JumpCenter.jumpWithFlags(
            this,
            RouterConfig.activationActivityUri(),
            skipActivationPackageUpload,
            Intent.FLAG_ACTIVITY_NEW_TASK,
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        if (jumpError != null) {
            showToast(getString(R.string.setting_device_type_reinitialize_failed))
            loadShopDevicePage()
        }
    }

    private fun handleOptionClick(optionKey: SettingOptionKey) {
        when (optionKey) {
            // Choosing all sources replaces any specific selection and keeps the voice prompt as
            // it is.
            SettingOptionKey.ORDER_SOURCE_ALL -> {
                saveBusinessPreferences(setOf(SettingOptionKey.ORDER_SOURCE_ALL), orderVoicePromptEnabled)
            }

            SettingOptionKey.ORDER_SOURCE_KIOSK,
            SettingOptionKey.ORDER_SOURCE_PAD,
            SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER,
            SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER,
            SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY -> {
                toggleOrderSourceOption(optionKey)
            }

            // All tables saves default area settings straight away; selected areas only opens the
            // area dialog, which hands back saved settings through onSaved.
            SettingOptionKey.TABLE_RANGE_ALL -> {
                saveTableDisplayAreaSettings(TableDisplayAreaSettings())
            }

            SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY -> {
                tableDisplayAreaDialogVisible = true
            }

            SettingOptionKey.FONT_SIZE_DEFAULT -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
            }

            SettingOptionKey.FONT_SIZE_LARGE -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.LARGE)
            }

            SettingOptionKey.FONT_SIZE_EXTRA_LARGE -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.EXTRA_LARGE)
            }

            // Card background levels apply only when the device supports background settings; an
            // option with no level is ignored.
            SettingOptionKey.CARD_BACKGROUND_DEFAULT,
            SettingOptionKey.CARD_BACKGROUND_DEEP,
            SettingOptionKey.CARD_BACKGROUND_DEEPEST -> {
                if (generalSystemSummary.supportsBackgroundSettings) {
                    optionKey.cardBackgroundLevel?.let(AppCardBackgroundStore::setLevel)
                }
            }
        }
    }

    /**
     * Example: from {ALL}, tapping KIOSK gives {KIOSK}; from {KIOSK, PAD}, tapping PAD gives
     * {KIOSK}; from {KIOSK}, tapping KIOSK empties the set, which becomes {ALL}.
     */
    private fun toggleOrderSourceOption(optionKey: SettingOptionKey) {
        val updatedSelection = selectedOrderSourceOptions
            .minus(SettingOptionKey.ORDER_SOURCE_ALL)
            .let { current ->
                if (optionKey in current) current.minus(optionKey) else current.plus(optionKey)
            }
            .ifEmpty { setOf(SettingOptionKey.ORDER_SOURCE_ALL) }
        saveBusinessPreferences(updatedSelection, orderVoicePromptEnabled)
    }

    /**
     * The screen takes its values from the SettingBusinessPreferences object rather than the raw
     * arguments, so it shows exactly what is written. The write runs on IO after cancelling any
     * earlier pending one, and the approval queue's receive sources refresh after each completed
     * write.
     */
    private fun saveBusinessPreferences(
        orderSourceOptions: Set<SettingOptionKey>,
        voicePromptEnabled: Boolean
    ) {
        val normalizedPreferences = SettingBusinessPreferences(
            orderSourceOptions = orderSourceOptions,
            orderVoicePromptEnabled = voicePromptEnabled
        )
        selectedOrderSourceOptions = normalizedPreferences.orderSourceOptions
        orderVoicePromptEnabled = normalizedPreferences.orderVoicePromptEnabled
        businessPreferencesSaveJob?.cancel()
        businessPreferencesSaveJob = lifecycleScope.launchIsolated(Dispatchers.IO) {
            SettingBusinessPreferenceStore.save(
                this@SettingActivity,
                normalizedPreferences
            )
            OrderApproveQueueManager.refreshReceiveSourcePreferences()
        }
    }

    private fun saveAutoTableClearEnabled(enabled: Boolean) {
        saveOrderFlowSettings { settings ->
            settings.copy(autoTableClearEnabled = enabled)
        }
    }

    /**
     * Example: 150000 minutes is stored as 99999, and -5 as 0.
     */
    private fun saveAutoTableClearDelay(selectedMinutes: Int) {
        val minutes = selectedMinutes.coerceIn(0, 99999)
        saveOrderFlowSettings { settings ->
            settings.copy(autoTableClearDelayMinutes = minutes)
        }
    }

    /**
     * Silently ignored until settings for the current shop have been read, or while another save
     * is running. The coordinator gets the update function and the token captured here; afterwards
     * settings are read back under the same token, so the screen shows what was stored rather than
     * the local result.
     */
    private fun saveOrderFlowSettings(update: (ShopOrderFlowSettings) -> ShopOrderFlowSettings) {
        if (!shopFlowSettingsReady || savingTableClearSettings) return
        // Only the host device may persist shop flow settings.
        if (OrderSyncBridge.isHostProvider?.invoke() != true) return
        val requestToken = ShopDataScope.captureToken()
        savingTableClearSettings = true
        lifecycleScope.launchIsolated {
            try {
                // requireNotNull turns a missing coordinator into an exception, which lands in the
                // error branch and shows the save failure message.
                requireNotNull(TableClearSettingsCoordinatorRegistry.coordinator).save(
                    applicationContext,
                    requestToken,
                    update,
                )
                val localSettings = withContext(Dispatchers.IO) {
                    readOrderFlowSettings(requestToken)
                }
                orderFlowSettings = localSettings
                CoreProminentNoticeManager.showSuccess(getString(R.string.setting_shop_flow_settings_saved))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(
                    "TableClearSettings",
                    "门店营业流程设置保存失败 shopId=${requestToken.shopId}",
                    error,
                )
                CoreProminentNoticeManager.showError(getString(CoreBaseR.string.core_http_env_config_save_failed))
            } finally {
                savingTableClearSettings = false
            }
        }
    }

    private fun canManagePrinter(outputType: PrinterOutputType): Boolean {
        return generalSystemSummary.deviceType.supportsPrinterOutputType(
            outputType,
            generalSystemSummary.deviceTypeResolved,
        )
    }

    /**
     * Receipt printer dialogs also carry the KDS flag and the stored KDS auto-print setting; label
     * dialogs get only the factory state. Both return early when the device cannot manage that
     * output type.
     */
    private fun handleDeviceGroupActionClick(group: SettingDeviceGroupUiState) {
        when (group.groupKey) {
            SettingDeviceGroupKey.PRINTER_RECEIPT -> {
                if (!canManagePrinter(PrinterOutputType.RECEIPT)) return
                printerDialogUiState = PrinterConfigDialogStateFactory.create(
                    PrinterOutputType.RECEIPT,
                    generalSystemSummary.deviceType,
                ).copy(isKdsDevice = generalSystemSummary.deviceType == BackendDeviceType.KDS, kdsAutoPrintOrder = KdsPrinterSettingsStore.autoPrintOrder(this))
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

    /**
     * Cards matching no loaded printer are treated as payment terminals; printers open for editing
     * with the same KDS fields as a new receipt printer.
     */
    private fun handleDeviceCardClick(device: SettingDeviceCardUiState) {
        val printer = printerDevices.firstOrNull { item -> item.id == device.deviceId }
        if (printer == null) {
            paymentTerminalDialogUiState = device.toPaymentTerminalInfoDialogState()
            return
        }
        if (!canManagePrinter(printer.outputType)) return
        printerDialogUiState = PrinterConfigDialogStateFactory
            .fromDevice(printer)
            .copy(isKdsDevice = generalSystemSummary.deviceType == BackendDeviceType.KDS, kdsAutoPrintOrder = KdsPrinterSettingsStore.autoPrintOrder(this))
    }

    /**
     * Updates the switch optimistically, then persists the change on IO under the shop token
     * captured before the update. Failure restores the whole previous list, and success reloads
     * configs from storage.
     */
    private fun handlePrinterEnabledChange(
        device: SettingDeviceCardUiState,
        enabled: Boolean,
    ) {
        val printer = printerDevices.firstOrNull { item -> item.id == device.deviceId } ?: return
        if (!canManagePrinter(printer.outputType)) return
        val requestToken = ShopDataScope.captureToken()
        val previousPrinters = printerDevices
        printerDevices = printerDevices.map { item ->
            if (item.id == device.deviceId) item.copy(enabled = enabled) else item
        }
        lifecycleScope.launchIsolated {
            runCatching {
                withContext(Dispatchers.IO) {
                    handlePrinterEnabledChangeResult(device, enabled, requestToken)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // Roll back the optimistic update.
                printerDevices = previousPrinters
                showToast(getString(R.string.setting_ui_printer_update_failed))
            }.onSuccess {
                loadPrinterConfigs()
            }
        }
    }

    /**
     * Cancels the previous snapshot refresh even when the new section has no parts. Each part
     * keeps its snapshot flag but is marked loading and not failed before the job starts, so
     * placeholders reflect the new attempt.
     */
    private fun refreshLocalSettingSnapshots(section: SettingSection) {
        localSettingsRefreshJob?.cancel()
        val parts = section.localSnapshotParts()
        if (parts.isEmpty()) return
        parts.forEach { part ->
            val state = localContentStates[part] ?: SettingContentLoadState()
            localContentStates[part] = state.copy(loading = true, failed = false)
        }
        localSettingsRefreshJob = lifecycleScope.launchIsolated {
            refreshLocalSettingSnapshots(parts, section)
        }
    }

    /**
     * Reads the stored settings and the desk areas on IO and returns them with their summary; the
     * lambda labels an area by its id when the summary calls for one.
     */
    internal suspend fun loadTableDisplayAreaSnapshot(): kotlin.Pair<TableDisplayAreaSettings, String> {
        return withContext(Dispatchers.IO) {
            val settings = TableDisplayAreaSettingsStore.read(this@SettingActivity)
            val areas = DeskInfoUtil.loadDeskAreasBlocking()
            val allAreasName = getString(com.selvero.xyxpos.core.R.string.core_common_all_areas)
            settings to settings.buildSummary(areas, allAreasName) { areaId ->
                getString(R.string.setting_unnamed_region_format, areaId)
            }
        }
    }

    /**
     * Failure only logs timing, so the previous settings and summary stay on screen.
     */
    private fun refreshTableDisplayAreaSettings() {
        lifecycleScope.launchIsolated {
            val startAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "setting_table_area start")
            // Cancellation is rethrown; any other failure is kept as a failed Result.
            val result = try {
                Result.success(loadTableDisplayAreaSnapshot())
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                Result.failure(e)
            }
            result.onSuccess { (settings, summary) ->
                tableDisplayAreaSettings = settings
                tableDisplayAreaSummary = summary
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_table_area finish result=success summary=$tableDisplayAreaSummary cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }.onFailure {
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_table_area finish result=error cost=${SystemClock.elapsedRealtime() - startAt}ms",
                )
            }
        }
    }

    /**
     * The new settings show before saving; after the IO save the summary is reloaded and a toast
     * confirms.
     */
    private fun saveTableDisplayAreaSettings(settings: TableDisplayAreaSettings) {
        tableDisplayAreaSettings = settings
        lifecycleScope.launchIsolated {
            withContext(Dispatchers.IO) {
                saveTableDisplayAreaSettings(this@SettingActivity, settings)
            }
            refreshTableDisplayAreaSettings()
            showToast(getString(R.string.setting_the_table_display_area_has_been_saved))
        }
    }

    /**
     * Applies the mode to the screen first, passes it to the saveCustomerDisplayMode overload on
     * IO, then asks CustomerDisplayManager to refresh. For AD_ONLY the ADManagerUtil cache is also
     * refreshed and the display refreshed again after that.
     */
    internal fun saveCustomerDisplayMode(option: SettingScreenConfig) {
        val mode = option.toCustomerDisplayContentMode()
        customerDisplayMode = mode
        lifecycleScope.launchIsolated {
            withContext(Dispatchers.IO) {
                saveCustomerDisplayMode(mode)
            }
            CustomerDisplayManager.refreshContentMode(this@SettingActivity)
            if (mode == CustomerDisplayContentMode.AD_ONLY) {
                withContext(Dispatchers.IO) {
                    refreshCustomerDisplayCache()
                }
                CustomerDisplayManager.refreshContentMode(this@SettingActivity)
            }
            showToast(getString(R.string.setting_guest_display_mode_saved))
        }
    }

    /**
     * Returns silently without a login in this process, a login session or a shop scope token, or
     * while the dialog is open or saving. A load failure is logged and then reported the same way
     * as having no active shift.
     */
    private fun requestCashDrawerInitialAmountEdit() {
        if (!PosStaffSession.isLoginEstablishedInCurrentProcess()) {
            return
        }
        val loginSession = PosStaffSession.peekCurrentLoginSession() ?: return
        val shopDataScopeToken = ShopDataScope.captureTokenOrNull() ?: return
        if (cashInitialAmountEditDialogVisible || cashInitialAmountSubmitting) {
            return
        }
        lifecycleScope.launchIsolated {
            // Cancellation is rethrown; any other failure is logged and treated as no target.
            val result = try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        loadCashDrawerInitialAmountTarget(
                            shopScope = shopDataScopeToken,
                            session = loginSession,
                        )
                    },
                )
            } catch (e: Throwable) {
                if (e is CancellationException) {
                    throw e
                }
                Result.failure(e)
            }
            val target = result.onFailure { throwable ->
                CoreLogger.e(
                    "SettingActivity",
                    "当前班次钱箱初始金额加载失败",
                    throwable,
                )
            }.getOrNull()
            if (target == null) {
                showToast(getString(R.string.setting_no_active_shift_for_cash_initial_amount))
                return@launchIsolated
            }
            // Submitting is reset before showing, so the dialog opens ready for input.
            cashInitialAmountTarget = target
            cashInitialAmountSubmitting = false
            cashInitialAmountEditDialogVisible = true
        }
    }

    /**
     * Ignored without a login, during a save, without a target, or for an amount
     * isValidCashDrawerInitialAmount rejects. On failure the dialog stays open with its target, so
     * the amount can be submitted again.
     */
    internal fun saveCashDrawerInitialAmount(amount: BigDecimal) {
        if (!PosStaffSession.isLoginEstablishedInCurrentProcess() || cashInitialAmountSubmitting) return
        val target = cashInitialAmountTarget ?: return
        if (!isValidCashDrawerInitialAmount(amount)) return
        cashInitialAmountSubmitting = true
        lifecycleScope.launchIsolated {
            val result = try {
                try {
                    Result.success(withContext(Dispatchers.IO) { saveCashDrawerInitialAmount(target, amount) })
                } catch (throwable: Throwable) {
                    // Cancellation keeps propagating; any other failure is reported below.
                    if (throwable is CancellationException) throw throwable
                    Result.failure(throwable)
                }
            } finally {
                // Reset in finally, so dismissal works again even if the save is cancelled.
                cashInitialAmountSubmitting = false
            }
            result.onSuccess { saved ->
                cashReserveAmount = saved
                cashInitialAmountEditDialogVisible = false
                cashInitialAmountTarget = null
                showToast(getString(R.string.setting_cash_initial_amount_saved))
            }.onFailure { throwable ->
                CoreLogger.e("SettingActivity", "当前班次钱箱初始金额保存失败", throwable)
                showToast(throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                    ?: getString(R.string.setting_cash_initial_amount_save_failed))
            }
        }
    }

    /**
     * A fixed device purpose disables opening the drawer from this page.
     */
    private fun openCashDrawer() {
        if (getFixedDevicePurpose()) return
        authorizedActions.openCashDrawer(this, lifecycleScope, true)
    }

    /**
     * Only a failure uses the prominent error notice; the checking and up-to-date messages are
     * plain toasts.
     */
    private fun checkAppUpdate() {
        CoreAppUpdateManager.check(
            activity = this,
            onChecking = {
                showToast(getString(CoreBaseR.string.core_common_update_checking))
            },
            onNoUpdate = {
                showToast(getString(CoreBaseR.string.core_common_update_latest))
            },
            onFailure = { throwable ->
                CoreProminentNoticeManager.showError(
                    throwable.requestFailureTextOrNull()?.resolve(this) ?: getString(CoreBaseR.string.core_common_update_failed)
                )
            }
        )
    }

    /**
     * A false result from the store is treated as invalid settings: the dialog stays open and the
     * screen keeps the previous values.
     */
    internal fun saveKdsTimeoutSettings(settings: KdsTimeoutSettings) {
        lifecycleScope.launchIsolated {
            val saved = withContext(Dispatchers.IO) { saveKdsTimeoutSettings(this@SettingActivity, settings) }
            if (!saved) {
                showToast(getString(R.string.setting_invalid_timeout_setting))
                return@launchIsolated
            }
            kdsTimeoutSettings = settings
            kdsTimeoutDialogVisible = false
            showToast(getString(R.string.setting_timeout_settings_saved))
        }
    }

    /**
     * Normalizes before saving: the order time range through normalizedOrderTimeRangeSettings,
     * workModeText rebuilt from the responsibilities, and bound stall ids emptied in ALL mode or
     * limited to positive ids otherwise. Example: a non-ALL mode with ids 0, 3 and -1 saves only
     * 3. The local store write runs on the calling thread; the registry upsert runs on IO.
     */
    private fun saveKdsStationSettings(settings: KdsStationSettings) {
        val normalizedSettings = settings.normalizedOrderTimeRangeSettings().copy(
            workModeText = KdsWorkResponsibility.format(settings.workResponsibilities),
            boundStallIds = if (settings.stallBindingMode == KdsStallBindingMode.ALL) emptySet()
            else settings.boundStallIds.filterTo(mutableSetOf()) { it > 0L }
        )
        kdsStationSettings = normalizedSettings
        KdsStationSettingsStore.save(this@SettingActivity, normalizedSettings)
        // Falls back to the device SN, then to a fixed local name, when no device name is set.
        val deviceDisplayName = generalSystemSummary.deviceNameText.trim()
            .ifBlank { DeviceIdentifierUtils.cachedDeviceSn() }
            .ifBlank { "local_kds" }
        // The registry entry is keyed by the sync bridge's local SN, then the cached device SN,
        // then a fixed local name, a fallback chain like the one used for the display name.
        lifecycleScope.launchIsolated(Dispatchers.IO) {
            KdsSystemWorkRegistry.upsertDevice(
                context = this@SettingActivity,
                sn = OrderSyncBridge.currentLocalSn()
                    .ifBlank { DeviceIdentifierUtils.cachedDeviceSn() }
                    .ifBlank { "local_kds" },
                displayName = deviceDisplayName,
                responsibilities = normalizedSettings.workResponsibilities,
                boundStallIds = normalizedSettings.boundStallIds
            )
        }
    }

    /**
     * Only the order time range action changes a field; any other action saves the settings
     * unchanged before closing the dialog.
     */
    private fun saveKdsTextSetting(action: SettingRowAction, value: String) {
        val updatedSettings = when (action) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> kdsStationSettings.copy(orderTimeRangeText = value)
            else -> kdsStationSettings
        }
        saveKdsStationSettings(updatedSettings)
        kdsTextEditAction = null
        showToast(getString(R.string.setting_kds_settings_saved))
    }

    /**
     * Drops the request while a load is running. Errors, including a shop change noticed on
     * return, still mark the content ready so the section shows the error text instead of a
     * placeholder.
     */
    private fun loadPrinterConfigs() {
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
                    Result.success(withContext(Dispatchers.IO) { loadPrinterConfigsSnapshot() })
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    Result.failure(error)
                }
                // The shop captured at start must still be current, or the snapshot is thrown away,
                // nothing is written to the cache and the load ends as failed.
                result.onSuccess { snapshot ->
                    if (!ShopDataScope.contains(shopToken)) {
                        printerContentReady = true
                        printerLoadErrorMessage = getString(R.string.setting_ui_printer_operation_failed)
                        return@launchIsolated
                    }
                    // The device list is resolved through PrinterConfigSnapshots.latestDevicesOr
                    // with the loaded list as its argument, while runtime statuses come straight
                    // from the load; the cache then stores both under the captured shop.
                    printerDevices = PrinterConfigSnapshots.latestDevicesOr(snapshot.first)
                    printerRuntimeStatuses = snapshot.second
                    printerContentReady = true
                    printerLoadErrorMessage = null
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
                // Cleared in finally, so a failed or cancelled load does not block the next
                // request.
                printerLoadJob = null
            }
        }
    }

    /**
     * Replaces any running type read. Once the type is stored as resolved, a selection it no
     * longer supports falls back to GENERAL and the job stops; printer configs load here only when
     * PRINTER stays selected.
     */
    private fun refreshNavigationDeviceType() {
        navigationDeviceTypeRefreshJob?.cancel()
        navigationDeviceTypeRefreshJob = lifecycleScope.launchIsolated {
            val deviceType = withContext(Dispatchers.IO) { SettingGeneralSystemInfoProvider.readDeviceType() }
            generalSystemSummary = generalSystemSummary.copy(
                deviceType = deviceType,
                deviceTypeResolved = true
            )
            val supportsCashDrawerAndCustomerDisplay =
                deviceType.supportsCashDrawerAndCustomerDisplaySettings(
                    deviceTypeResolved = true,
                    fixedDevicePurpose = getFixedDevicePurpose()
                )
            when (selectedSection) {
                SettingSection.PRINTER -> if (!deviceType.supportsPrinterSettings(true)) {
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
            if (selectedSection == SettingSection.PRINTER) {
                loadPrinterConfigs()
            }
        }
    }

    /**
     * Returns silently for a running operation, a closed dialog or an unmanageable output type;
     * validation problems show their own toast. Success closes the dialog and reloads configs;
     * failure keeps the dialog open with its input.
     */
    private fun saveCurrentPrinterConfig() {
        if (printerOperationRunning) return
        val dialogUiState = printerDialogUiState ?: return
        if (!canManagePrinter(dialogUiState.outputType)) return
        val shopToken = ShopDataScope.captureToken()
        if (!validatePrinterDialog(dialogUiState)) return
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            // Cancellation is passed on, every other failure becomes a failed result
            val result = try {
                withContext(Dispatchers.IO) {
                    savePrinterConfig(
                        printerShopToken = shopToken,
                        dialogUiState = dialogUiState
                    )
                }
                Result.success(Unit)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            printerOperationRunning = false
            result.onSuccess {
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

    /**
     * Saves the dialog's printer and queues a test page in one IO call under the token captured
     * here. The dialog stays open on success, and only the config list reloads.
     */
    private fun printCurrentPrinterTestPage() {
        if (printerOperationRunning) return
        val dialogState = printerDialogUiState ?: return
        val operationToken = ShopDataScope.captureToken()
        if (!canManagePrinter(dialogState.outputType)) return
        if (!validatePrinterDialog(dialogState)) return
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            val result = try {
                withContext(Dispatchers.IO) {
                    savePrinterAndPrintTestPage(
                        settingActivity = this@SettingActivity,
                        printerShopToken = operationToken,
                        dialogUiState = dialogState
                    )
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

    /**
     * Built-in printers and dialogs without a printerId, which are new printers, cannot be
     * deleted. Success closes the dialog and reloads configs; failure logs and keeps the dialog
     * open.
     */
    private fun deleteCurrentPrinterConfig() {
        if (printerOperationRunning) return
        val dialogState = printerDialogUiState ?: return
        if (!canManagePrinter(dialogState.outputType)) return
        if (dialogState.isBuiltInDevice) return
        val printerId = dialogState.printerId ?: return
        val operationToken = ShopDataScope.captureToken()
        printerOperationRunning = true
        lifecycleScope.launchIsolated {
            val result = try {
                withContext(Dispatchers.IO) {
                    deleteCurrentPrinterConfigResult(printerId, operationToken)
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
                    printerDialogUiState = null
                    loadPrinterConfigs()
                    showToast(getString(R.string.setting_ui_printer_deleted))
                }
                .onFailure { throwable ->
                    CoreLogger.e("SettingActivity", "打印机配置删除失败", throwable)
                    val message = throwable.requestFailureTextOrNull()?.resolve(this@SettingActivity)
                        ?: getString(R.string.setting_ui_printer_operation_failed)
                    showToast(message)
                }
        }
    }

    /**
     * Checks the name first, then the one field the connection method needs: an IPv4 address for
     * ETHERNET or WIFI, a selected device for USB or BLUETOOTH, nothing for BUILT_IN. Only the
     * first problem found is shown.
     */
    private fun validatePrinterDialog(dialogState: PrinterConfigDialogUiState): Boolean {
        if (dialogState.printerName.isBlank()) {
            showToast(getString(R.string.setting_ui_enter_printer_name_2))
            return false
        }
        when (dialogState.connectionMethod) {
            PrinterConnectionMethodOption.BUILT_IN -> Unit
            PrinterConnectionMethodOption.ETHERNET, PrinterConnectionMethodOption.WIFI -> {
                if (!isValidIpv4Address(dialogState.printerIp)) {
                    showToast(getString(R.string.setting_ui_enter_a_valid_printer_ip))
                    return false
                }
            }

            PrinterConnectionMethodOption.USB,
            PrinterConnectionMethodOption.BLUETOOTH -> {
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

    /**
     * Example: " printer " resolves to PRINTER after trimming and case-insensitive matching; null,
     * blank or unknown text resolves to GENERAL.
     */
    private fun resolveInitialSection(section: String?): SettingSection {
        val normalized = section.orEmpty().trim()
        return SettingSection.entries.firstOrNull { it.name.equals(normalized, ignoreCase = true) } ?: SettingSection.GENERAL
    }

    private fun SettingScreenConfig.toCustomerDisplayContentMode(): CustomerDisplayContentMode =
        when (this) {
            SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT -> CustomerDisplayContentMode.COMBINED_CONTENT
            SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY -> CustomerDisplayContentMode.AD_ONLY
            SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY -> CustomerDisplayContentMode.ORDER_ONLY
        }

    /**
     * Title, starting value and placeholder for the KDS text dialog; only the order time range
     * action has specific texts, and any other action gets generic ones.
     */
    private fun SettingRowAction.kdsTextEditTitle(): String =
        when (this) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> getString(R.string.setting_order_display_time_range)
            else -> getString(R.string.setting_kds_settings)
        }

    private fun SettingRowAction.kdsTextEditCurrentValue(settings: KdsStationSettings): String =
        when (this) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> settings.localizedOrderTimeRangeText(this@SettingActivity)
            else -> ""
        }

    private fun SettingRowAction.kdsTextEditPlaceholder(): String =
        when (this) {
            SettingRowAction.EDIT_KDS_ORDER_TIME_RANGE -> getString(R.string.setting_for_example_last_3_h)
            else -> getString(R.string.setting_please_enter_content)
        }

    /**
     * Group-level dialog: the group's title becomes the terminal name, with fixed status,
     * description and requirement lines.
     */
    private fun SettingDeviceGroupUiState.toPaymentTerminalInfoDialogState(): PaymentTerminalInfoDialogUiState {
        return PaymentTerminalInfoDialogUiState(
            title = getString(R.string.setting_terminal),
            terminalName = title,
            statusText = getString(R.string.setting_waiting_for_real_terminal_capabilities_to_access),
            description = getString(R.string.setting_the_current_page_has_provided_the_payment_terminal_entrance_but),
            requirementLines = paymentTerminalRequirementLines()
        )
    }

    /**
     * Card-level dialog: the card's name and status are shown, and a blank description falls back
     * to a fixed capability text.
     */
    private fun SettingDeviceCardUiState.toPaymentTerminalInfoDialogState(): PaymentTerminalInfoDialogUiState {
        val capability = description.ifBlank {
            getString(R.string.setting_the_current_terminal_is_for_display_data_real_connection_payment)
        }
        return PaymentTerminalInfoDialogUiState(
            title = getString(R.string.setting_payment_terminal_details),
            terminalName = name,
            statusText = statusText,
            description = capability,
            requirementLines = paymentTerminalRequirementLines()
        )
    }

    private fun paymentTerminalRequirementLines(): List<String> =
        listOf(
            getString(R.string.setting_terminal_discovery_binding_or_serial_number_registration_protocol),
            getString(R.string.setting_payment_channel_parameters_merchant_number_and_key_distribution_interfac),
            getString(R.string.setting_collection_cancellation_and_refund_result_callback_sdk)
        )

    // Readers for the Compose State holders that back the screen state.
    companion object {

        private fun pendingReportTasks(state: State<List<OrderReportPendingTask>>): List<OrderReportPendingTask> =
            state.value

        private fun booleanFlag(state: State<Boolean?>): Boolean? = state.value

        private fun longValue(state: State<Long>): Long = state.value

        private fun printerConfig(state: State<PrinterConfigSnapshot>): PrinterConfigSnapshot = state.value

        private fun staffSession(state: State<PosStaffLoginSession?>): PosStaffLoginSession? = state.value
    }
}
