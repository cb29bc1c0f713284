/*
 * Suspending wrapper that forwards promotion loading to ShopInfoManager.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopInfoManager

internal suspend fun loadAvailablePromotions() {
    ShopInfoManager.loadAvailablePromotions()
}
