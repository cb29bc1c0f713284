/*
 * Builds the settings screen's UI state by taking a localized template and overlaying live device,
 * shop, KDS and display values onto it. The main builder fills only the page of the selected
 * section and leaves the other section pages as the template has them, so a section change needs a
 * new call. Navigation items go through one shared filter, reached from a Context-based overload
 * or one that uses the settingNavigationItems list. Small helpers turn device types, table-area
 * settings, display modes and KDS settings into visibility flags, selected option keys and summary
 * strings.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

/**
 * Each argument with a default can be left out: the device, printer and cash drawer pages then
 * come from previewSettingScreenUiState, and order sources default to just ORDER_SOURCE_ALL.
 * Navigation items, the table-clear state, the About rows and the payment terminal page are
 * rebuilt on every call. The business, KDS, general and customer display pages are rebuilt only
 * when their section is selected.
 */
fun buildSettingScreenUiState(
    context: Context,
    selectedSection: SettingSection,
    fontScaleLevel: AppFontScaleLevel,
    cardBackgroundLevel: AppCardBackgroundLevel,
    generalSystemSummary: SettingGeneralSystemSummaryUiState,
    aboutDeviceInfo: SettingAboutDeviceInfoUiState = SettingAboutDeviceInfoUiState(),
    kdsTimeoutSettings: KdsTimeoutSettings = KdsTimeoutSettings(),
    kdsStationSettings: KdsStationSettings = KdsStationSettings(),
    selectedOrderSourceOptions: Set<SettingOptionKey> = setOf(SettingOptionKey.ORDER_SOURCE_ALL),
    tableDisplayAreaSettings: TableDisplayAreaSettings = TableDisplayAreaSettings(),
    tableDisplayAreaSummary: String = "",
    orderVoicePromptEnabled: Boolean = true,
    orderFlowSettings: ShopOrderFlowSettings = ShopOrderFlowSettings(),
    customerDisplayMode: CustomerDisplayContentMode = CustomerDisplayContentMode.COMBINED_CONTENT,
    devicePage: SettingShopDevicePageUiState = previewSettingScreenUiState.devicePage,
    printerPage: DeviceListSettingPageUiState = previewSettingScreenUiState.printerPage,
    cashDrawerPage: CashDrawerSettingPageUiState = previewSettingScreenUiState.cashDrawerPage,
    pendingRecoveryTaskCount: Int = 0,
    screenLockEnabled: Boolean = false,
    showKdsSettings: Boolean = false,
    showCashDrawerSettings: Boolean = false,
    showCustomerDisplaySettings: Boolean = false,
    showAutoTableClearSetting: Boolean = false,
    showBusinessDataResetAction: Boolean = false,
    enableBusinessDataResetUnlockGesture: Boolean = false,
    canCheckAppUpdate: Boolean = false
): SettingScreenUiState {
    // Every copy below starts from this template, so titles, option lists and row order come from
    // it.
    val localized = localizedSettingScreenTemplate(context)
    return localized.copy(
        navigationItems = visibleSettingNavigationItems(
            context = context,
            showKdsSettings = showKdsSettings,
            showCashDrawerSettings = showCashDrawerSettings,
            showCustomerDisplaySettings = showCustomerDisplaySettings,
            showPrinterSettings = generalSystemSummary.deviceType.supportsPrinterSettings(
                deviceTypeResolved = generalSystemSummary.deviceTypeResolved
            )
        ),
        tableClearSettings = if (showAutoTableClearSetting) {
            // Delay and enabled flag are taken as-is from the shop order flow settings, with no
            // range check here.
            AutoTableClearSettingUiState(
                enabled = orderFlowSettings.autoTableClearEnabled,
                delayMinutes = orderFlowSettings.autoTableClearDelayMinutes
            )
        } else {
            // A null state leaves the auto table clear setting out of the UI state.
            null
        },
        aboutPage = localized.aboutPage.copy(
            // About rows are filled by their position in the template
            rows = localized.aboutPage.rows.mapIndexed { index, row ->
                when {
                    // This branch is tested before the index branches, so the update row keeps its
                    // template value even if it sits at one of positions 0 to 6; only its enabled
                    // flag follows canCheckAppUpdate.
                    row.rowAction == SettingRowAction.CHECK_APP_UPDATE -> row.copy(
                        enabled = canCheckAppUpdate
                    )
                    // Positions 0 to 6 map in turn to model, serial number, WLAN MAC, Bluetooth
                    // MAC, IP, app version and firmware version; reordering the template rows
                    // would put values under the wrong titles, and rows past index 6 are left
                    // unchanged.
                    index == 0 -> row.copy(valueText = aboutDeviceInfo.model)
                    index == 1 -> row.copy(valueText = aboutDeviceInfo.serialNumber)
                    index == 2 -> row.copy(valueText = aboutDeviceInfo.wlanMacAddress)
                    index == 3 -> row.copy(valueText = aboutDeviceInfo.bluetoothMacAddress)
                    index == 4 -> row.copy(valueText = aboutDeviceInfo.ipAddress)
                    index == 5 -> row.copy(valueText = aboutDeviceInfo.appVersion)
                    index == 6 -> row.copy(valueText = aboutDeviceInfo.firmwareVersion)
                    else -> row
                }
            }
        ),
        paymentTerminalPage = SettingPaymentTerminalUiStateFactory.build(context),
        businessPage = if (selectedSection == SettingSection.BUSINESS) {
            // True only when the device type is resolved and is neither KDS nor DINING_QUEUE; an
            // unresolved type hides the ordering settings whatever its value.
            val showKdsToggle = generalSystemSummary.deviceTypeResolved &&
                generalSystemSummary.deviceType != BackendDeviceType.KDS &&
                generalSystemSummary.deviceType != BackendDeviceType.DINING_QUEUE
            localized.businessPage.copy(
                basicRows = localized.businessPage.basicRows.mapIndexed { index, row ->
                    when (index) {
                        // Basic rows are filled by position as well: row 0 shows the device type,
                        // row 1 the service status and row 2 the device name.
                        0 -> row.withDeviceTypeState(
                            summary = generalSystemSummary,
                            fixedDevicePurpose = context.resources.getBoolean(
                                com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose
                            )
                        )
                        // The service status row carries both the status text and a colour tone
                        // from the online flag.
                        1 -> {
                            row.copy(
                                statusText = generalSystemSummary.deviceServiceStatusText,
                                statusTone = when (generalSystemSummary.deviceServiceOnline) {
                                    // Null means the online state is not known yet, so the neutral
                                    // tone is used instead of success or warning.
                                    true -> SettingStatusTone.SUCCESS
                                    false -> SettingStatusTone.WARNING
                                    null -> SettingStatusTone.NORMAL
                                },
                                rowAction = if (enableBusinessDataResetUnlockGesture) {
                                    SettingRowAction.TAP_BUSINESS_ONLINE_STATUS
                                } else {
                                    null
                                }
                            )
                        }
                        // The same device name text is also shown on the KDS station row.
                        2 -> row.copy(valueText = generalSystemSummary.deviceNameText)
                        else -> row
                    }
                },
                showOrderingSettings = showKdsToggle,
                areaRow = localized.businessPage.areaRow.copy(
                    valueText = tableDisplayAreaSummary.ifBlank {
                        // A blank or whitespace-only summary, including the default empty string,
                        // is shown as the all-areas label.
                        context.getString(com.selvero.xyxpos.core.R.string.core_common_all_areas)
                    }
                ),
                sourceGroup = localized.businessPage.sourceGroup.copy(
                    options = localized.businessPage.sourceGroup.options.map { option ->
                        option.copy(selected = option.optionKey in selectedOrderSourceOptions)
                    }
                ),
                tableRangeGroup = localized.businessPage.tableRangeGroup.copy(
                    options = localized.businessPage.tableRangeGroup.options.map { option ->
                        option.copy(
                            selected = option.optionKey == tableDisplayAreaSettings.toTableRangeOptionKey()
                        )
                    }
                ),
                showTableRangeGroup = selectedOrderSourceOptions.shouldShowMobileTableOrderRange(),
                voicePromptRow = localized.businessPage.voicePromptRow.copy(
                    switchChecked = orderVoicePromptEnabled
                ),
                showDataResetAction = showBusinessDataResetAction
            )
        } else {
            // When the business section is not selected, the template page is returned unchanged
            // and none of the live values are applied.
            localized.businessPage
        },
        kdsPage = if (selectedSection == SettingSection.KDS) {
            // The three timeout rows share one minutes format; for example an
            // aboutToTimeoutMinutes of 5 is passed as the format argument 5.
            localized.kdsPage.copy(
                aboutToTimeoutRow = localized.kdsPage.aboutToTimeoutRow.copy(
                    valueText = context.getString(
                        R.string.setting_min_format,
                        kdsTimeoutSettings.aboutToTimeoutMinutes
                    )
                ),
                timeoutRow = localized.kdsPage.timeoutRow.copy(
                    valueText = context.getString(
                        R.string.setting_min_format,
                        kdsTimeoutSettings.timeoutMinutes
                    )
                ),
                seriousTimeoutRow = localized.kdsPage.seriousTimeoutRow.copy(
                    valueText = context.getString(
                        R.string.setting_min_format,
                        kdsTimeoutSettings.seriousTimeoutMinutes
                    )
                ),
                workModeRow = localized.kdsPage.workModeRow.copy(
                    valueText = buildKdsWorkModeSummary(
                        context = context,
                        kdsStationSettings = kdsStationSettings
                    )
                ),
                stationRow = localized.kdsPage.stationRow.copy(
                    valueText = generalSystemSummary.deviceNameText
                ),
                voicePromptRow = localized.kdsPage.voicePromptRow.copy(
                    switchChecked = kdsStationSettings.voicePromptEnabled
                ),
                mergeSameDishRow = localized.kdsPage.mergeSameDishRow.copy(
                    switchChecked = kdsStationSettings.mergeSameDishEnabled
                ),
                orderTimeRangeRow = localized.kdsPage.orderTimeRangeRow.copy(
                    valueText = kdsStationSettings.localizedOrderTimeRangeText(context)
                ),
                stallBindingRow = localized.kdsPage.stallBindingRow.copy(
                    valueText = buildStallBindingSummary(
                        context = context,
                        kdsStationSettings = kdsStationSettings
                    )
                ),
                localSoldOutRow = localized.kdsPage.localSoldOutRow.copy(
                    switchChecked = kdsStationSettings.allowLocalSoldOut
                )
            )
        } else {
            // Unselected, the KDS page keeps the template's values.
            localized.kdsPage
        },
        generalPage = if (selectedSection == SettingSection.GENERAL) {
            // The general page matches rows by their rowAction rather than by position, so it does
            // not depend on row order in the template.
            val shouldShowBackgroundSettings = generalSystemSummary.supportsBackgroundSettings
            localized.generalPage.copy(
                showBackgroundSettings = shouldShowBackgroundSettings,
                topRows = localized.generalPage.topRows.map { row ->
                    when (row.rowAction) {
                        // Top rows with any other action are passed through unchanged.
                        SettingRowAction.OPEN_SYSTEM_SOUND_SETTINGS -> row.copy(
                            valueText = generalSystemSummary.soundValueText
                        )
                        SettingRowAction.OPEN_SYSTEM_NETWORK_SETTINGS -> row.copy(
                            valueText = generalSystemSummary.networkValueText
                        )
                        SettingRowAction.OPEN_APP_LANGUAGE_DIALOG -> row.copy(
                            valueText = generalSystemSummary.languageValueText
                        )
                        else -> row
                    }
                },
                fontSizeGroup = localized.generalPage.fontSizeGroup.copy(
                    options = localized.generalPage.fontSizeGroup.options.map { option ->
                        val isSelected = when (fontScaleLevel) {
                            // The when covers every font scale level, so a new level will not
                            // compile until it is mapped to an option key here.
                            AppFontScaleLevel.DEFAULT -> option.optionKey == SettingOptionKey.FONT_SIZE_DEFAULT
                            AppFontScaleLevel.LARGE -> option.optionKey == SettingOptionKey.FONT_SIZE_LARGE
                            AppFontScaleLevel.EXTRA_LARGE -> option.optionKey == SettingOptionKey.FONT_SIZE_EXTRA_LARGE
                        }
                        // At most one option in the group is selected for a level; if the template
                        // lacks the matching key, none are selected.
                        option.copy(selected = isSelected)
                    }
                ),
                cardBackgroundGroup = localized.generalPage.cardBackgroundGroup.copy(
                    options = localized.generalPage.cardBackgroundGroup.options.map { option ->
                        option.copy(
                            selected = option.optionKey.cardBackgroundLevel == cardBackgroundLevel
                        )
                    }
                ),
                middleRows = localized.generalPage.middleRows.map { row ->
                    when (row.rowAction) {
                        // Brightness text goes on the display settings row and the network
                        // environment text on the HTTP config row.
                        SettingRowAction.OPEN_SYSTEM_DISPLAY_SETTINGS -> row.copy(
                            valueText = generalSystemSummary.brightnessValueText
                        )
                        SettingRowAction.OPEN_HTTP_ENV_CONFIG -> row.copy(
                            valueText = generalSystemSummary.networkEnvironmentValueText
                        )
                        else -> row
                    }
                },
                actionRows = listOf(
                    SettingRowUiState(
                        title = context.getString(R.string.setting_recovery),
                        subtitle = context.getString(R.string.setting_order_sync),
                        valueText = if (pendingRecoveryTaskCount > 0) {
                            // A count above zero shows the pending format, for example 3 gives the
                            // pending text with 3; zero or a negative count shows the no-pending
                            // text. The recovery row always comes first, ahead of the template's
                            // action rows.
                            context.getString(R.string.setting_pending_format, pendingRecoveryTaskCount)
                        } else {
                            context.getString(R.string.setting_no_pending_tasks)
                        },
                        showChevron = true,
                        rowAction = SettingRowAction.OPEN_RECOVERY_TASKS
                    )
                ) + localized.generalPage.actionRows.map { row ->
                    if (row.rowAction == SettingRowAction.TOGGLE_APP_SCREEN_LOCK) {
                        // Only the screen lock row's switch is synced; the other action rows stay
                        // as in the template.
                        row.copy(switchChecked = screenLockEnabled)
                    } else {
                        row
                    }
                }
            )
        } else {
            // Unselected, the general page keeps the template's rows, recovery row included.
            localized.generalPage
        },
        customerDisplayPage = if (selectedSection == SettingSection.CUSTOMER_DISPLAY) {
            // Each display mode option is marked selected when its key converts to the current
            // content mode.
            localized.customerDisplayPage.copy(
                displayModes = localized.customerDisplayPage.displayModes.map { option ->
                    option.copy(
                        selected = option.optionKey.toCustomerDisplayContentMode() == customerDisplayMode
                    )
                },
                notice = localized.customerDisplayPage.notice.copy(
                    title = context.getString(R.string.setting_display_content),
                    lines = listOf(
                        context.getString(
                            R.string.setting_regular_ordering_detailed_verification_information_including_dish_name_o
                        ),
                        context.getString(
                            R.string.setting_member_information_when_checking_members_the_customer_display_screen_wil
                        ),
                        context.getString(
                            R.string.setting_qr_payment_when_customers_choose_qr_payment_the_display_automatically
                        )
                    )
                )
            )
        } else {
            // Unselected, the customer display page keeps the template's options and notice.
            localized.customerDisplayPage
        },
        devicePage = devicePage,
        printerPage = printerPage,
        cashDrawerPage = cashDrawerPage
    )
}

