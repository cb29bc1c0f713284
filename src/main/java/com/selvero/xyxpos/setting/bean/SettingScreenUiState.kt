/*
 * Holds the whole settings screen's state in one immutable value: the navigation items plus one
 * state object per settings page. A change to any page means building a new instance.
 */
package com.selvero.xyxpos.setting.bean

/**
 * Printer and payment terminal pages share one device-list state type, and scale and card reader
 * share a placeholder type. Only tableClearSettings may be left out; it defaults to null.
 */
data class SettingScreenUiState(
    val navigationItems: List<SettingNavigationItemUiState>,
    val generalPage: GeneralSettingPageUiState,
    val businessPage: BusinessSettingPageUiState,
    val kdsPage: KdsSettingPageUiState,
    val devicePage: SettingShopDevicePageUiState,
    val printerPage: DeviceListSettingPageUiState,
    val cashDrawerPage: CashDrawerSettingPageUiState,
    val paymentTerminalPage: DeviceListSettingPageUiState,
    val customerDisplayPage: CustomerDisplaySettingPageUiState,
    val aboutPage: AboutSettingPageUiState,
    val scalePage: PlaceholderSettingPageUiState,
    val cardReaderPage: PlaceholderSettingPageUiState,
    val tableClearSettings: AutoTableClearSettingUiState? = null
)
