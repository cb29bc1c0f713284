/*
 * Draws the settings screen as two panes: a navigation pane, and a rounded content surface that
 * holds a single lazy list whose items depend on the selected section. SettingScreen picks one
 * LazyListScope builder for each SettingSection and passes it only the page state and callbacks
 * that section uses. Each builder adds uniquely keyed items to the shared LazyColumn, and several
 * of them stop early after adding a single loading, error or empty item. Data comes in only
 * through UiState parameters and every user action goes out through a callback. The only thing
 * kept here is the list's scroll position.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.bean.AboutSettingPageUiState
import com.selvero.xyxpos.setting.bean.AutoTableClearSettingUiState
import com.selvero.xyxpos.setting.bean.BusinessSettingPageUiState
import com.selvero.xyxpos.setting.bean.CashDrawerSettingPageUiState
import com.selvero.xyxpos.setting.bean.CustomerDisplaySettingPageUiState
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.GeneralSettingPageUiState
import com.selvero.xyxpos.setting.bean.KdsSettingPageUiState
import com.selvero.xyxpos.setting.bean.PlaceholderSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingRowAction
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingScreenConfig
import com.selvero.xyxpos.setting.bean.SettingScreenUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.setting.component.SettingAppearanceOptionRow
import com.selvero.xyxpos.setting.component.SettingCustomerDisplayModePanel
import com.selvero.xyxpos.setting.component.SettingDeviceCardItem
import com.selvero.xyxpos.setting.component.SettingHomeBackgroundRow
import com.selvero.xyxpos.setting.component.SettingInfoNoticeCard
import com.selvero.xyxpos.setting.component.SettingListRowItem
import com.selvero.xyxpos.setting.component.SettingOptionGroupCard
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard
import com.selvero.xyxpos.setting.component.SettingShopDeviceRowCard

/**
 * Entry composable for the settings screen. navigationItems defaults to the list inside state and
 * falls back to an empty list when state is null. Each callback defaults to a no-op, so a caller
 * supplies only the ones its sections need. showDmsEntry reaches only the general section. The
 * resource flag read below decides whether the general section shows its background options.
 */
