/*
 * Room data access for ad plans of one shop, shaped like the ad material DAO: replace-inserts,
 * lookups, updates, deletes and a per-shop delete. getAll returns the shop's plans in id order.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AdPlanDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<AdPlanEntity>)
    @Query(
        """SELECT * FROM ad_plans WHERE shopId = :shopId AND id IN (:ids)"""
    )
    /**
     * Unlike the other queries here, shopId has no default, so the caller must always pass it. Ids
     * that belong to a different shop are not returned.
     */
    fun getByIds(
        ids: List<Long>,
        shopId: Long
    ): List<AdPlanEntity>

    @Query(
        """
        SELECT * FROM ad_plans
        WHERE shopId = :shopId
        ORDER BY id
    """
    )
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AdPlanEntity>

    @Query(
        "DELETE FROM ad_plans WHERE shopId = :shopId"
    )
    /**
     * Removes only the given shop's plans and leaves other shops' rows in place.
     */
    fun deleteByShopId(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )
    @Delete
    fun deleteAll(entities: List<AdPlanEntity>)
    @Update
    fun update(entity: AdPlanEntity)
    @Delete
    fun delete(entity: AdPlanEntity)
}
