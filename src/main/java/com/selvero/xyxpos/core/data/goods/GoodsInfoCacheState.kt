/*
 * Pairs a goods info cache snapshot with its shop scope token and revision number, defaulting to
 * no token at revision zero.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class GoodsInfoCacheState(
    val sourceToken: ShopDataScopeToken? = null,
    val revision: Long = 0L,
    val snapshot: GoodsInfoCacheSnapshot = GoodsInfoCacheSnapshot(),
)
