/*
 * Reads shop stalls through ShopInfoManager, and the suspend variant moves that read onto the IO
 * dispatcher.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalShopRepository {
    fun loadShopStallsBlocking(): List<ShopStallEntity> = ShopInfoManager.loadShopStalls()

    suspend fun loadShopStallsAsync(): List<ShopStallEntity> = withContext(Dispatchers.IO) {
        // Suspends until the database reports it is initialized, and only then reads the stalls.
        CoreDatabaseManager.awaitInitialized()
        loadShopStallsBlocking()
    }
}
