/*
 * Gives shop-scoped access to practice rows through single, batch and listing reads plus inserts,
 * updates and deletes by primary key. With getByIds and updateAll a caller can load several rows
 * of one shop, change them and write them back, one call for each step.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsPracticeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsPracticeDao {

    @Query("SELECT * FROM goods_practice WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsPracticeEntity>

    @Query("SELECT * FROM goods_practice WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsPracticeEntity?

    @Query("SELECT * FROM goods_practice WHERE id IN (:ids) AND shop_id = :shopId")
    fun getByIds(ids: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsPracticeEntity>

    @Query("DELETE FROM goods_practice WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsPracticeEntity>)

    @Insert
    fun insert(entity: GoodsPracticeEntity)

    @Update
    fun update(entity: GoodsPracticeEntity)

    /**
     * Each entity is matched by primary key, and an entity with no stored row is skipped rather
     * than inserted.
     */
    @Update
    fun updateAll(entities: List<GoodsPracticeEntity>)

    @Delete
    fun delete(entity: GoodsPracticeEntity)
}
