/*
 * Keeps the setting screen's reusable composable content blocks as lambdas stored in one object,
 * so each is created once and the same instance is handed to lazy-list items, slots and the
 * preview. Most take a LazyItemScope receiver so they can be passed straight to a lazy list item.
 * The store-name row is the only block that combines state: it watches shop info, the terminal
 * shop snapshot and the binding generation, then picks a display name. The spacers, placeholders
 * and entries only wrap other components with fixed strings or sizes.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopStore
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import com.selvero.xyxpos.setting.bean.SettingRowUiState
import com.selvero.xyxpos.setting.bean.SettingSection
import com.selvero.xyxpos.setting.component.DmsSettingEntry
import com.selvero.xyxpos.setting.component.KdsPickupSettingsSection
import com.selvero.xyxpos.setting.component.PendingPrintTasksEntry
import com.selvero.xyxpos.setting.component.SettingListRowItem
import com.selvero.xyxpos.setting.component.SettingMenuCardStyleRow
import com.selvero.xyxpos.setting.component.SettingPlaceholderCard
import com.selvero.xyxpos.setting.component.SettingShopDeviceHeaderCard

/** Shared composable lambdas used by the setting screen. */
internal object `ComposableSingletonsSettingScreenKt` {

    /**
     * Has no LazyItemScope receiver, so it fits a plain composable slot rather than a lazy list
     * item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val printerTitleAction: @Composable () -> Unit = {
        PendingPrintTasksEntry()
    }

    /**
     * Wraps the menu card style row so it can be passed to a lazy list item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val generalMenuCardStyle: @Composable LazyItemScope.() -> Unit = {
        SettingMenuCardStyleRow()
    }

    /**
     * Wraps the DMS entry so it can be passed to a lazy list item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val generalDms: @Composable LazyItemScope.() -> Unit = {
        DmsSettingEntry()
    }

    /**
     * Each flow is collected with collectAsStateWithLifecycle, so an emission on any of the three
     * recomposes this row. The bindingGeneration read also makes the row recompose on a rebind,
     * and that recomposition reads currentShopIdOrNull again. The value shown is trimmed, and a
     * null or blank result becomes "--". For example, cached id 7 with current id 9 drops the
     * cache, and a terminal name of "  " then shows "--".
     */
    @Suppress("ktlint:standard:property-naming")
    internal val businessStoreName: @Composable LazyItemScope.() -> Unit = {
        val shopInfo by ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        val terminalShop by DiningQueueTerminalShopStore.state.collectAsStateWithLifecycle(
        )
        val bindingGeneration by
            ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle(
            )
        val shopIdNow = ShopDataScope.currentShopIdOrNull()
        // Cached shop info only counts when it belongs to the current shop;
        // otherwise fall back to the terminal snapshot for the current binding.
        val shopCache = shopInfo?.takeIf { s -> shopIdNow != null && s.id == shopIdNow }
        val storeDisplayName =
            if (shopCache != null) {
                // Reached only when the current shop id is non-null and equals the cached id.
                shopCache.name
            } else {
                // Both nulls lead here. A null terminal snapshot, or a null result from
                // forBinding, leaves the name null.
                terminalShop
                    ?.forBinding(shopIdNow, bindingGeneration)
                    ?.name
            }
        SettingListRowItem(
            state = SettingRowUiState(
                title = stringResource(R.string.setting_store_name),
                valueText = storeDisplayName?.trim().orEmpty().ifBlank { "--" }
            )
        )
    }

    /**
     * All spacers in this object share the same 8.sdp height, so changing one gap does not change
     * the others.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val businessOrderSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.sdp()))
    }

    /**
     * Same 8.sdp gap, kept as its own instance so it can be passed to a separate item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val businessSyncSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.sdp()))
    }

    /**
     * Same 8.sdp gap, used ahead of the data reset rows.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val businessDataResetSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.sdp()))
    }

    /**
     * Same 8.sdp gap, used in the KDS station list.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val kdsStationSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.sdp()))
    }

    /**
     * Wraps the KDS pickup section so it can be passed to a lazy list item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val kdsPickupSettings: @Composable LazyItemScope.() -> Unit = {
        KdsPickupSettingsSection()
    }

    /**
     * Shows the same title and description strings as shopDeviceLoading.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val deviceListLoading: @Composable LazyItemScope.() -> Unit = {
        SettingPlaceholderCard(
            title = stringResource(id = R.string.setting_loading_device_list),
            description = stringResource(id = R.string.setting_ui_reading_lan_device_status)
        )
    }

    /**
     * Placeholder card shown when there is no device data for the store.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val shopDeviceEmpty: @Composable LazyItemScope.() -> Unit = {
        SettingPlaceholderCard(
            title = stringResource(id = R.string.setting_no_device_data_yet),
            description = stringResource(
                id = R.string.setting_there_is_currently_no_equipment_to_display_in_the_store
            )
        )
    }

    /**
     * Wraps the shop device header card so it can be passed to a lazy list item.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val shopDeviceHeader: @Composable LazyItemScope.() -> Unit = {
        SettingShopDeviceHeaderCard()
    }

    /**
     * Shows the same placeholder strings as deviceListLoading.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val shopDeviceLoading: @Composable LazyItemScope.() -> Unit = {
        SettingPlaceholderCard(
            title = stringResource(id = R.string.setting_loading_device_list),
            description = stringResource(
                id = R.string.setting_ui_reading_lan_device_status
            )
        )
    }

    /**
     * Same 8.sdp gap, used between device groups.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val deviceGroupSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.sdp()))
    }

    /**
     * Builds a fixed GENERAL-section state with default font scale and card background levels,
     * sample summary texts and the composition's Context. Every callback is a no-op, so tapping
     * rows, options or device toggles changes nothing.
     */
    @Suppress("ktlint:standard:property-naming")
    internal val settingScreenPreview: @Composable () -> Unit = {
        SettingScreen(
            selectedSection = SettingSection.GENERAL,
            state = buildSettingScreenUiState(
                LocalContext.current,
                SettingSection.GENERAL,
                AppFontScaleLevel.DEFAULT,
                AppCardBackgroundLevel.DEFAULT,
                generalSystemSummary = SettingGeneralSystemSummaryUiState(
                    soundValueText = "Volume: 70%",
                    brightnessValueText = "Brightness: 80%",
                    networkValueText = "Wi-Fi: SampleStore",
                    languageValueText = "Language: Simplified Chinese"
                )
            ),
            onSectionSelected = { },
            onRowActionClick = { },
            onOptionClick = { },
            onDeviceGroupActionClick = { },
            onDeviceCardClick = { },
            onDeviceEnabledChange = { _, _ -> }
        )
    }
}
