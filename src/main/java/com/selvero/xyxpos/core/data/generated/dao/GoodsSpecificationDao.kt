/*
 * Gives shop-scoped access to specification rows through lookups, a highest-id-first listing, a
 * per-shop wipe and row writes. Except for getByIds, whose shop id must be passed, an omitted shop
 * id is read from ShopDataScope.requireCurrentShopId() on each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsSpecificationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsSpecificationDao {

    @Query("SELECT * FROM goods_specification WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsSpecificationEntity>

    /**
     * Filtering on shop as well as id makes an id owned by another shop read as null.
     */
    @Query("SELECT * FROM goods_specification WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsSpecificationEntity?

    @Query("SELECT * FROM goods_specification WHERE id IN (:ids) AND shop_id = :shopId")
    fun getByIds(ids: List<Long>, shopId: Long): List<GoodsSpecificationEntity>

    @Query("DELETE FROM goods_specification WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    /**
     * A clashing key replaces the stored row here, while insert fails on it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsSpecificationEntity>)

    @Insert
    fun insert(entity: GoodsSpecificationEntity)

    @Update
    fun update(entity: GoodsSpecificationEntity)

    @Delete
    fun delete(entity: GoodsSpecificationEntity)
}
