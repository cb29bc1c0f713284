/*
 * Groups a saved local sync config with its device type and shop scope token in one immutable
 * value.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

data class DeviceAssignmentCompletion(
    val config: SyncLocalDeviceConfig,
    val deviceType: SyncDeviceType,
    val shopToken: ShopDataScopeToken
)
