/*
 * Holds a shop's additional fees in shop_additional_fee, reading only live rows of one shop and
 * listing them by id. Inserts use ABORT, so a key conflict throws instead of being skipped.
 * Removal is a hard delete by primary key, or a soft delete of the whole shop through
 * deleteAllRows.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface ShopAdditionalFeeDao {
    @Query("select * from shop_additional_fee where del_flag = 0 and shop_id = :shopId order by id asc")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<ShopAdditionalFeeEntity>

    @Query("select * from shop_additional_fee where id = :id and del_flag = 0 and shop_id = :shopId order by id desc limit 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): ShopAdditionalFeeEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(entity: ShopAdditionalFeeEntity)

    /**
     * Room runs a list insert in one transaction, so a single conflict rolls back the whole list.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insertAll(entities: List<ShopAdditionalFeeEntity>)

    @Update
    fun update(entity: ShopAdditionalFeeEntity)

    @Delete
    fun delete(entity: ShopAdditionalFeeEntity)

    @Delete
    fun deleteAll(entities: List<ShopAdditionalFeeEntity>)

    /**
     * Flags every fee of the shop, so getAll returns an empty list until new rows are inserted.
     */
    @Query("update shop_additional_fee set del_flag = 1 where shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())
}
