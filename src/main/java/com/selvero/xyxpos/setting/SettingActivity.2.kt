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

class SettingActivity : BasePosActivity() {
    override val allowsMasterRecovery: Boolean = true

    private var selectedSection by mutableStateOf(SettingSection.GENERAL)
    private var generalSystemSummary by mutableStateOf(SettingGeneralSystemSummaryUiState())
    private var aboutDeviceInfo by mutableStateOf(SettingAboutDeviceInfoUiState())
    private var kdsTimeoutSettings by mutableStateOf(KdsTimeoutSettings())
    private var kdsStationSettings by mutableStateOf(KdsStationSettings())
    private var customerDisplayMode by
        mutableStateOf(CustomerDisplayContentMode.COMBINED_CONTENT)

    private var businessPreferencesSaveJob: Job? = null
    /**
     * The business operations here, like the printer and KDS ones below, share a permission code
     * with their neighbours. Each action still gets its own operation object.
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
    private var storeConfigurationSyncState by
        mutableStateOf(StoreConfigurationSyncUiState())
    /**
     * A linked set keeps tasks in the order they were added and holds each task at most once.
     */
    private val storeConfigurationSyncRetries = linkedSetOf<RealDataSyncTask>()
    private var storeConfigurationSyncJob: Job? = null
    private var backgroundImageDialogVisible by mutableStateOf(false)
    private var kdsTimeoutDialogVisible by mutableStateOf(false)
    private var kdsWorkResponsibilityDialogVisible by mutableStateOf(false)
    private var kdsStallBindingDialogVisible by mutableStateOf(false)
    private var kdsStalls by mutableStateOf<List<ShopStallEntity>>(emptyList())
    private var kdsTextEditAction by mutableStateOf<SettingRowAction?>(null)
    private var tableDisplayAreaDialogVisible by mutableStateOf(false)
    /**
     * Starts with only the "all sources" option selected.
     */
    private var selectedOrderSourceOptions by
        mutableStateOf(setOf(SettingOptionKey.ORDER_SOURCE_ALL))
    private var tableDisplayAreaSettings by mutableStateOf(TableDisplayAreaSettings())
    /**
     * Empty until a summary is built from the table area settings.
     */
    private var tableDisplayAreaSummary by mutableStateOf("")
    private var orderVoicePromptEnabled by mutableStateOf(true)
    private var orderFlowSettings by mutableStateOf(ShopOrderFlowSettings())
    private var shopFlowSettingsReady by mutableStateOf(value = false)
    /**
     * A plain field, not Compose state, so changing it never triggers recomposition. The same
     * holds for the other plain `var` flags below.
     */
    private var savingTableClearSettings = false
    /**
     * Read once when the activity is constructed; later changes to the runtime cache do not reach
     * this field.
     */
    private val initialPrinterSnapshot = SettingPrinterRuntimeCache.peek()
    private var printerDevices by mutableStateOf(initialPrinterSnapshot?.devices.orEmpty())
    private var printerRuntimeStatuses by mutableStateOf(
        initialPrinterSnapshot?.runtimeStatuses.orEmpty()
    )
    /**
     * True only when a printer snapshot existed at construction, so cached devices and statuses
     * count as ready content without waiting for a load.
     */
    private var printerContentReady by mutableStateOf(initialPrinterSnapshot != null)
    private var printerLoadErrorMessage: String? by mutableStateOf(null)
    private var cashReserveAmount: String? by mutableStateOf(null)
    private var cashInitialAmountTarget: String? by mutableStateOf(null)
    private val cashInitialAmountAuthorization =
        authorizedActions.newOperation("pos_settings_editCashReserve")
    private var cashInitialAmountEditDialogVisible by mutableStateOf(false)
    private var cashInitialAmountSubmitting by mutableStateOf(false)
    private var printerDialogUiState: Any? by mutableStateOf(null)
    private var paymentTerminalDialogUiState: Any? by mutableStateOf(null)
    private var businessDataResetUnlockDialogVisible by mutableStateOf(false)
    private var businessDataResetConfirmDialogVisible by mutableStateOf(false)
    private var businessDataResetScope by mutableStateOf(BusinessDataResetScope.ALL)
    private var businessDataResetReleaseUnlocked by mutableStateOf(false)
    private val businessDataResetAccessController = BusinessDataResetAccessController(false)
    private var deviceNameDialogVisible by mutableStateOf(false)
    private var deviceNameDialogTitle by mutableStateOf("")
    /**
     * Seeded from the device list `SettingShopDeviceRepository` already holds, so the page can
     * show devices right away. With no held list it starts in the loading state.
     */
    private var shopDevicePageUiState by mutableStateOf(
        SettingShopDeviceRepository.peekDevices()
            ?.let { devices -> SettingShopDevicePageUiState(devices = devices) }
            ?: SettingShopDevicePageUiState(loadingDevices = true)
    )
    private var shopDeviceTypeSwitchTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    private var deviceTypeSwitchInProgress by mutableStateOf(false)
    private var shopDeviceLoadJob: Job? = null
    private var navigationDeviceTypeRefreshJob: Job? = null
    private var resumeRefreshJob: Job? = null
    private var localSettingsRefreshJob: Job? = null
    private var waitlistRefreshJob: Job? = null
    private var shopDeviceMasterSwitchTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    private var localMasterConfirmationRequested by mutableStateOf(false)
    private var returnAfterLocalMasterSwitch = false
    private var shopDeviceDeleteTarget by
        mutableStateOf<SettingShopDeviceUiState?>(null)
    private var printerLoadJob: Job? = null
    private var kdsStallLoadJob: Job? = null
    private var printerOperationRunning = false
    private var topBarSearchVisible = false
    private var topBarLeadingBackToMenuEnabled = false
    private var autoOpenOrderApprovalDialogEnabled = false

    // 关于页 SN 连续点击检测
    private var aboutSnConsecutiveTapCount = 0
    private var lastAboutSnTapElapsedMillis = 0L
    private val localContentStates =
        mutableStateMapOf<SettingLocalSnapshotPart, SettingContentLoadState>()

    /**
     * Created on first use without any locking.
     */
    private val shopRepository by lazy(LazyThreadSafetyMode.NONE) { LocalShopRepository() }

    /**
     * 监听 DeviceIdentifierUtils 的 SN 变更事件，
     * 更新关于页显示的设备 SN，空白时显示 "--"。
     */
    private val deviceSnChangedListener = object :
        DeviceIdentifierUtils.DeviceSnChangedListener {
        override fun onDeviceSnChanged(oldSn: String, newSn: String) {
            // Empty or whitespace-only serial numbers show as "--". Only the new value is used and
            // `oldSn` is ignored.
            val displayValue = newSn.trim().ifBlank { "--" }
            // `copy` replaces just the serial number, so the other about-page fields stay as they
            // were.
            aboutDeviceInfo = aboutDeviceInfo.copy(serialNumber = displayValue)
        }
    }

}
