/*
 * Declares the storage operations for ShopScanConfigEntity rows, where reads and row clearing are
 * scoped by shop id and single-entity writes take the entity itself.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigEntity

interface ShopScanConfigDao {
    fun insert(entity: ShopScanConfigEntity)

    fun insertAll(entities: List<ShopScanConfigEntity>)

    fun delete(entity: ShopScanConfigEntity)

    fun update(entity: ShopScanConfigEntity)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopScanConfigEntity>

    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopScanConfigEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    /**
     * Takes explicit entities rather than a shop id, so unlike the row-clearing method above it
     * never reads ShopDataScope.
     */
    fun deleteAll(entities: List<ShopScanConfigEntity>)
}
