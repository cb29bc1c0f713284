/*
 * Gives shop-scoped access to recharge setting rows through a highest-id-first listing, a lookup
 * by id, a per-shop wipe, and inserts, updates and deletes. Reads default to the current shop from
 * ShopDataScope, while deleteAllRows must be given the shop id.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface MemRechargeSettingDao {

    @Query("SELECT * FROM mem_recharge_setting WHERE shop_id = :shopId ORDER BY id DESC")
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<MemRechargeSettingEntity>

    /**
     * Null when the id is missing or owned by another shop.
     */
    @Query("SELECT * FROM mem_recharge_setting WHERE id = :id AND shop_id = :shopId LIMIT 1")
    fun getById(id: Long, shopId: Long = ShopDataScope.requireCurrentShopId()): MemRechargeSettingEntity?

    @Query("DELETE FROM mem_recharge_setting WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<MemRechargeSettingEntity>)

    @Insert
    fun insert(entity: MemRechargeSettingEntity)

    @Update
    fun update(entity: MemRechargeSettingEntity)

    @Delete
    fun delete(entity: MemRechargeSettingEntity)

    /**
     * Rows are matched by primary key, and entities with no stored row are passed over.
     */
    @Delete
    fun deleteAll(entities: List<MemRechargeSettingEntity>)
}