@Composable
fun SettingScreen(
    selectedSection: SettingSection,
    state: SettingScreenUiState?,
    onSectionSelected: (SettingSection) -> Unit,
    navigationItems: List<SettingNavigationItemUiState> = state?.navigationItems.orEmpty(),
    showNavigation: Boolean = true,
    showDmsEntry: Boolean = false,
    onRowActionClick: (SettingRowAction) -> Unit = {},
    onOptionClick: (SettingOptionKey) -> Unit = {},
    onScreenConfigClick: (SettingScreenConfig) -> Unit = {},
    onDeviceGroupActionClick: (SettingDeviceGroupUiState) -> Unit = {},
    onDeviceCardClick: (SettingDeviceCardUiState) -> Unit = {},
    onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit = { _, _ -> },
    onRefresh: () -> Unit = {},
    onSetMaster: (SettingShopDeviceUiState) -> Unit = {},
    onDelete: (SettingShopDeviceUiState) -> Unit = {},
    onAutoTableClearEnabledChange: (Boolean) -> Unit = {},
    onAutoTableClearDelaySelected: (Int) -> Unit = {}
) {
    // Devices built for the ad purpose hide the POS background settings.
    val showPosBackgroundSettings = !booleanResource(com.selvero.xyxpos.core.R.bool.ad_fixed_device_purpose)
    // The navigation slot and the content slot are filled separately. The content slot receives a
    // modifier from the layout and applies it to the Surface, so the layout controls the size and
    // placement of the content pane.
    SettingPageLayout(
        navigationContent = {
            if (showNavigation) {
                // Clicking a navigation entry only reports the section through onSectionSelected.
                // The caller must then pass the new selectedSection back in for the content to
                // change.
                SettingNavigationPanel(
                    selectedSection = selectedSection,
                    navigationItems = navigationItems,
                    onSectionSelected = onSectionSelected
                )
            } else {
                // When navigation is hidden, a placeholder still fills the navigation slot so the
                // layout keeps both panes.
                SettingNavigationPlaceholder()
            }
        },
        contentContent = { modifier ->
            Surface(
                modifier = modifier,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.sdp()),
                color = androidx.compose.ui.graphics.Color(0xFFF4F4F5)
            ) {
                // A null state means no page data is available yet. With navigation shown, a
                // placeholder appears, titled with the label of the navigation item whose section
                // matches. If no item matches, the title is an empty string. With navigation
                // hidden, the surface stays empty.
                if (state == null) {
                    // Unlike the navigation slot, the content area has no fallback when navigation
                    // is hidden and state is null; nothing is drawn inside the surface.
                    if (showNavigation) {
                        SettingContentPlaceholder(
                            title = navigationItems.firstOrNull { it.section == selectedSection }?.title.orEmpty()
                        )
                    }
                } else {
                    // The list state is remembered with selectedSection as its key. Switching
                    // sections therefore creates a fresh state, and the new page starts at the top
                    // instead of inheriting the old scroll offset. Recompositions within the same
                    // section keep the current position.
                    val listState = remember(selectedSection) { LazyListState() }
                    // All sections share this one LazyColumn. The item keys used by each builder
                    // only need to be unique within the section currently shown.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(
                            horizontal = if (selectedSection == SettingSection.CUSTOMER_DISPLAY) 16.sdp() else 32.sdp(),
                            vertical = 32.sdp()
                        ),
                        verticalArrangement = Arrangement.spacedBy(24.sdp())
                    ) {
                        // Each branch hands one page of the state to its builder. Only the branch
                        // for the selected section adds items on a given composition.
                        when (selectedSection) {
                            // The general section is the only one that receives showDmsEntry and
                            // the resource-derived background flag.
                            SettingSection.GENERAL -> GeneralSettingSection(
                                uiState = state.generalPage,
                                onRowActionClick = onRowActionClick,
                                onOptionClick = onOptionClick,
                                showDmsEntry = showDmsEntry,
                                showPosBackgroundSettings = showPosBackgroundSettings
                            )
                            // The business section gets the separate, nullable auto table-clear
                            // state alongside its own page.
                            SettingSection.BUSINESS -> BusinessSettingSection(
                                uiState = state.businessPage,
                                tableClearSettings = state.tableClearSettings,
                                onAutoTableClearEnabledChange = onAutoTableClearEnabledChange,
                                onAutoTableClearDelaySelected = onAutoTableClearDelaySelected,
                                onRowActionClick = onRowActionClick,
                                onOptionClick = onOptionClick
                            )
                            // The KDS section only reacts to row taps, so it needs only
                            // onRowActionClick.
                            SettingSection.KDS -> KdsSettingSection(
                                uiState = state.kdsPage,
                                onRowActionClick = onRowActionClick
                            )
                            // The store equipment list has its own refresh, set-master and delete
                            // callbacks and does not use the row-action flow.
                            SettingSection.DEVICE -> ShopDeviceSettingSection(
                                uiState = state.devicePage,
                                onRefresh = onRefresh,
                                onSetMaster = onSetMaster,
                                onDelete = onDelete
                            )
                            // Only the printer page passes a title action, which places
                            // PrinterTitleAction to the right of its page title.
                            SettingSection.PRINTER -> DeviceListSettingSection(
                                uiState = state.printerPage,
                                onGroupActionClick = onDeviceGroupActionClick,
                                onDeviceCardClick = onDeviceCardClick,
                                onDeviceEnabledChange = onDeviceEnabledChange,
                                titleAction = { PrinterTitleAction() }
                            )
                            SettingSection.CASH_DRAWER -> CashDrawerSettingSection(
                                uiState = state.cashDrawerPage,
                                onRowActionClick = onRowActionClick
                            )
                            // Payment terminals use the same device-list builder but pass an empty
                            // enabled-change handler. Card switch changes here never reach
                            // onDeviceEnabledChange, which is therefore only called from printer
                            // cards.
                            SettingSection.PAYMENT_TERMINAL -> DeviceListSettingSection(
                                uiState = state.paymentTerminalPage,
                                onGroupActionClick = onDeviceGroupActionClick,
                                onDeviceCardClick = onDeviceCardClick,
                                onDeviceEnabledChange = { _, _ -> }
                            )
                            // Electronic scale and card reader both render static placeholder
                            // pages. They differ only in the page state passed in.
                            SettingSection.ELECTRONIC_SCALE -> PlaceholderSettingSection(
                                uiState = state.scalePage
                            )
                            SettingSection.CARD_READER -> PlaceholderSettingSection(
                                uiState = state.cardReaderPage
                            )
                            // The customer display section is drawn with 16 horizontal padding
                            // instead of 32, as set in contentPadding above.
                            SettingSection.CUSTOMER_DISPLAY -> CustomerDisplaySettingSection(
                                uiState = state.customerDisplayPage,
                                onModeClick = onScreenConfigClick
                            )
                            // The about section is a page title followed by plain setting rows.
                            SettingSection.ABOUT -> AboutSettingSection(
                                uiState = state.aboutPage,
                                onRowActionClick = onRowActionClick
                            )
                        }
                    }
                }
            }
        }
    )

}

