/*
 * Loads the shop name for QRIS, with a fixed default when it is blank or missing.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.shop.ShopInfoManager

internal suspend fun loadQrisMerchantName(): String {
    return ShopInfoManager.loadShopInfo()?.name.orEmpty().ifBlank { "QRIS Merchant" }
}
