/*
 * Declares insert, update, delete, list and id lookup for ShopInfoEntity rows, and none of these
 * methods take a shop id parameter.
 */
package com.selvero.xyxpos.core.data.generated.dao

import com.selvero.xyxpos.core.data.shop.ShopInfoEntity

interface ShopInfoDao {
    fun insert(entity: ShopInfoEntity)

    fun insertAll(entities: List<ShopInfoEntity>)

    fun delete(entity: ShopInfoEntity)

    fun update(entity: ShopInfoEntity)

    fun getAll(): List<ShopInfoEntity>

    fun getById(id: Long): ShopInfoEntity?

    fun deleteAllRows()
    
    fun deleteAll(entities: List<ShopInfoEntity>)
}
