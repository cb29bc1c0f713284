/*
 * Reads the current shop id, possibly null, on each call.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal val networkShopIdProvider: () -> Long? = ShopDataScope::currentShopIdOrNull
