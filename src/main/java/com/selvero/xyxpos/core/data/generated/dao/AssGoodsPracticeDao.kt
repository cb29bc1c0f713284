/*
 * Room data access for practice association rows attached to goods, with every query limited to
 * one shop. Callers read all rows, one row by id, or the rows for several goods at once. They
 * write through replace-inserts, plain inserts and updates, and clear a shop with deleteAllRows.
 * When omitted, shopId defaults to the current shop at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AssGoodsPracticeDao {

    @Query("SELECT * FROM ass_goods_practice where shopId = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsPracticeEntity>

    /**
     * Rows that collide with an existing key replace it.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insertAll(entities: List<AssGoodsPracticeEntity>)

    @Query(
        """
        SELECT * FROM ass_goods_practice
        WHERE shopId = :shopId
          AND id = :id
        """
    )
    /**
     * Returns null if the id is missing or belongs to a different shop.
     */
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): AssGoodsPracticeEntity?

    @Query(
        """
        SELECT * FROM ass_goods_practice
        WHERE shopId = :shopId
          AND goodsId in (:goodsIds)
        """
    )
    fun getByGoodsIds(
        goodsIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsPracticeEntity>

    /**
     * Room's default abort strategy applies, so inserting an existing key throws.
     */
    @Insert
    fun insert(entity: AssGoodsPracticeEntity)

    @Update
    fun update(entity: AssGoodsPracticeEntity)

    @Delete
    fun delete(entity: AssGoodsPracticeEntity)

    @Query("DELETE FROM ass_goods_practice where shopId = :shopId")
    fun deleteAllRows(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
}