/**
 * Adds one list item per row. Each key is built from the prefix, the row's action and its title.
 * For example, prefix "about", a null action and the title "Version" give "about_null_Version".
 * Rows passed in one call must differ in action or title, because LazyColumn rejects duplicate
 * keys. The prefix keeps groups from colliding with each other.
 */
private fun LazyListScope.settingRows(
    keyPrefix: String,
    rows: List<SettingRowUiState>,
    onRowActionClick: (SettingRowAction) -> Unit
) {
    // The index is ignored; only the key and the row itself are used.
    itemsIndexed(
        rows,
        key = { _, row -> "${keyPrefix}_${row.rowAction}_${row.title}" }
    ) { _, item ->
        SettingListRowItem(
            state = item,
            onClick = item.rowAction?.let { action -> { onRowActionClick(action) } }
        )
    }
}

/**
 * Builds the general page in this order: title, font size options, optional background options,
 * menu card style, three row groups and an optional DMS entry. Option taps report the tapped
 * option's optionKey through onOptionClick.
 */
private fun LazyListScope.GeneralSettingSection(
    uiState: GeneralSettingPageUiState,
    onRowActionClick: (SettingRowAction) -> Unit,
    onOptionClick: (SettingOptionKey) -> Unit,
    showDmsEntry: Boolean,
    showPosBackgroundSettings: Boolean
) {
    // Item keys are fixed strings, so items keep their identity across recompositions when the
    // general page state changes.
    item(key = "general_title") { SettingPageTitle(uiState.title) }
    // Each font size option supplies its own label and selected flag. Choosing one passes that
    // option's optionKey up, and the caller updates which option is selected.
    item(key = "general_font_size") {
        SettingAppearanceOptionRow(
            title = uiState.fontSizeGroup.title,
            subtitle = uiState.fontSizeGroup.description,
            options = uiState.fontSizeGroup.options,
            label = { it.label },
            selected = { it.selected },
            onSelect = { onOptionClick(it.optionKey) }
        )
    }
    // Background options need both the device-level resource flag and the page state's own flag.
    // If either is false, both background items are left out.
    if (showPosBackgroundSettings && uiState.showBackgroundSettings) {
        // The subtitle comes from a string resource, while the title comes from the page state.
        item(key = "general_card_background") {
            SettingAppearanceOptionRow(
                title = uiState.cardBackgroundGroup.title,
                subtitle = stringResource(R.string.setting_card_background_description),
                options = uiState.cardBackgroundGroup.options,
                label = { it.label },
                selected = { it.selected },
                onSelect = { onOptionClick(it.optionKey) }
            )
        }
        // Tapping the home background row always sends OPEN_BACKGROUND_IMAGE_DIALOG. No per-row
        // action is read from the state.
        item(key = "general_home_background") {
            SettingHomeBackgroundRow(
                onClick = { onRowActionClick(SettingRowAction.OPEN_BACKGROUND_IMAGE_DIALOG) }
            )
        }
    }
    item(key = "general_menu_card_style") {
        GeneralMenuCardStyle()
    }
    // The three row groups use different prefixes. A row that appears in more than one group
    // therefore still gets distinct keys.
    settingRows("general_top", uiState.topRows, onRowActionClick)
    settingRows("general_middle", uiState.middleRows, onRowActionClick)
    settingRows("general_action", uiState.actionRows, onRowActionClick)
    // The DMS entry is the last item and appears only when the caller passes showDmsEntry as true.
    if (showDmsEntry) {
        item(key = "general_dms") {
            GeneralDms()
        }
    }
}

