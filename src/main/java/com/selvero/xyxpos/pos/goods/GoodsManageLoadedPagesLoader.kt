/*
 * Wraps GoodsManageRuntimeCache.getOrBuild for one shop id, which may be null, as a suspend
 * loader.
 */
package com.selvero.xyxpos.pos.goods

private class GoodsManageLoadedPagesLoader(
    private val currentShopId: Long?,
) : suspend () -> GoodsManageRuntimePages {
    override suspend operator fun invoke(): GoodsManageRuntimePages = GoodsManageRuntimeCache.getOrBuild(currentShopId)
}
