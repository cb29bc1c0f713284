/*
 * Loads shop info, then reads the currency symbol without using the returned value.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

internal suspend fun loadShopInfoAndCurrency() {
    ShopInfoManager.loadShopInfo()
    CoreMoneyFormatter.currencySymbol()
}
