/*
 * Keeps one shop's self-order menu in memory for the whole process, tagged with the current shop
 * id from ShopDataScope. Each method does nothing, or peekMenu returns null, unless
 * ShopDataScope.contains accepts the expected shop id. An empty menu is never kept: updateMenu
 * clears the entry instead, and peekMenu returns null for a menu with no products or one cached
 * for another shop.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.shop.ShopDataScope

object SelfOrderRuntimeCache {
    @Volatile
    private var cachedShopId: Long? = null

    @Volatile
    private var cachedMenuData: SelfOrderMenuData? = null

    fun peekMenu(expectedShopId: Long?): SelfOrderMenuData? {
        if (!ShopDataScope.contains(expectedShopId)) {
            return null
        }
        val shopId = ShopDataScope.requireCurrentShopId()
        val menuData = cachedMenuData ?: return null
        return menuData.takeIf {
            cachedShopId == shopId && it.products.isNotEmpty()
        }
    }

    fun updateMenu(expectedShopId: Long?, menuData: SelfOrderMenuData) {
        if (!ShopDataScope.contains(expectedShopId)) {
            return
        }
        val shopId = ShopDataScope.requireCurrentShopId()
        if (menuData.products.isEmpty()) {
            clear(shopId)
            return
        }
        cachedShopId = shopId
        cachedMenuData = menuData
    }

    fun clear(expectedShopId: Long?) {
        if (!ShopDataScope.contains(expectedShopId)) {
            return
        }
        val shopId = ShopDataScope.requireCurrentShopId()
        // Clearing drops the cache only when it belongs to the current shop, so another shop's
        // menu is left in place.
        if (cachedShopId != shopId) {
            return
        }
        cachedShopId = null
        cachedMenuData = null
    }
}
