/*
 * Declares the storage operations for ShopStallEntity rows, and each query and bulk row clear is
 * parameterised by a shop id.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopStallEntity

interface ShopStallDao {
    fun insert(entity: ShopStallEntity)

    fun insertAll(entities: List<ShopStallEntity>)

    fun delete(entity: ShopStallEntity)

    fun update(entity: ShopStallEntity)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopStallEntity>

    /**
     * getById takes the id first and then the shop, and leaving out the second argument scopes the
     * lookup to the current shop.
     */
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopStallEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    fun deleteAll(entities: List<ShopStallEntity>)
}
