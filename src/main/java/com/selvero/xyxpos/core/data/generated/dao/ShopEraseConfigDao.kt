/*
 * Declares the storage operations for ShopEraseConfigEntity rows, and each read and bulk row clear
 * takes a shop id.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity

interface ShopEraseConfigDao {
    fun insert(entity: ShopEraseConfigEntity)

    fun insertAll(entities: List<ShopEraseConfigEntity>)

    fun delete(entity: ShopEraseConfigEntity)

    fun update(entity: ShopEraseConfigEntity)

    /**
     * If shopId is left out, each call reads ShopDataScope.requireCurrentShopId() at that moment,
     * so the result follows whichever shop is current.
     */
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopEraseConfigEntity>

    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopEraseConfigEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    fun deleteAll(entities: List<ShopEraseConfigEntity>)
}
