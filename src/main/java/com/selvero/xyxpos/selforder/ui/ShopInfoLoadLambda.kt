/*
 * Loads shop info, possibly null, but first suspends until the core database reports it is
 * initialized so the load never runs before then.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager

private class ShopInfoLoadLambda : suspend () -> ShopInfoEntity? {
    override suspend fun invoke(): ShopInfoEntity? {
        CoreDatabaseManager.awaitInitialized()
        return ShopInfoManager.loadShopInfo()
    }
}