/**
 * The mobile table order range group shows when the selection includes either ALL or mobile table
 * order; for example a set holding only another source hides it, and an empty set also hides it.
 */
fun Set<SettingOptionKey>.shouldShowMobileTableOrderRange(): Boolean {
    return SettingOptionKey.ORDER_SOURCE_ALL in this ||
        SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER in this
}

/**
 * Uses the Context to build localized navigation items before filtering them.
 */
fun visibleSettingNavigationItems(
    context: Context,
    showKdsSettings: Boolean,
    showCashDrawerSettings: Boolean,
    showCustomerDisplaySettings: Boolean,
    showPrinterSettings: Boolean
): List<SettingNavigationItemUiState> {
    return filterVisibleSettingNavigationItems(
        items = localizedSettingNavigationItems(context),
        showKdsSettings = showKdsSettings,
        showCashDrawerSettings = showCashDrawerSettings,
        showCustomerDisplaySettings = showCustomerDisplaySettings,
        showPrinterSettings = showPrinterSettings
    )
}

/**
 * Filters the settingNavigationItems list with the same rules, for callers without a Context.
 */
fun visibleSettingNavigationItems(
    showKdsSettings: Boolean,
    showCashDrawerSettings: Boolean,
    showCustomerDisplaySettings: Boolean,
    showPrinterSettings: Boolean
): List<SettingNavigationItemUiState> {
    return filterVisibleSettingNavigationItems(
        items = settingNavigationItems,
        showKdsSettings = showKdsSettings,
        showCashDrawerSettings = showCashDrawerSettings,
        showCustomerDisplaySettings = showCustomerDisplaySettings,
        showPrinterSettings = showPrinterSettings
    )
}

