/*
 * Gives shop-scoped access to package rows through single and batch lookups, a highest-id-first
 * listing, a per-shop wipe and row writes. getByIds drops ids that are missing or belong to
 * another shop. It returns each matching row once however often its id repeats, and nothing for an
 * empty list.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsPackageEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsPackageDao {

    @Query("SELECT * FROM goods_package WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsPackageEntity>

    @Query("SELECT * FROM goods_package WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsPackageEntity?

    @Query("SELECT * FROM goods_package WHERE id IN (:ids) AND shop_id = :shopId")
    fun getByIds(ids: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsPackageEntity>

    @Query("DELETE FROM goods_package WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    /**
     * REPLACE overwrites a row with a clashing key, while insert aborts on one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsPackageEntity>)

    @Insert
    fun insert(entity: GoodsPackageEntity)

    @Update
    fun update(entity: GoodsPackageEntity)

    @Delete
    fun delete(entity: GoodsPackageEntity)
}
