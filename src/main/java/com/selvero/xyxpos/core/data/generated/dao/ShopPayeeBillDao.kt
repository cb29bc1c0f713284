/*
 * Declares the storage operations for ShopPayeeBillEntity rows, and every read and bulk row clear
 * takes a shop id that defaults to the current shop.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopPayeeBillEntity

interface ShopPayeeBillDao {
    fun insert(entity: ShopPayeeBillEntity)

    fun insertAll(entities: List<ShopPayeeBillEntity>)

    fun delete(entity: ShopPayeeBillEntity)

    fun update(entity: ShopPayeeBillEntity)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopPayeeBillEntity>

    /**
     * To look up a row in a shop other than the current one, pass shopId explicitly. Otherwise
     * ShopDataScope supplies it.
     */
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopPayeeBillEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    fun deleteAll(entities: List<ShopPayeeBillEntity>)
}
