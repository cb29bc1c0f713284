/*
 * Reads and writes label rows for one shop, highest id first. An omitted shop id comes from
 * ShopDataScope.requireCurrentShopId(), and deleteAllRows clears only that shop's rows.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsLabelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsLabelDao {

    @Query("SELECT * FROM goods_label WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsLabelEntity>

    /**
     * Null when the id is absent or belongs to another shop.
     */
    @Query("SELECT * FROM goods_label WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsLabelEntity?

    @Query("DELETE FROM goods_label WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    /**
     * On a key clash the stored row is replaced, whereas insert aborts with a constraint exception
     * on a duplicate key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsLabelEntity>)

    @Insert
    fun insert(entity: GoodsLabelEntity)

    @Update
    fun update(entity: GoodsLabelEntity)

    @Delete
    fun delete(entity: GoodsLabelEntity)
}
