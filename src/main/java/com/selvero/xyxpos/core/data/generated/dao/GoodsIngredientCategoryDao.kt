/*
 * Reads and writes goods_ingredient_category rows through Room, scoped by shop_id and listed by
 * sort_order, then id. getAll, getById and deleteAllRows default the shop to the current one, but
 * getByIds does not. Because inserts use ABORT, loading rows whose keys already exist needs
 * deleteAllRows first, or the insert throws.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsIngredientCategoryEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsIngredientCategoryDao {

    @Query(
        """
        SELECT *
        FROM goods_ingredient_category
        WHERE shop_id = :shopId
        ORDER BY sort_order ASC, id ASC
        """
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsIngredientCategoryEntity>

    @Query(
        """
        SELECT *
        FROM goods_ingredient_category
        WHERE shop_id = :shopId
          AND id = :id
        LIMIT 1
        """
    )
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsIngredientCategoryEntity?

    @Query(
        """
        SELECT *
        FROM goods_ingredient_category
        WHERE shop_id = :shopId
          AND id IN (:ids)
        ORDER BY sort_order ASC, id ASC
        """
    )
    /**
     * shopId has no default here, so it must be given even for the current shop. An empty ids list
     * yields no rows, and results follow sort_order and id rather than the order of ids.
     */
    fun getByIds(ids: List<Long>, shopId: Long): List<GoodsIngredientCategoryEntity>

    @Query("DELETE FROM goods_ingredient_category WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsIngredientCategoryEntity::class)
    fun insert(category: GoodsIngredientCategoryEntity)

    @Update(entity = GoodsIngredientCategoryEntity::class)
    fun update(category: GoodsIngredientCategoryEntity)

    @Delete(entity = GoodsIngredientCategoryEntity::class)
    fun delete(category: GoodsIngredientCategoryEntity)

    /**
     * One duplicate key fails the whole list, since Room writes the list in a single transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT, entity = GoodsIngredientCategoryEntity::class)
    fun insertAll(categories: List<GoodsIngredientCategoryEntity>)
}
