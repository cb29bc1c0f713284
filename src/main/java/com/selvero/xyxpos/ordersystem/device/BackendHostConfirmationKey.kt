/*
 * Groups a shop scope, binding generation, serial number, device type and host flag into one value
 * object.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * As a data class, equals and hashCode cover all five fields, so keys differing only in
 * bindingGeneration or host are unequal.
 */
internal data class BackendHostConfirmationKey(
    val shopToken: ShopDataScopeToken,
    val bindingGeneration: Long,
    val sn: String,
    val deviceType: SyncDeviceType,
    val host: Boolean
)
