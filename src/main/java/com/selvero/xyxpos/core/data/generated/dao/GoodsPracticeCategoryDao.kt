/*
 * Gives shop-scoped access to practice category rows through lookups by one id or many, a
 * highest-id-first listing, a per-shop wipe and row writes. Unlike the other lookups here,
 * getByIds needs the shop id passed explicitly, and ids that are absent or from other shops are
 * simply not returned.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsPracticeCategoryEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsPracticeCategoryDao {

    @Query("SELECT * FROM goods_practice_category WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsPracticeCategoryEntity>

    @Query("SELECT * FROM goods_practice_category WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsPracticeCategoryEntity?

    @Query("SELECT * FROM goods_practice_category WHERE id IN (:ids) AND shop_id = :shopId")
    fun getByIds(ids: List<Long>, shopId: Long): List<GoodsPracticeCategoryEntity>

    /**
     * Removes the categories of the given shop only, and rows of other shops stay.
     */
    @Query("DELETE FROM goods_practice_category WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsPracticeCategoryEntity>)

    @Insert
    fun insert(entity: GoodsPracticeCategoryEntity)

    @Update
    fun update(entity: GoodsPracticeCategoryEntity)

    /**
     * Matches by primary key, and an entity with no stored row changes nothing.
     */
    @Delete
    fun delete(entity: GoodsPracticeCategoryEntity)
}
