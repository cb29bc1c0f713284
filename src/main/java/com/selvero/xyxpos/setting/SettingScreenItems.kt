package com.selvero.xyxpos.setting

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Named entry points for the setting screen's shared item contents, which are held as composable
// lambdas in `ComposableSingletonsSettingScreenKt`.

/** Pending print tasks entry shown as the printer section's title action. */
@Composable
internal fun PrinterTitleAction() = `ComposableSingletonsSettingScreenKt`.`lambda$1836599927`()

/** Menu card style row of the general section. */
@Composable
internal fun LazyItemScope.GeneralMenuCardStyle() = `ComposableSingletonsSettingScreenKt`.`lambda$_298623256`(this)

/** DMS entry of the general section. */
@Composable
internal fun LazyItemScope.GeneralDms() = `ComposableSingletonsSettingScreenKt`.`lambda$1018712334`(this)

/** Store name row of the business section. */
@Composable
internal fun LazyItemScope.BusinessStoreName() = `ComposableSingletonsSettingScreenKt`.`lambda$_1094360311`(this)

/** Gap before the ordering group of the business section. */
@Composable
internal fun LazyItemScope.BusinessOrderSpacer() = `ComposableSingletonsSettingScreenKt`.`lambda$_905525140`(this)

/** Gap before the sync group of the business section. */
@Composable
internal fun LazyItemScope.BusinessSyncSpacer() = `ComposableSingletonsSettingScreenKt`.`lambda$_87437622`(this)

/** Gap before the data reset group of the business section. */
@Composable
internal fun LazyItemScope.BusinessDataResetSpacer() = `ComposableSingletonsSettingScreenKt`.`lambda$_965898461`(this)

/** Gap before the station group of the KDS section. */
@Composable
internal fun LazyItemScope.KdsStationSpacer() = `ComposableSingletonsSettingScreenKt`.`lambda$662250250`(this)

/** Pickup settings of the KDS section. */
@Composable
internal fun LazyItemScope.KdsPickupSettings() = `ComposableSingletonsSettingScreenKt`.`lambda$232591944`(this)

/** Loading card of the device list section. */
@Composable
internal fun LazyItemScope.DeviceListLoading() = `ComposableSingletonsSettingScreenKt`.`lambda$1935863542`(this)

/** Empty card of the store device section. */
@Composable
internal fun LazyItemScope.ShopDeviceEmpty() = `ComposableSingletonsSettingScreenKt`.`lambda$404284910`(this)

/** Header of the store device list. */
@Composable
internal fun LazyItemScope.ShopDeviceHeader() = `ComposableSingletonsSettingScreenKt`.`lambda$1240713933`(this)

/** Loading card of the store device section. */
@Composable
internal fun LazyItemScope.ShopDeviceLoading() = `ComposableSingletonsSettingScreenKt`.`lambda$1705970362`(this)

/** Gap after each device group of the device list section. */
@Composable
internal fun LazyItemScope.DeviceGroupSpacer() = `ComposableSingletonsSettingScreenKt`.`lambda$1386390801`(this)

/** Sample setting screen used by the preview. */
@Composable
internal fun SettingScreenPreviewContent() = `ComposableSingletonsSettingScreenKt`.`lambda$_15806516`()
