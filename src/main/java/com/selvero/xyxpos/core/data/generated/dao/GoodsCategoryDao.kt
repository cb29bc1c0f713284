/*
 * Reads and writes goods_category rows through Room, with the shop defaulting to the current one.
 * deleteAllRows clears only that shop's categories, which lets insertAll refill them. Under ABORT,
 * inserting a key that already exists throws instead of replacing the row.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsCategoryEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsCategoryDao {

    @Query(
        """
        SELECT *
        FROM goods_category
        WHERE shop_id = :shopId
        ORDER BY parent_id ASC, sort_order ASC, id ASC
        """
    )
    /**
     * Sorting by parent_id first keeps siblings together, ordered by sort_order and then id. For
     * example, rows (parent 0, sort 2), (parent 5, sort 1) and (parent 0, sort 1) come back as
     * parent 0 sort 1, parent 0 sort 2, then parent 5.
     */
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsCategoryEntity>

    @Query(
        """
        SELECT *
        FROM goods_category
        WHERE shop_id = :shopId
          AND id = :id
        LIMIT 1
        """
    )
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsCategoryEntity?

    @Query("DELETE FROM goods_category WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsCategoryEntity::class)
    fun insert(category: GoodsCategoryEntity)

    @Update(entity = GoodsCategoryEntity::class)
    fun update(category: GoodsCategoryEntity)

    @Delete(entity = GoodsCategoryEntity::class)
    fun delete(category: GoodsCategoryEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsCategoryEntity::class)
    fun insertAll(categories: List<GoodsCategoryEntity>)
}