/**
 * Builds the business page from groups that each start with a title: basic rows, optional ordering
 * settings, optional auto table-clear settings, sync, and optional data reset. Each optional group
 * is controlled by a flag or by nullability in the state.
 */
private fun LazyListScope.BusinessSettingSection(
    uiState: BusinessSettingPageUiState,
    tableClearSettings: AutoTableClearSettingUiState?,
    onAutoTableClearEnabledChange: (Boolean) -> Unit,
    onAutoTableClearDelaySelected: (Int) -> Unit,
    onRowActionClick: (SettingRowAction) -> Unit,
    onOptionClick: (SettingOptionKey) -> Unit
) {
    item(key = "business_title") { SettingPageTitle(uiState.title) }
    item(key = "business_basic_title") { SettingGroupTitle(uiState.basicGroupTitle) }
    settingRows("business_basic", uiState.basicRows, onRowActionClick)
    item(key = "business_store_name") {
        BusinessStoreName()
    }
    // The whole ordering group, including its spacer and title, is added only when
    // showOrderingSettings is true.
    if (uiState.showOrderingSettings) {
        item(key = "business_order_spacer") { BusinessOrderSpacer() }
        item(key = "business_order_title") { SettingGroupTitle(uiState.orderGroupTitle) }
        item(key = "business_area") {
            // The area row is clickable only when it has its own rowAction, the same rule
            // settingRows applies.
            val item = uiState.areaRow
            SettingListRowItem(
                state = item,
                onClick = item.rowAction?.let { action -> { onRowActionClick(action) } }
            )
        }
        item(key = "business_source") {
            SettingOptionGroupCard(
                group = uiState.sourceGroup,
                onOptionClick = onOptionClick
            )
        }
        // The table range card depends on two flags. showTableRangeGroup only matters when the
        // ordering group is shown.
        if (uiState.showTableRangeGroup) {
            item(key = "business_table_range") {
                SettingOptionGroupCard(
                    group = uiState.tableRangeGroup,
                    onOptionClick = onOptionClick
                )
            }
        }
        item(key = "business_voice") {
            val item = uiState.voicePromptRow
            SettingListRowItem(
                state = item,
                onClick = item.rowAction?.let { action -> { onRowActionClick(action) } }
            )
        }
    }
    // When tableClearSettings is null, no table-clear items are added at all. Switch and delay
    // changes go straight to their own two callbacks.
    tableClearSettings?.let { settings ->
        tableClearSettingSection(
            state = settings,
            onEnabledChange = onAutoTableClearEnabledChange,
            onDelayMinutesSelected = onAutoTableClearDelaySelected
        )
    }
    // The sync group has no condition and is always part of the business page.
    item(key = "business_sync_spacer") { BusinessSyncSpacer() }
    item(key = "business_sync_title") { SettingGroupTitle(uiState.syncGroupTitle) }
    item(key = "business_sync") {
        val item = uiState.syncRow
        SettingListRowItem(
            state = item,
            onClick = item.rowAction?.let { action -> { onRowActionClick(action) } }
        )
    }
    // Both reset items and their spacer and title appear only when showDataResetAction is true.
    if (uiState.showDataResetAction) {
        item(key = "business_data_reset_spacer") { BusinessDataResetSpacer() }
        item(key = "business_data_reset_title") { SettingGroupTitle(uiState.dataResetGroupTitle) }
        // The table reset row ignores the row's own action and always sends RESET_TABLE_DATA when
        // tapped.
        item(key = "business_data_reset") {
            SettingListRowItem(
                state = uiState.tableResetRow,
                onClick = { onRowActionClick(SettingRowAction.RESET_TABLE_DATA) }
            )
        }
        // The full data reset row, in contrast, sends its row's rowAction. It is not clickable if
        // that action is null.
        item(key = "all_data_reset") {
            val item = uiState.dataResetRow
            SettingListRowItem(
                state = item,
                onClick = item.rowAction?.let { action -> { onRowActionClick(action) } }
            )
        }
    }
}

/**
 * Builds the KDS page without a separate page title. The page opens with the timeout group header,
 * then the timeout rows, then the station group, then the pickup settings.
 */
