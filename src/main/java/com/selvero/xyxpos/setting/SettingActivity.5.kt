package com.selvero.xyxpos.setting

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.dms.showDmsEntryInSettings
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.setting.bean.SettingContentLoadState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingLocalSnapshotPart
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingSection

/**
 * 系统设置主页面：
 * 负责组装左侧导航与右侧详情。
 */
class SettingActivity : BasePosActivity() {

    /**
     * Each operation has its own instance, so the authorization state of one row flow does not
     * affect another.
     */
    private val deviceNameAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val tableAreaAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val addPrinterAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val editPrinterAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val kdsTimeoutAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val kdsWorkAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val kdsStallAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val kdsTextAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()
    private val cashInitialAmountAuthorization: CoreAuthorizedOperation = coreAuthorizedOperation()

    /**
     * Load state for each local part. It decides whether a section shows the reading text, the
     * failure text or its content.
     */
    private val localContentStates: SnapshotStateMap<SettingLocalSnapshotPart, SettingContentLoadState> =
        mutableStateMapOf()

    @Composable
    override fun PageContent() {
        val currentContext = LocalContext.current
        // Phase 0 shows an empty navigation, phase 1 enables local reads, and phase 2 builds the
        // full screen state. Each step waits one frame, so the first frame only draws the shell.
        val lifecyclePhase = remember { mutableIntStateOf(0) }
        // elapsedRealtime is monotonic, so the logged cost is not affected by wall-clock changes.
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
            // Time from first composition to full content, in milliseconds.
            Log.d("setting", "content ready cost=${SystemClock.elapsedRealtime() - startedAtElapsedRealtime}ms")
        }
        // The full screen state is built only once phase 2 is reached. Until then, navigation and
        // detail content come from the fallbacks below.
        val uiState = if (contentReady) rememberScreenUiState() else null
        // Keyed on enableLocalRead, so the empty phase-0 list is rebuilt once when phase 1 starts.
        // The payment, scan and label printer groups stay hidden until the full state replaces
        // this list.
        val navigationItems = uiState?.navigationItems ?: remember(currentContext, enableLocalRead) {
            if (!enableLocalRead) {
                emptyList()
            } else {
                val printerGroup = supportsPrinterSettings(
                    generalSystemSummary.deviceType,
                    generalSystemSummary.deviceTypeResolved
                )
                visibleSettingNavigationItems(
                    currentContext,
                    paymentGroup = false,
                    scanGroup = false,
                    labelPrinterGroup = false,
                    printerGroup = printerGroup
                )
            }
        }
        // A section that is not in the visible navigation falls back to GENERAL. This always
        // happens in phase 0, where the list is empty.
        val navigationSection = selectedSection.takeIf { current -> navigationItems.any { it.section == current } }
            ?: SettingSection.GENERAL
        val displayState = uiState?.let { screenState ->
            withLocalReadPlaceholder(
                uiState = screenState,
                section = navigationSection,
                contentStates = localContentStates,
                loadingText = getString(R.string.setting_reading_data),
                failedText = getString(R.string.setting_local_settings_load_failed)
            )
        }
        SettingScreen(
            section = navigationSection,
            uiState = displayState,
            onSectionClick = ::selectSection,
            navigationItems = navigationItems,
            canShowLocal = enableLocalRead,
            showDmsEntry = showDmsEntryInSettings(
                generalSystemSummary.deviceType,
                generalSystemSummary.deviceTypeResolved
            ),
            onRowAction = { action ->
                val contextSession = if (action == SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT) {
                    PosStaffSession.peekCurrentLoginSession()
                } else {
                    null
                }
                if (action != SettingRowAction.EDIT_CASH_DRAWER_INITIAL_AMOUNT || contextSession != null) {
                    when (action) {
                        // Device name and KDS station name share one authorization operation.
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

                        // These two actions run without any authorization step.
                        SettingRowAction.OPEN_CASH_DRAWER,
                        SettingRowAction.SWITCH_DEVICE_TYPE -> {
                            handleRowAction(action)
                        }

                        else -> runSettingAuthorized(action.permissionCode) {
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
            onRetryLoad = ::retrySectionLoad,
            onDeviceGroupClick = { group ->
                val permissionCode = when (group.groupKey) {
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
                val permissionCode = if (getPrinterDevices().any { it.id == device.deviceId }) {
                    "pos_settings_printer"
                } else {
                    null
                }
                if (permissionCode != null) {
                    editPrinterAuthorization.begin {
                        handleDeviceCardClick(device)
                    }
                } else {
                    handleDeviceCardClick(device)
                }
            },
            onPrinterEnabledChange = { device, enabled ->
                runSettingAuthorized("pos_settings_printer") {
                    handlePrinterEnabledChange(device, enabled)
                }
            },
            onReloadShopDevices = { loadShopDevicePage() },
            onLocalSwitchChange = ::handleLocalSwitchChange,
            onLocalValueChange = ::handleLocalValueChange,
            onAutoTableClearEnabledChange = { enabled ->
                runSettingAuthorized("pos_settings_business") {
                    saveAutoTableClearEnabled(enabled)
                }
            },
            onAutoTableClearDelayChange = { selectedMinutes ->
                runSettingAuthorized("pos_settings_business") {
                    saveAutoTableClearDelay(selectedMinutes)
                }
            }
        )
    }
}
