/*
 * Room data access for label association rows that link goods to labels within one shop. Rows are
 * read in full, by goods and label pair, or for a list of goods. They are written by
 * replace-insert batches, single inserts and updates, and wiped per shop. When omitted, shopId
 * defaults to the current shop at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AssGoodsLabelDao {

    @Query("SELECT * FROM ass_goods_label where shopId = :shopId")
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsLabelEntity>

    /**
     * Overwrites any existing row with the same key rather than aborting the batch.
     */
    @Insert(onConflict = OnConflictStrategy.Companion.REPLACE)
    fun insertAll(entities: List<AssGoodsLabelEntity>)

    @Query(
        """
        SELECT * FROM ass_goods_label
        WHERE shopId = :shopId AND goodsId = :goodsId
          AND labelId = :labelId
        """
    )
    /**
     * Looks rows up by the goods and label pair, not by a single id. Returns null when that pair
     * is absent in the shop.
     */
    fun getById(
        goodsId: Long,
        labelId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): AssGoodsLabelEntity?

    @Query(
        """
        SELECT * FROM ass_goods_label
        WHERE shopId = :shopId
          AND goodsId in (:goodsIds)
        """
    )
    fun getByGoodsIds(
        goodsIds: List<Long>,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AssGoodsLabelEntity>

    /**
     * Has no conflict strategy, so Room aborts and throws on a duplicate key; use insertAll to
     * overwrite.
     */
    @Insert
    fun insert(entity: AssGoodsLabelEntity)

    @Update
    fun update(entity: AssGoodsLabelEntity)

    @Delete
    fun delete(entity: AssGoodsLabelEntity)

    @Query("DELETE FROM ass_goods_label where shopId = :shopId")
    fun deleteAllRows(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
}
