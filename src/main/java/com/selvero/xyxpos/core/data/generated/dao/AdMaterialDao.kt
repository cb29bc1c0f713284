/*
 * Room data access for ad materials, always limited to one shop. It provides bulk replace-inserts,
 * reads, single-row updates and deletes, and a shop-wide delete. Every query filters on shopId.
 * When the caller omits shopId, it comes from ShopDataScope.requireCurrentShopId(), evaluated
 * again at each call.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

@Dao
interface AdMaterialDao {
    /**
     * If a row conflicts with an existing key, it overwrites that row instead of failing the whole
     * batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<AdMaterialEntity>)

    @Query("""
        SELECT * FROM ad_materials
        WHERE shopId = :shopId
        ORDER BY playOrder
    """)
    fun getAll(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AdMaterialEntity>

    @Query("""
        SELECT * FROM ad_materials
        WHERE shopId = :shopId
          AND adPlanId = :planId
          AND status = 1
        ORDER BY playOrder
    """)
    /**
     * Returns only the plan's rows whose status is 1, in playOrder order, so other statuses never
     * reach callers.
     */
    fun getByPlanId(
        planId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): List<AdMaterialEntity>

    @Query("DELETE FROM ad_materials WHERE shopId = :shopId")
    fun deleteByShopId(
        shopId: Long = ShopDataScope.requireCurrentShopId()
    )

    @Delete
    fun deleteAll(entities: List<AdMaterialEntity>)

    @Update
    fun update(entity: AdMaterialEntity)

    @Delete
    fun delete(entity: AdMaterialEntity)
}
