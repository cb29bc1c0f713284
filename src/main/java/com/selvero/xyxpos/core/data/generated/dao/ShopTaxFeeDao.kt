/*
 * Declares the storage operations for ShopTaxFeeEntity rows, where the list, lookup and row clear
 * take a shop id defaulting to the current shop.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity

interface ShopTaxFeeDao {
    fun insert(entity: ShopTaxFeeEntity)

    fun insertAll(entities: List<ShopTaxFeeEntity>)

    fun delete(entity: ShopTaxFeeEntity)

    fun update(entity: ShopTaxFeeEntity)

    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopTaxFeeEntity>

    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopTaxFeeEntity?

    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    
    /**
     * Works from the given entity list and has no shopId parameter, so ShopDataScope is not
     * consulted here.
     */
    fun deleteAll(entities: List<ShopTaxFeeEntity>)
}
