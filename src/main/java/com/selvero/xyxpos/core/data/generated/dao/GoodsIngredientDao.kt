/*
 * Reads and writes goods_ingredient rows through Room, scoped by shop_id and ordered by
 * category_id, sort_order, then id. The single-row, full-list and delete-all methods default the
 * shop to the current one, but getByIds needs it passed. Inserts use ABORT, so existing keys throw
 * unless deleteAllRows has cleared the shop first.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsIngredientEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsIngredientDao {

    @Query(
        """
        SELECT *
        FROM goods_ingredient
        WHERE shop_id = :shopId
        ORDER BY category_id ASC, sort_order ASC, id ASC
        """
    )
    /**
     * Putting category_id first keeps each category's ingredients together. For example, (category
     * 2, sort 1) and (category 1, sort 5) return the category 1 row first, despite its larger
     * sort_order.
     */
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsIngredientEntity>

    @Query(
        """
        SELECT *
        FROM goods_ingredient
        WHERE shop_id = :shopId
          AND id = :id
        LIMIT 1
        """
    )
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsIngredientEntity?

    @Query(
        """
        SELECT *
        FROM goods_ingredient
        WHERE shop_id = :shopId
          AND id IN (:ids)
        ORDER BY category_id ASC, sort_order ASC, id ASC
        """
    )
    /**
     * shopId has no default here. An empty ids list returns no rows, and unknown ids are dropped.
     */
    fun getByIds(ids: List<Long>, shopId: Long): List<GoodsIngredientEntity>

    @Query("DELETE FROM goods_ingredient WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsIngredientEntity::class)
    fun insert(ingredient: GoodsIngredientEntity)

    @Update(entity = GoodsIngredientEntity::class)
    fun update(ingredient: GoodsIngredientEntity)

    @Delete(entity = GoodsIngredientEntity::class)
    fun delete(ingredient: GoodsIngredientEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsIngredientEntity::class)
    fun insertAll(ingredients: List<GoodsIngredientEntity>)
}