private fun filterVisibleSettingNavigationItems(
    items: List<SettingNavigationItemUiState>,
    showKdsSettings: Boolean,
    showCashDrawerSettings: Boolean,
    showCustomerDisplaySettings: Boolean,
    showPrinterSettings: Boolean
): List<SettingNavigationItemUiState> {
    // Payment terminal, electronic scale and card reader entries are always removed, whatever
    // flags are passed.
    return items.filterNot { item ->
        item.section in setOf(
            SettingSection.PAYMENT_TERMINAL,
            SettingSection.ELECTRONIC_SCALE,
            SettingSection.CARD_READER
        )
    }.filter { item ->
        (item.section != SettingSection.KDS || showKdsSettings) &&
            (item.section != SettingSection.PRINTER || showPrinterSettings) &&
            (item.section != SettingSection.CASH_DRAWER || showCashDrawerSettings) &&
            (item.section != SettingSection.CUSTOMER_DISPLAY || showCustomerDisplaySettings)
    }
}

/**
 * True only when the purpose is not fixed, the type is resolved and not null, and it is neither
 * KDS nor SELF_SERVICE. For example a resolved CASHIER with fixedDevicePurpose false gives true,
 * and the same device with fixedDevicePurpose true gives false.
 */
fun BackendDeviceType?.supportsCashDrawerAndCustomerDisplaySettings(
    deviceTypeResolved: Boolean,
    fixedDevicePurpose: Boolean = false
): Boolean {
    return !fixedDevicePurpose &&
        deviceTypeResolved &&
        this != null &&
        this != BackendDeviceType.KDS &&
        this != BackendDeviceType.SELF_SERVICE
}

