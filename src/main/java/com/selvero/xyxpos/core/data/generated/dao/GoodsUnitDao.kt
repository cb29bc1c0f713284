/*
 * Gives shop-scoped access to unit rows through a highest-id-first list, a lookup by id, a
 * per-shop wipe, a replacing bulk insert and single-row insert, update and delete.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.goods.GoodsUnitEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface GoodsUnitDao {

    /**
     * The default shop id is evaluated again on each call that omits it, so the result follows
     * whichever shop is current at that moment.
     */
    @Query("SELECT * FROM goods_unit WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<GoodsUnitEntity>

    @Query("SELECT * FROM goods_unit WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): GoodsUnitEntity?

    @Query("DELETE FROM goods_unit WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<GoodsUnitEntity>)

    @Insert
    fun insert(entity: GoodsUnitEntity)

    @Update
    fun update(entity: GoodsUnitEntity)

    @Delete
    fun delete(entity: GoodsUnitEntity)
}
