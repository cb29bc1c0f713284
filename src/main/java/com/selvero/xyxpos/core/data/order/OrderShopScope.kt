/*
 * Exposes order-side shop checks by delegating both calls unchanged to ShopDataScope.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope

object OrderShopScope {
    fun currentShopIdOrNull(): Long? = ShopDataScope.currentShopIdOrNull()

    fun contains(orderShopId: Long?): Boolean = ShopDataScope.contains(orderShopId)
}
