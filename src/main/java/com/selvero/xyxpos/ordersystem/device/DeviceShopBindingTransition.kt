/*
 * Pairs a changed flag with an optional shop scope token for a binding transition.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class DeviceShopBindingTransition(
    val changed: Boolean,
    val token: ShopDataScopeToken?
)