/**
 * An account avatar is supported only for a resolved CASHIER or SERVER; a null or unresolved type
 * gives false.
 */
fun BackendDeviceType?.supportsSettingsAccountAvatar(
    deviceTypeResolved: Boolean
): Boolean {
    return deviceTypeResolved &&
        (this == BackendDeviceType.CASHIER || this == BackendDeviceType.SERVER)
}

/**
 * Maps the area settings to one of two range option keys, which the table range group then
 * compares against its options.
 */
private fun TableDisplayAreaSettings.toTableRangeOptionKey(): SettingOptionKey {
    return when {
        // Any state with allAreasEnabled false maps to the selected-area-only key, whatever areas
        // are chosen.
        allAreasEnabled -> SettingOptionKey.TABLE_RANGE_ALL
        else -> SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY
    }
}

/**
 * The when has no else branch, so a new display config value must be mapped here before the code
 * compiles.
 */
private fun SettingScreenConfig.toCustomerDisplayContentMode(): CustomerDisplayContentMode {
    return when (this) {
        SettingScreenConfig.CUSTOMER_DISPLAY_COMBINED_CONTENT ->
            CustomerDisplayContentMode.COMBINED_CONTENT
        SettingScreenConfig.CUSTOMER_DISPLAY_AD_ONLY ->
            CustomerDisplayContentMode.AD_ONLY
        SettingScreenConfig.CUSTOMER_DISPLAY_ORDER_ONLY ->
            CustomerDisplayContentMode.ORDER_ONLY
    }
}

