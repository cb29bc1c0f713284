/*
 * Room data access for specification association rows attached to goods, with each query limited
 * to one shop. Callers read all rows, one row by id, or the rows for a list of goods. They write
 * with replace-insert batches, single inserts and updates, and clear the shop with deleteAllRows.
 * When omitted, shopId defaults to the current shop at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AssGoodsSpecificationDao {

    @Query("SELECT * FROM ass_goods_specification where shopId = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsSpecificationEntity>

    /**
     * A row whose key already exists is overwritten, not rejected.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insertAll(entities: List<AssGoodsSpecificationEntity>)

    @Query(
        """
        SELECT * FROM ass_goods_specification
        WHERE shopId = :shopId
          AND id = :id
        """
    )
    /**
     * Returns null both for an unknown id and for an id that belongs to another shop.
     */
    fun getById(
        id: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): AssGoodsSpecificationEntity?

    @Query(
        """
        SELECT * FROM ass_goods_specification
        WHERE shopId = :shopId
          AND goodsId in (:goodsIds)
        """
    )
    fun getByGoodsIds(
        goodsIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsSpecificationEntity>

    /**
     * Has no conflict strategy, so a duplicate key makes Room abort and throw; insertAll replaces
     * instead.
     */
    @Insert
    fun insert(entity: AssGoodsSpecificationEntity)

    @Update
    fun update(entity: AssGoodsSpecificationEntity)

    @Delete
    fun delete(entity: AssGoodsSpecificationEntity)

    @Query("DELETE FROM ass_goods_specification where shopId = :shopId")
    fun deleteAllRows(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
}
