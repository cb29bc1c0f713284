/*
 * Carries the outcome of refreshing a device's shop binding, with old and new shop ids and the
 * scope token.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class DeviceShopBindingRefreshResult(
    val shopBindingChanged: Boolean,
    val shopNameChanged: Boolean,
    val oldShopId: Long?,
    val newShopId: Long,
    val shopToken: ShopDataScopeToken
)