private fun LazyListScope.KdsSettingSection(
    uiState: KdsSettingPageUiState,
    onRowActionClick: (SettingRowAction) -> Unit
) {
    // This header is built inline because it shows the title at page-title size with a description
    // beneath it, which neither shared title composable does.
    item(key = "kds_timeout_title") {
        Column(verticalArrangement = Arrangement.spacedBy(6.sdp())) {
            Text(
                text = uiState.timeoutGroupTitle,
                color = androidx.compose.ui.graphics.Color(0xFF6B7280),
                fontSize = 28.ssp(),
                fontWeight = FontWeight.Medium
            )
            Text(
                text = uiState.timeoutGroupDescription,
                color = androidx.compose.ui.graphics.Color(0xFF9CA3AF),
                fontSize = 20.ssp()
            )
        }
    }
    // The three timeout rows always appear in this fixed order. Their keys depend on each row's
    // action and title, so these three rows must not share both.
    settingRows(
        keyPrefix = "kds_timeout",
        rows = listOf(uiState.aboutToTimeoutRow, uiState.timeoutRow, uiState.seriousTimeoutRow),
        onRowActionClick = onRowActionClick
    )
    item(key = "kds_station_spacer") { KdsStationSpacer() }
    item(key = "kds_station_title") { SettingGroupTitle(uiState.stationGroupTitle) }
    // The station group lists seven rows in a fixed order, all keyed under a single prefix.
    settingRows(
        keyPrefix = "kds_station",
        rows = listOf(
            uiState.workModeRow,
            uiState.stationRow,
            uiState.voicePromptRow,
            uiState.mergeSameDishRow,
            uiState.orderTimeRangeRow,
            uiState.stallBindingRow,
            uiState.localSoldOutRow
        ),
        onRowActionClick = onRowActionClick
    )
    item(key = "kds_pickup_settings") {
        KdsPickupSettings()
    }
}

/**
 * Builds the store equipment page: a title with a refresh button, then one of three states —
 * loading, error or empty — or else a header followed by a card for each device.
 */
private fun LazyListScope.ShopDeviceSettingSection(
    uiState: SettingShopDevicePageUiState,
    onRefresh: () -> Unit,
    onSetMaster: (SettingShopDeviceUiState) -> Unit,
    onDelete: (SettingShopDeviceUiState) -> Unit
) {
    // While loading, the action shows the loading text and onActionClick is null.
    // SettingGroupTitle then draws a disabled button, so refresh cannot be triggered again until
    // loading ends.
    item(key = "shop_device_title") {
        SettingGroupTitle(
            title = stringResource(R.string.setting_equipment),
            description = stringResource(R.string.setting_the_current_store_equipment_list_the_online_status_is_judged),
            actionText = stringResource(if (uiState.loading) R.string.setting_loading else R.string.setting_refresh),
            onActionClick = if (uiState.loading) null else onRefresh,
            actionAsButton = true
        )
    }

    // The early exits are checked in order: loading beats error, and error beats empty, but only
    // when there are no devices. If devices already exist, the list is shown even during loading
    // or after an error. For example, loading with three devices gives a header plus three
    // disabled cards.
    if (uiState.loading && uiState.devices.isEmpty()) {
        item(key = "shop_device_loading") { ShopDeviceLoading() }
        return
    }
    // A blank or null error message does not count as an error, so an empty list falls through to
    // the empty state.
    if (!uiState.errorMessage.isNullOrBlank() && uiState.devices.isEmpty()) {
        item(key = "shop_device_error") {
            SettingPlaceholderCard(
                title = stringResource(R.string.setting_device_list_loading_failed),
                description = uiState.errorMessage.orEmpty()
            )
        }
        return
    }
    if (uiState.devices.isEmpty()) {
        item(key = "shop_device_empty") { ShopDeviceEmpty() }
        return
    }

    item(key = "shop_device_header") { ShopDeviceHeader() }
    // Device keys use the serial number, so each device in the list needs a distinct sn.
    itemsIndexed(
        uiState.devices,
        key = { _, device -> "shop_device_${device.sn}" }
    ) { _, device ->
        SettingShopDeviceRowCard(
            device = device,
            enabled = !uiState.loading,
            onSetMaster = onSetMaster,
            onUnbind = onDelete
        )
    }
}

/**
 * Builds a grouped device page used for printers and payment terminals. It shows a title, which
 * can have an optional action beside it, and then, once the content is ready, each group with its
 * devices or an empty card.
 */
