/*
 * Groups the shop token, local and master serials, terms, host flag and device type of a
 * master-data refresh.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * As a data class, equality and hashCode compare all eight fields.
 */
data class MasterDataRefreshWorkScope(
    val token: ShopDataScopeToken,
    val managerInstanceId: String,
    val localSn: String,
    val isHost: Boolean,
    val deviceType: SyncDeviceType,
    val localTerm: Long,
    val masterSn: String,
    val masterTerm: Long,
)
