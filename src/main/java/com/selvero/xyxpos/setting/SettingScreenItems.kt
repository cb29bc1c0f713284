package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Named entry points for the setting screen's shared item contents, which are held as composable
// lambdas in `ComposableSingletonsSettingScreenKt`.

/** Pending print tasks entry shown as the printer section's title action. */
@Composable
internal fun PrinterTitleAction() = `ComposableSingletonsSettingScreenKt`.printerTitleAction()

/** Menu card style row of the general section. */
@Composable
internal fun LazyItemScope.GeneralMenuCardStyle() = `ComposableSingletonsSettingScreenKt`.generalMenuCardStyle(this)

/** DMS entry of the general section. */
@Composable
internal fun LazyItemScope.GeneralDms() = `ComposableSingletonsSettingScreenKt`.generalDms(this)

/** Store name row of the business section. */
@Composable
internal fun LazyItemScope.BusinessStoreName() = `ComposableSingletonsSettingScreenKt`.businessStoreName(this)

/** Gap before the ordering group of the business section. */
@Composable
internal fun LazyItemScope.BusinessOrderSpacer() = `ComposableSingletonsSettingScreenKt`.businessOrderSpacer(this)

/** Gap before the sync group of the business section. */
@Composable
internal fun LazyItemScope.BusinessSyncSpacer() = `ComposableSingletonsSettingScreenKt`.businessSyncSpacer(this)

/** Gap before the data reset group of the business section. */
@Composable
internal fun LazyItemScope.BusinessDataResetSpacer() = `ComposableSingletonsSettingScreenKt`.businessDataResetSpacer(this)

/** Gap before the station group of the KDS section. */
@Composable
internal fun LazyItemScope.KdsStationSpacer() = `ComposableSingletonsSettingScreenKt`.kdsStationSpacer(this)

/** Pickup settings of the KDS section. */
@Composable
internal fun LazyItemScope.KdsPickupSettings() = `ComposableSingletonsSettingScreenKt`.kdsPickupSettings(this)

/** Loading card of the device list section. */
@Composable
internal fun LazyItemScope.DeviceListLoading() = `ComposableSingletonsSettingScreenKt`.deviceListLoading(this)

/** Empty card of the store device section. */
@Composable
internal fun LazyItemScope.ShopDeviceEmpty() = `ComposableSingletonsSettingScreenKt`.shopDeviceEmpty(this)

/** Header of the store device list. */
@Composable
internal fun LazyItemScope.ShopDeviceHeader() = `ComposableSingletonsSettingScreenKt`.shopDeviceHeader(this)

/** Loading card of the store device section. */
@Composable
internal fun LazyItemScope.ShopDeviceLoading() = `ComposableSingletonsSettingScreenKt`.shopDeviceLoading(this)

/** Gap after each device group of the device list section. */
@Composable
internal fun LazyItemScope.DeviceGroupSpacer() = `ComposableSingletonsSettingScreenKt`.deviceGroupSpacer(this)

/** Sample setting screen used by the preview. */
@Composable
internal fun SettingScreenPreviewContent() = `ComposableSingletonsSettingScreenKt`.settingScreenPreview()