private fun LazyListScope.DeviceListSettingSection(
    uiState: DeviceListSettingPageUiState,
    onGroupActionClick: (SettingDeviceGroupUiState) -> Unit,
    onDeviceCardClick: (SettingDeviceCardUiState) -> Unit,
    onDeviceEnabledChange: (SettingDeviceCardUiState, Boolean) -> Unit,
    titleAction: (@Composable () -> Unit)? = null
) {
    item(key = "device_list_title") {
        if (titleAction == null) {
            SettingPageTitle(uiState.title)
        } else {
            // With a title action, the title sits in a Box weighted at 1f. The Box takes the
            // remaining width and pushes the action to the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(modifier = Modifier.weight(1f)) {
                    SettingPageTitle(uiState.title)
                }
                titleAction()
            }
        }
    }

    // Until contentReady is true, only the title and a loading item are shown, whatever groups the
    // state holds.
    if (!uiState.contentReady) {
        item(key = "device_list_loading") { DeviceListLoading() }
        return
    }
    // The error card replaces the groups only when every group has no devices. Because all returns
    // true for an empty collection, an error message with no groups at all also shows the error
    // card.
    if (!uiState.loadErrorMessage.isNullOrBlank() && uiState.groups.all { it.devices.isEmpty() }) {
        item(key = "device_list_error") {
            SettingPlaceholderCard(
                title = stringResource(R.string.setting_device_list_loading_failed),
                description = uiState.loadErrorMessage.orEmpty()
            )
        }
        return
    }

    // Each group's keys are built from the name of its groupKey. Two groups with the same groupKey
    // would produce clashing keys.
    uiState.groups.forEach { group ->
        val groupToken = group.groupKey.name

        // The action lambda is never null here, so the action is always tappable, but
        // SettingGroupTitle draws it only when actionText is not blank.
        item(key = "device_group_title_$groupToken") {
            SettingGroupTitle(
                title = group.title,
                description = group.description,
                actionText = group.actionText,
                onActionClick = { onGroupActionClick(group) }
            )
        }

        // An empty group still shows its title and action, followed by a placeholder using the
        // group's emptyText, or an empty string if that is null.
        if (group.devices.isEmpty()) {
            item(key = "device_group_empty_$groupToken") {
                SettingPlaceholderCard(
                    title = group.emptyText.orEmpty(),
                    description = stringResource(R.string.setting_ui_no_devices_add_one_from_the_top_right)
                )
            }
        } else {
            // Device keys combine the group token and the deviceId. The same deviceId can appear
            // in two different groups without a clash.
            itemsIndexed(
                group.devices,
                key = { _, device -> "device_${groupToken}_${device.deviceId}" }
            ) { _, device ->
                SettingDeviceCardItem(
                    device = device,
                    onClick = { onDeviceCardClick(device) },
                    onCheckedChange = { enabled -> onDeviceEnabledChange(device, enabled) }
                )
            }
        }
        // A spacer follows every group, including the last one.
        item(key = "device_group_spacer_$groupToken") { DeviceGroupSpacer() }
    }
}

/**
 * The cash drawer page is a title plus plain rows under a single key prefix.
 */
private fun LazyListScope.CashDrawerSettingSection(
    uiState: CashDrawerSettingPageUiState,
    onRowActionClick: (SettingRowAction) -> Unit
) {
    item(key = "cash_drawer_title") { SettingPageTitle(uiState.title) }
    settingRows("cash_drawer", uiState.rows, onRowActionClick)
}

/**
 * The customer display page shows a title, a panel of display modes whose taps go to onModeClick,
 * and a notice card, always in that order.
 */
private fun LazyListScope.CustomerDisplaySettingSection(
    uiState: CustomerDisplaySettingPageUiState,
    onModeClick: (SettingScreenConfig) -> Unit
) {
    item(key = "customer_display_title") { SettingPageTitle(uiState.title) }
    item(key = "customer_display_modes") {
        SettingCustomerDisplayModePanel(
            modes = uiState.displayModes,
            onModeClick = onModeClick
        )
    }
    item(key = "customer_display_notice") {
        SettingInfoNoticeCard(notice = uiState.notice)
    }
}

/**
 * The about page is a title plus plain rows under a single key prefix.
 */
