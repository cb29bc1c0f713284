/*
 * Commits a device purpose assignment by optionally starting an initial data import for the
 * token's shop, then saving the assigned device and returning the token that save produces.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

suspend fun commitDevicePurposeAssignment(
    context: Context,
    binding: DeviceRemoteInfo,
    config: SyncLocalDeviceConfig,
    shopToken: ShopDataScopeToken,
    initialImportRequired: Boolean,
): ShopDataScopeToken {
    // Dining queue devices never start an import, and the block given to begin checks that the
    // shop scope still matches shopToken.
    if (initialImportRequired && config.deviceType != SyncDeviceType.DINING_QUEUE) {
        InitialDataImportStore.begin(context, shopToken.shopId) {
            ShopDataScope.requireUnchanged(shopToken)
        }
    }
    return DeviceBindingStore.saveAssignedDevice(context, binding, config, shopToken)
}
