/*
 * Declares the storage operations for ShopServiceFeeEntity rows, and the list, lookup and row
 * clear each take a shop id defaulting to ShopDataScope's current shop.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity

interface ShopServiceFeeDao {
    fun insert(entity: ShopServiceFeeEntity)

    fun insertAll(entities: List<ShopServiceFeeEntity>)

    fun delete(entity: ShopServiceFeeEntity)

    fun update(entity: ShopServiceFeeEntity)

    /**
     * With no argument, the current shop is read when the call is made, so calls before any shop
     * is set depend on how requireCurrentShopId behaves.
     */
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopServiceFeeEntity>

    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopServiceFeeEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    fun deleteAll(entities: List<ShopServiceFeeEntity>)
}