private fun LazyListScope.AboutSettingSection(
    uiState: AboutSettingPageUiState,
    onRowActionClick: (SettingRowAction) -> Unit
) {
    item(key = "about_title") { SettingPageTitle(uiState.title) }
    settingRows("about", uiState.rows, onRowActionClick)
}

/**
 * Used for pages that have only a title and a description, such as the electronic scale and card
 * reader pages.
 */
private fun LazyListScope.PlaceholderSettingSection(
    uiState: PlaceholderSettingPageUiState
) {
    // The title is part of both keys, so different placeholder pages get different keys.
    item(key = "placeholder_title_${uiState.title}") { SettingPageTitle(uiState.title) }
    item(key = "placeholder_content_${uiState.title}") {
        SettingPlaceholderCard(
            title = uiState.title,
            description = uiState.description
        )
    }
}

/**
 * The page-level heading shared by most sections. Its fixed line height keeps headings the same
 * height whatever the text.
 */
@Composable
fun SettingPageTitle(title: String) {
    Text(
        text = title,
        color = androidx.compose.ui.graphics.Color(0xFF6B7280),
        fontSize = 28.ssp(),
        fontWeight = FontWeight.Medium,
        lineHeight = 42.ssp()
    )
}

/**
 * Group heading with an optional description and an optional action on the right. The description
 * is hidden when it is null or blank, and the action is hidden when actionText is null or blank. A
 * null onActionClick shows the action as disabled or not clickable.
 */
@Composable
fun SettingGroupTitle(
    title: String,
    description: String? = null,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
    actionAsButton: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title column takes all the width the action does not use, so long titles wrap
        // instead of pushing the action off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.sdp())
        ) {
            Text(
                text = title,
                color = androidx.compose.ui.graphics.Color(0xFF364153),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium
            )
            if (!description.isNullOrBlank()) {
                Text(
                    text = description,
                    color = androidx.compose.ui.graphics.Color(0xFF9CA3AF),
                    fontSize = 18.ssp()
                )
            }
        }
        if (!actionText.isNullOrBlank()) {
            Spacer(modifier = Modifier.width(24.sdp()))
            // In button mode, a null callback gives a disabled pill with muted colours. Surface
            // still needs an onClick, so a no-op is passed in its place.
            if (actionAsButton) {
                androidx.compose.material3.Surface(
                    onClick = onActionClick ?: {},
                    enabled = onActionClick != null,
                    modifier = Modifier.widthIn(min = 112.sdp(), max = 320.sdp()),
                    shape = CoreButtonTokens.pillShape,
                    color = if (onActionClick != null) {
                        androidx.compose.ui.graphics.Color(0xFFFF5C00)
                    } else {
                        androidx.compose.ui.graphics.Color(0xFFE5E7EB)
                    }
                ) {
                    Box(
                        modifier = Modifier
                            .height(48.sdp())
                            .padding(horizontal = 24.sdp()),
                        contentAlignment = Alignment.Center
                    ) {
                        CoreAutoSizeText(
                            text = actionText,
                            color = if (onActionClick != null) {
                                androidx.compose.ui.graphics.Color.White
                            } else {
                                androidx.compose.ui.graphics.Color(0xFF9CA3AF)
                            },
                            maxFontSize = 20.ssp(),
                            minFontSize = 16.sspAtLeast(minSp = 8f),
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )
                    }
                }
            } else {
                // In text mode, the action gets a click handler only when a callback exists. Both
                // cases share the same maximum width.
                val actionModifier = when {
                    onActionClick != null -> Modifier
                        .widthIn(max = 320.sdp())
                        .clickable(onClick = onActionClick)

                    else -> Modifier.widthIn(max = 320.sdp())
                }
                CoreAutoSizeText(
                    text = actionText,
                    modifier = actionModifier,
                    color = androidx.compose.ui.graphics.Color(0xFFFF5C00),
                    maxFontSize = 22.ssp(),
                    minFontSize = 16.sspAtLeast(minSp = 8f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Design-time preview only; it is not called by the screen itself.
 */
@Preview(
    name = "设置页1120x720",
    showBackground = true
)
@Composable
private fun SettingScreenPreview() {
    // The preview content is wrapped in the app theme so it renders with the same theme values the
    // real screen uses.
    OrderSystemTheme {
        SettingScreenPreviewContent()
    }
}
