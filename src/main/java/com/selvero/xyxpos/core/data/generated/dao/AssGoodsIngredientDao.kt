/*
 * Room data access for ingredient association rows tied to goods, with every query limited to one
 * shop. Callers can read a shop's rows, one row by id, or the rows for a set of goods. They write
 * through replace-inserts, plain inserts and updates, and clear a shop with deleteAllRows. When
 * omitted, shopId defaults to the current shop at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AssGoodsIngredientDao {

    @Query("SELECT * FROM ass_goods_ingredient where shopId = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsIngredientEntity>

    /**
     * Conflicting rows are replaced here, while insert below fails on them.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insertAll(entities: List<AssGoodsIngredientEntity>)

    @Query(
        """
        SELECT * FROM ass_goods_ingredient
        WHERE shopId = :shopId
          AND id = :id
        """
    )
    /**
     * Returns null when the id is absent, and also when the row belongs to another shop.
     */
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): AssGoodsIngredientEntity?

    @Query(
        """
        SELECT * FROM ass_goods_ingredient
        WHERE shopId = :shopId
          AND goodsId in (:goodsIds)
        """
    )
    fun getByGoodsIds(
        goodsIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsIngredientEntity>

    /**
     * Has no conflict strategy, so Room's default abort applies and a duplicate key throws instead
     * of replacing.
     */
    @Insert
    fun insert(entity: AssGoodsIngredientEntity)

    @Update
    fun update(entity: AssGoodsIngredientEntity)

    @Delete
    fun delete(entity: AssGoodsIngredientEntity)

    @Query("DELETE FROM ass_goods_ingredient where shopId = :shopId")
    fun deleteAllRows(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
}
