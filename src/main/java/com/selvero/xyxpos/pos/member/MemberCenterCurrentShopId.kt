/*
 * Loads shop info first, then returns the current shop id, or 0 when absent.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager

internal suspend fun loadCurrentShopId(): Long {
    ShopInfoManager.loadShopInfo()
    return ShopDataScope.currentShopIdOrNull() ?: 0L
}
