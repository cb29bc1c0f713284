/*
 * Suspending wrapper that delegates goods cache readiness to GoodsInfoManager.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.goods.GoodsInfoManager

internal suspend fun ensureGoodsInfoCacheReady() {
    GoodsInfoManager.ensureCacheReady()
}
