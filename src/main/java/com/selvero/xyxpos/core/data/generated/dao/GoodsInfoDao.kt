/*
 * Reads and writes goods_info rows for one shop through Room, with the shop defaulting to the
 * current one. Lists are sorted by top_sort, then sort, then gid, so equal positions are settled
 * by id. deleteAllRows empties only that shop's goods. ABORT inserts throw on an existing key
 * rather than replacing the row.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsInfoDao {

    @Query(
        """
        SELECT *
        FROM goods_info
        WHERE shop_id = :shopId
        ORDER BY top_sort ASC, sort ASC, gid ASC
        """
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsInfoEntity>

    @Query(
        """
        SELECT *
        FROM goods_info
        WHERE shop_id = :shopId
          AND gid IN (:ids)
        ORDER BY top_sort ASC, sort ASC, gid ASC
        """
    )
    /**
     * Ids absent from this shop are dropped, and an empty list returns nothing. Output follows the
     * sort keys, not the order of ids, so a caller pairing results with ids has to match them by
     * gid.
     */
    fun getByIds(ids: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsInfoEntity>

    @Query(
        """
        SELECT *
        FROM goods_info
        WHERE shop_id = :shopId
          AND gid = :id
        LIMIT 1
        """
    )
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsInfoEntity?

    @Query("DELETE FROM goods_info WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsInfoEntity::class)
    fun insert(goods: GoodsInfoEntity)

    @Update(entity = GoodsInfoEntity::class)
    fun update(goods: GoodsInfoEntity)

    @Delete(entity = GoodsInfoEntity::class)
    fun delete(goods: GoodsInfoEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsInfoEntity::class)
    fun insertAll(goods: List<GoodsInfoEntity>)
}