/**
 * Labels follow the declaration order of KdsWorkResponsibility, not the order of the stored set;
 * for example responsibilities of PASS and GARNISH give the prep label, then " / ", then the
 * pass-the-dishes label.
 */
private fun buildKdsWorkModeSummary(
    context: Context,
    kdsStationSettings: KdsStationSettings
): String {
    // Responsibilities in the set that are not enum entries cannot appear, since the filter walks
    // the enum entries.
    return KdsWorkResponsibility.entries
        .filter { it in kdsStationSettings.workResponsibilities }
        .map { responsibility ->
            context.getString(
                when (responsibility) {
                    KdsWorkResponsibility.GARNISH -> com.selvero.xyxpos.core.R.string.core_common_prep
                    KdsWorkResponsibility.COOKING -> com.selvero.xyxpos.core.R.string.core_make
                    KdsWorkResponsibility.PASS -> com.selvero.xyxpos.core.R.string.core_pass_the_dishes
                }
            )
        }
        .joinToString(" / ")
        .ifBlank {
            // An empty responsibility set joins to an empty string, which becomes the
            // not-configured label.
            context.getString(com.selvero.xyxpos.core.R.string.core_common_not_configured)
        }
}

/**
 * Summarizes the stall binding shown on the KDS page from the binding mode and the bound stall
 * ids.
 */
private fun buildStallBindingSummary(
    context: Context,
    kdsStationSettings: KdsStationSettings
): String {
    return when (kdsStationSettings.stallBindingMode) {
        // ALL mode shows the all-stations label and ignores any bound ids.
        KdsStallBindingMode.ALL -> context.getString(
            com.selvero.xyxpos.core.R.string.core_common_all_stations
        )
        KdsStallBindingMode.PARTIAL -> when {
            // PARTIAL with no bound ids shows the generic selected-stations label instead of a
            // zero count.
            kdsStationSettings.boundStallIds.isEmpty() -> context.getString(
                com.selvero.xyxpos.core.R.string.core_common_selected_stations
            )
            else -> context.getString(
                R.string.setting_selected_stations_format,
                kdsStationSettings.boundStallIds.size
            )
        }
    }
}
